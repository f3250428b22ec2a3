/*
 * Listing entry for a user data item, ordered by label. parse reads the base entry fields and sets
 * version from the meta file's modification time. It then passes the data file to parseMetaData.
 * When the mime type is text/xml, that runs the file through SynapseManifest with this entry
 * receiving the events.
 */
package com.obmelor.synapse.userdata;

import com.obmelor.synapse.DefaultSynapseListEntry;
import com.obmelor.synapse.SynapseManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;

public class UserDataEntry extends DefaultSynapseListEntry implements Comparable<UserDataEntry> {
	
	int compareVersions(UserDataEntry other) {
		// An entry whose meta file is older compares lower.
		return Long.compare(version, other.version);
	}
	
	public void manifestTagEvent(String tagName, Attributes attrs) {

	}
	
	public void manifestTextEvent(String tagName, String text) {
		
	}
	
	public void parse(File metaFile,File dataFile) throws IOException {
		super.parse(metaFile, dataFile);
		
		// In seconds, as a listing's "modified"
		version = metaFile.lastModified() / 1000;
		
		
		FileInputStream fis = new FileInputStream(dataFile);
		parseMetaData(fis);
		fis.close();
	}
	
	void parseMetaData(InputStream is) throws IOException {
		// Other mime types are left unparsed, and the tag and text callbacks here ignore every
		// event anyway.
		if (getMime().equalsIgnoreCase("text/xml")) {
			SynapseManifest manifestProc = new SynapseManifest();
			manifestProc.setEntry(this);
			manifestProc.processStream(is);
		} 
	}
	
	public String getType() {
		return null;
	}

	public String getSubType() {
		return null;
	}
	
	public String toString() {
		return label;
	}
	
	public int compareTo(UserDataEntry o) {
		return label.compareTo(o.label);
	}
	
}
