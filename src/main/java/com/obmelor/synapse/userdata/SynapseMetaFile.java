/*
 * Holds the metadata of one Synapse file: label, mime type, modification time, and sorted sets of
 * side and player permission names. readMetaFile fills it from a four-line text meta file: label,
 * mime, comma-separated sides, then comma-separated players. That is the layout UserData.writeMeta
 * produces. The permission-string getters join the sets back into that comma form.
 */
package com.obmelor.synapse.userdata;

import com.obmelor.synapse.fs.SynapseFileName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Models Synapse meta files
 */
class SynapseMetaFile {
	private SynapseFileName             synapseFileName = new SynapseFileName();
	private String                      mime            = "";
	private long                        lastModified    = 0;
	/**
	 * Set only when readMetaFile got through its reads without an IOException; stays false
	 * otherwise.
	 */
	boolean fromFile = false;
	private TreeSet<String>             sidePermissions   = new TreeSet<String>();
	private TreeSet<String>             playerPermissions   = new TreeSet<String>();
	
	public SynapseMetaFile() {
	}
	

	public void readMetaFile(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			// readLine returns null past the end, so a shorter file leaves the later values null.
			synapseFileName.setLabel( reader.readLine() );
			
			mime                        = reader.readLine();
			String sidePermissionString = reader.readLine();
			String playerPermissionString = reader.readLine();
			is.close();
			
			// A meta file may end after the label and mime lines, with no permissions
			if (sidePermissionString != null) {
				// "a,b" gives [a, b], but an empty line gives one empty name, so writeMeta's blank
				// lines read back as a set holding "".
				String [] sideNames = sidePermissionString.split(",");
				setSidePermissions(Arrays.asList(sideNames));
			}
			
			if (playerPermissionString != null) {
				String [] playerNames = playerPermissionString.split(",");
				setPlayerPermissions(Arrays.asList(playerNames));
			}
			
			fromFile = true;
		} catch (IOException ioe) {
			
		}
	}
	
	
	/**
	 * Meta data accessors
	 */
	
	public long getLastModified() {
		return lastModified;
	}
	
	public boolean fileIsCached() {
		// Zero means no modification time has been recorded.
		return lastModified != 0;
	}
	
	public SynapseFileName getFileName() {
		return synapseFileName;
	}
	
	public void setFileName(SynapseFileName synFileName) {
		// A new name with an empty label inherits the current label, and the passed object itself
		// is changed.
		if (synFileName.getLabel().length() == 0) {
			synFileName.setLabel(this.synapseFileName.getLabel());
		}
		this.synapseFileName = synFileName;
	}
	
	public void setLabel(String label) {
		synapseFileName.setLabel(label);
	}
	
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setSidePermissions(Collection<String> sideNames) {
		sidePermissions.clear();
		sidePermissions.addAll(sideNames);
	} 

	public void setPlayerPermissions(Collection<String> playerNames) {
		playerPermissions.clear();
		playerPermissions.addAll(playerNames);
	} 
	

	public String getMime() {
		return mime;
	}
	
	public String getLabel() {
		return synapseFileName.getLabel();
	}
	
	public String getSidePermissionString() {
		return getPermissionString(sidePermissions);
	} 

	public String getPlayerPermissionString() {
		return getPermissionString(playerPermissions);
	} 
	
	public String toString() {
		return synapseFileName + " \"" + getLabel() + "\" {"+getSidePermissionString()+"} [" + getPlayerPermissionString()+ "]";
	}

	/**
	 * Local funcitonality
	 */
	
	private String getPermissionString(TreeSet<String> permissions) {
		// Joined in sorted TreeSet order: {"b","a"} gives "a,b", and an empty set gives "".
		String perms = "";
		
		Iterator<String> nameIt = permissions.iterator();
		while (nameIt.hasNext()) {
			String name = nameIt.next();
			if (nameIt.hasNext()) {
				perms += name+",";
			} else {
				perms += name;
			}
		}

		return perms;
	}
	
}
