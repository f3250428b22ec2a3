/*
 * Represents one file in a Synapse directory, with its label, mime type, permission names, owner,
 * and a local copy kept in FileCache under the file's remote URL. Reads use the local copy only
 * when its timestamp matches the recorded lastModified. Otherwise they fetch through FileCache by
 * URL. Writes go to the local copy. Closing that stream records the new timestamp, queues the file
 * on the parent directory and marks it queued. pushToSynapse later copies the local file to the
 * parent's output stream and clears the flag. The parent must be set before a write stream is
 * closed or pushed.
 */
package com.obmelor.synapse.fs;

import com.obmelor.io.FileCache;
import com.obmelor.synapse.SynapsePath;
import com.obmelor.util.StatisticsOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class SynapseFile implements Comparable<Object> {
	
	/**
	 * Parent/child handling
	 */
	
	private SynapseDirectory parent = null;
	
	void setParent(SynapseDirectory parent) {
		this.parent = parent;
	}
	
	public SynapseDirectory getParent() {
		return parent;
	}
		
 	/**
	 * IVars - meta data 
	 */
	
	private SynapseFileName             synapseFileName = new SynapseFileName();
	private String                      mime            = "";
	private long                        lastModified    = 0;
	private TreeSet<String>             sidePermissions   = new TreeSet<String>();
	private TreeSet<String>             playerPermissions   = new TreeSet<String>();

	/**
	 * True from closing a write stream until a completed pushToSynapse.
	 */
	private boolean queued = false;
	
	boolean isQueued() {
		return queued;
	}
	
	/**
	 * Meta data accessors
	 */
	
	public String getOwner() {
		return synapseFileName.getOwner();
	}
	
	public boolean isOwnedByMe() {
		String owner = synapseFileName.getOwner();
		// Case-insensitive match against the current user name.
		return owner.equalsIgnoreCase(SynapsePath.getUserName());
	}
	
	boolean fileIsCached() {
		return lastModified != 0;
	}
	
	public String getKey() {
		// Owner, "$" and file name without the path, e.g. "owner1$map.xml".
		return getFileName().getDiskFileName();
	}
	
	public SynapseFileName getFileName() {
		return synapseFileName;
	}
	
	void setFileName(SynapseFileName synFileName) {
		// A new name with an empty label keeps the current label, and the passed object itself is
		// changed.
		if (synFileName.getLabel().length() == 0) {
			synFileName.setLabel(this.synapseFileName.getLabel());
		}
		this.synapseFileName = synFileName;
	}
	
	public String getName() {
		return synapseFileName.getFileName();
	}
	
	public void setLabel(String label) {
		synapseFileName.setLabel(label);
	}
	
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	void setLastModified(long lastModified) {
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
	
	
	Collection<String> getSidePermissions() {
		return sidePermissions;
	}
	
	Collection<String> getPlayerPermissions() {
		return playerPermissions;
	}
	
	public String getSidePermissionString() {
		return getPermissionString(sidePermissions);
	} 

	public String getPlayerPermissionString() {
		return getPermissionString(playerPermissions);
	} 
	
	void correctLocalModDate() {
		// Stamps the local copy with the recorded time so getInputStream's timestamp check matches
		// it.
		File localFile = getLocalFile();
		localFile.setLastModified(lastModified);
	}
	
	/**
	 * Reading from Synapse
	 */
	
	public OutputStream getOutputStream() {
		try {
			return new SynapseFileOutputStream(this);
		} catch (Exception e) {
			// Returns null when the local file cannot be opened for writing; the exception is only
			// printed.
			e.printStackTrace();
		}
		return null;
	}
	
	public InputStream getInputStream() throws IOException {
		File localFile = getLocalFile();
		// Reads remotely when nothing is recorded (lastModified 0) or the local copy's time
		// differs, e.g. after an outside edit; a missing local file reports 0.
		if ( (!fileIsCached()) || (localFile.lastModified() != lastModified) ) {
			return FileCache.get().getInputStream(SynapseDirectory.getRemoteURL(synapseFileName));
		} else {
			return new FileInputStream(localFile);
		}
	}

	
	/**
	 * Writing to Synapse
	 */
	void pushToSynapse() throws IOException {
		byte buffer [] = new byte [1024];
		int bytesRead = 0;
		
		File localFile = getLocalFile();
		InputStream is = new BufferedInputStream(new FileInputStream(localFile),2048);
		try {
			// Wrapped with the tag "Synapse" for counting; the input is closed in finally even if
			// the copy fails.
			OutputStream stream = new StatisticsOutputStream(parent.openOutputStream(this),"Synapse");
			
			while((bytesRead = is.read(buffer)) != -1) {
				stream.write(buffer, 0, bytesRead);
			}				
			stream.close();
		} finally {
			is.close();
		}
		
		// Reached only after a full copy, so a failed push leaves the file queued.
		queued = false;
	}
	
	
	/**
	 * Local funcitonality
	 */
	
	private String getPermissionString(TreeSet<String> permissions) {
		// Joined with commas in sorted TreeSet order: {"b","a"} gives "a,b", and an empty set
		// gives "".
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
	
	public File getLocalFile() {
		return FileCache.get().localFilename(SynapseDirectory.getRemoteURL(synapseFileName));
	}
	
	
	/**
	 * Write stream
	 */
	
	private class SynapseFileOutputStream extends FileOutputStream {
		SynapseFile owner = null;
		
		SynapseFileOutputStream(SynapseFile owner) throws FileNotFoundException {
			super(owner.getLocalFile());
			this.owner = owner;
		}
		
		public void close() throws IOException {
			// Null after the first close, so later closes do nothing and the file is queued once.
			if (owner != null) {
				super.close();
				// Read after super.close so the timestamp reflects the finished write.
				owner.setLastModified(owner.getLocalFile().lastModified());
				owner.parent.queueSynapsePut(owner);
				owner.queued = true;
				owner = null;
			}
		}
	}
	
	/**
	 * Attribute store
	 */
	
	HashMap<Object,Object> attributeHash = new HashMap<Object,Object>();
	
	public void putAttribute(Object key,Object value) {
		attributeHash.put(key, value);
	}
	
	public Object getAttribute(Object key) {
		return attributeHash.get(key);
	}

	/**
	 * Ordering and equality both go through SynapseFileName, which compares path, owner and file
	 * name; the label plays no part.
	 */
	public int compareTo(Object o) {
		if (o instanceof SynapseFile) {
			return getFileName().compareTo(((SynapseFile) o).getFileName());
		} else {
			return -1;
		}
	}
	
	public boolean equals(Object obj) {
		if(this == obj)
            return true;
		if (obj instanceof SynapseFile) {
			return ((SynapseFile) obj).getFileName().equals(getFileName());
		} else {
			return false;
		}
	}
	
	public String toString() {
		return getLabel();
	}
	
	
}
