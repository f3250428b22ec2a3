/*
 * UserData wrapping one Java object, stored by Java serialization or as XStream XML, optionally
 * gzip-compressed. parse and write pick the format from getExtension: .xml means plain XStream XML
 * and .xml.gz the same inside gzip. Anything else, including this class's own .strm, uses
 * ObjectInputStream and ObjectOutputStream. Every branch closes the stream it was given.
 */
package com.obmelor.synapse.userdata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class JavaStreamUserData extends UserData {
	
	protected Object obj;
	
	public JavaStreamUserData() {
		setMime("application/x-java-streamed-object");
	}
	
	public JavaStreamUserData(Object obj) {
		this();
		this.obj = obj;
	}
	
	public String getExtension() {
		return ".strm";
	}

	public void parse(InputStream is) throws IOException {
		try {
			// Here getExtension returns .strm, so the XStream branches run only for a subclass
			// returning .xml or .xml.gz.
			if (getExtension().equals(".xml")) {
				XStream xstream = new XStream(new DomDriver());
				BufferedReader bris = new BufferedReader(new InputStreamReader(is));
				obj = xstream.fromXML(bris);
				bris.close();
			} else if (getExtension().equals(".xml.gz")) {
				XStream xstream = new XStream(new DomDriver());
				BufferedReader bris = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
				obj = xstream.fromXML(bris);
				bris.close();
			} else {
				ObjectInputStream ois = new ObjectInputStream(is);
				obj = ois.readObject();
				ois.close();
			}
		} catch (ClassNotFoundException e) {
			// A missing class for the serialized object surfaces as an IOException carrying only
			// the original message.
			throw new IOException(e.getMessage());
		}
	}
	
	public void initializeFromDom() throws IOException {
	}
	
	public void write(OutputStream os) throws IOException {
		if (getExtension().equals(".xml")) {
			XStream xstream = new XStream(new DomDriver());
			BufferedWriter bwos = new BufferedWriter(new OutputStreamWriter(os));
			xstream.toXML(obj,bwos);
			bwos.flush();
			bwos.close();
		} else if (getExtension().equals(".xml.gz")) {
			XStream xstream = new XStream(new DomDriver());
			// Uses a 64000-byte gzip buffer; closing the writer below also finishes the gzip
			// stream.
			GZIPOutputStream gzout = new GZIPOutputStream(os, 64000);
			BufferedWriter bwos = new BufferedWriter(new OutputStreamWriter(gzout));
			xstream.toXML(obj,bwos);
			bwos.flush();
			bwos.close();
		} else {
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		}
	}
	
	public UserDataEntry createEntry()  {
		UserDataEntry entry = new UserDataEntry();
		entry.setFileName(getFileName());
		entry.setLabel(getLabel());
		return entry;
		
	}

}
