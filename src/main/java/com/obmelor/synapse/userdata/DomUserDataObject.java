/*
 * UserData held as an XML DOM. parse reads the stream into a Document through DomHelper, then
 * calls initializeFromDom, which is empty here and left for subclasses to fill in. write
 * serialises that same Document back. The mime type is text/xml and the extension .xml.
 */
package com.obmelor.synapse.userdata;

import com.obmelor.util.DomHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DomUserDataObject extends UserData {
	static DomHelper dh = DomHelper.get();
	protected Element manifest;
	protected Document dom;
	
	public DomUserDataObject() {
		setMime("text/xml");
	}
	
	public String getExtension() {
		return ".xml";
	}
	
	public Document getDocument() {
		return dom;
	}
	
	public void parse(InputStream is) throws IOException, SAXException {
		dom = dh.parse(is);
		initializeFromDom();
	}
	
	public void initializeFromDom() throws IOException {
	}
	

	public void write(OutputStream os) throws IOException {
		dh.transform(dom,os);
	}
	
	/**
	 * The entry copies the composed file name (name plus extension) and the label.
	 */
	public UserDataEntry createEntry()  {
		UserDataEntry entry = new UserDataEntry();
		entry.setFileName(getFileName());
		entry.setLabel(getLabel());
		return entry;
		
	}
}
