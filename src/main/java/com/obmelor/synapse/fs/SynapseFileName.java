package com.obmelor.synapse.fs;

import com.obmelor.synapse.SynapsePath;

/**
 * Used to represent files on Synapse.
 */
public class SynapseFileName implements Cloneable, Comparable<SynapseFileName> {
	
	/**
	 * Indicates an owner seperator
	 */
	public static final String NAME_SEPERATOR = "$";
	
	/**
	 * All file names have four values connit
	 * together to form the file name
	 */
	private String fullFileName = "";
	private String path         = "";
	private String owner        = null;  
	private String fileName;  
	private String label        = "";
	private boolean metaFlag    = false;
	
	public SynapseFileName() {		
	}
	
	public SynapseFileName(SynapseFileName other) {
		fullFileName = other.fullFileName;
		path         = other.path;
		owner        = other.owner;
		fileName     = other.fileName;
		label        = other.label;
		metaFlag     = other.metaFlag;
	}
	
	public SynapseFileName(String diskFileName) {
		parse(diskFileName);
	}
	
	SynapseFileName(String owner,String fileName) {
		parse(fileName);
		
		this.owner = owner;  
		
		updateFullFileName();
	}
	
	public void parse(String diskFileName) {
		try {
			
			// Get path (if there is one)
			if (diskFileName.contains("/")) {
				path = diskFileName.substring(0,diskFileName.lastIndexOf('/')+1);
				diskFileName = diskFileName.substring( diskFileName.lastIndexOf('/') + 1 );
			} 

			// If there is no name sperator, assume we have just the file name (i.e no owner)
			if (!diskFileName.contains(NAME_SEPERATOR)) {
				if (owner == null) {
					owner = SynapsePath.getUserName();
				}
				fileName = diskFileName;
				updateFullFileName();
				return;
			}

			// Look for meta name ...
			if (diskFileName.startsWith("META.")) {
				fileName = diskFileName.substring(5);
				metaFlag = true;
			} else {
				fileName = diskFileName;
				metaFlag = false;
			}

			// Split on name seperator
			int center = fileName.indexOf(NAME_SEPERATOR);
			if (center < 1 || center == fileName.length() - 1) {
				throw new Exception("Invalid Synapse filename " + diskFileName);
			}
			owner = fileName.substring(0,center);
			fileName = fileName.substring(center+1);

			updateFullFileName();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	public String getFileName() {
		return fileName;
	}
	public String getOwner() {
		return owner;
	}
	
	/**
	 * @return the full file name including path and owner
	 */
	public String getDataFileName() {
		return fullFileName;
	}
	
	/**
	 * @return the path and file name without the owner
	 */
	String getQueryFileName() {
		return path+fileName;
	}
	
	/**
	 * @return the name of the associated meta file
	 */
	public String getMetaFileName() {
		return path+"META."+owner+NAME_SEPERATOR+fileName;
	}
	
	/**
	 * Returns the name of the file without the path information
	 * Used for hashing
	 * @return the link file name
	 */
	public String getKey() {
		return getDiskFileName();
	}
	
	/**
	 * Returns the name of the file as it might be
	 * on the local disk
	 * @return the link file name
	 */
	public String getDiskFileName() {
		return owner+NAME_SEPERATOR+fileName;
	}
	
	/**
	 * Return the path
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	void setPath(String newPath) {
		path = newPath;
		if(!path.endsWith("/")) {
			path += "/";
		}
		updateFullFileName();		
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
		updateFullFileName();		
	}
	
	public String getFullFileName() {
		return fullFileName;
	}
	
	private void updateFullFileName() {
		fullFileName = path + owner + NAME_SEPERATOR + fileName;
	}
	
	public boolean isMeta() {
		return metaFlag;
	}
	
	/*
	 * Utility functions
	 */
	public String toString() {
		return fileName + " ("+owner+")";
	}
	
	public boolean equals(Object other) {
		if (other instanceof SynapseFileName) {
			return fullFileName.equals(((SynapseFileName) other).fullFileName);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return fullFileName.hashCode();
	}
	
	public int compareTo(SynapseFileName o) {
		return fullFileName.compareTo(o.getFullFileName());
	}

}
