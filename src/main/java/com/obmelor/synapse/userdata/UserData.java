/*
 * Base for a named, labelled piece of user data that writes and parses its own content stream and
 * describes itself as a UserDataEntry. getFileName builds the stored name from name, optional type
 * and subtype, and extension. writeMeta writes the matching label and mime meta file.
 */
package com.obmelor.synapse.userdata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.xml.sax.SAXException;

public abstract class UserData {
	private String mimeType;
	private String label;
	private String name;
	private int version = 0;
	
	public String getMime() {
		return mimeType;
	}
	
	protected void setMime(String mime) {
		// Interned, so equal mime strings share one instance.
		this.mimeType = mime.intern();
	}

	public String getName() {
		return name;
	}
	
	public void setName(String newName) {
		this.name = newName;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getType() {
		return null;
	}
	
	public String getSubType() {
		return null;
	}
	
	
	public String getFileName() {
		// With name "map", type "a", subtype "b" and ext ".xml", the type step gives ".a.xml" and
		// the subtype step gives ".b.a.xml", so the result is "map.b.a.xml".
		String ext = getExtension();
		String type = getType();
		String subType = getSubType();
		if (type != null) {
			ext = "." + type + ext;
		}
		if (subType != null) {
			ext = "." + subType + ext;
		}
		
		return getName() + ext;
	}
	
	public int getVersion() {
		return version;
	}

	final void writeMeta(OutputStream os) {
		// os is left open for the caller.
		PrintStream ps = new PrintStream(os);
		ps.println(getLabel());
		ps.println(getMime());
		// No side or player permissions: the four lines of a Synapse meta file
		ps.println();
		ps.println();
	}
	
	public abstract void write(OutputStream os) throws IOException;
	public abstract void parse(InputStream is) throws IOException,SAXException;

	public abstract String getExtension();
	public abstract UserDataEntry createEntry();
}
