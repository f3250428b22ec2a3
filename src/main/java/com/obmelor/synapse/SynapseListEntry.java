package com.obmelor.synapse;

import com.obmelor.synapse.fs.SynapseManifestParser;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Classes who want to implement a specific list entry
 * parser must implement these methods.
 * 
 */
public interface SynapseListEntry extends SynapseManifestParser {

    /*
     * Initializes the list entry
     */
    public SynapseListEntry parse(String name, String label, long version,
            boolean isDir);
    
    public void parse(File metaFile, File dataFile) throws IOException;
    
    /* Parses a Synapse manifest tag that is associated with this
     * entry. Override to make useful.
     */
    public void manifestTagEvent( String tagName, Attributes attrs );
    
    /* Accepts a Synapse manifest text for the associated tag.
     * Override to make useful.
     */
    public void manifestTextEvent( String tagName, String text );
    
    /**
     * Retrieves the directory flag of the entry.
     * @return <CODE>true</CODE> if the entry is a directory, <CODE>false</CODE> if it is a file.
     */
    public boolean isDirectory();

    /**
     * Retrieves the actual ("on-disk") filename of the entry.
     * @return the existing filename
     */
    public String getFileName();

    public String getSubName();

    /**
     * Retrieves the label of the entry.
     * @return the existing label
     */
    public String getLabel();

    /**
     * Retrieves the version of the entry.
     * Only applies to files (of course!)
     * @return the existing version
     */
    public long getVersion();

}
