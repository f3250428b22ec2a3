package com.obmelor.synapse;

import com.obmelor.synapse.fs.SynapseFileName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * This is the default list entry item parser, that is used when
 * the creator of the list does not provide another entry parser.
 * 
 */

public class DefaultSynapseListEntry implements SynapseListEntry {
	protected String filename;
	protected String label;
	protected String mime;
	protected long version;
	protected boolean directory;

	public DefaultSynapseListEntry() {
		filename = "no_name";
		label = "";
		mime = "";
		version = 0;
		directory = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#parse(java.lang.String, java.lang.String, long, boolean)
	 */
	public SynapseListEntry parse( String name, String label, long version,
			boolean isDir ) {
		DefaultSynapseListEntry e = new DefaultSynapseListEntry();
		e.filename = name;
		e.label = label;
		e.version = version;
		e.directory = isDir;
		return e;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#parse(java.io.File, java.io.File)
	 */
	public void parse(File metaFile, File dataFile) throws IOException {
		SynapseFileName synFileName = new SynapseFileName( dataFile.toString() );
		filename = synFileName.getFileName();
		directory = false;
		FileInputStream fis = new FileInputStream( metaFile );
		try {
			label = readLine( fis );
			mime = readLine( fis ).intern();
		} finally {
			fis.close();
		}
	}
	
	private String readLine( InputStream is ) throws IOException {
		StringBuffer sb = new StringBuffer();
		int curChar = is.read();
		while ( curChar != '\n' && curChar != -1 ) {
			sb.append( (char)curChar );
			curChar = is.read();
		}
		return sb.toString();
	}

    /* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#manifestTagEvent(java.lang.String, org.xml.sax.Attributes)
	 */
    public void manifestTagEvent( String tagName, Attributes attrs ) {
        // Do nothing
    }
    
    /* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#manifestTextEvent(java.lang.String, java.lang.String)
	 */
    public void manifestTextEvent( String tagName, String text ) {
        // Do nothing
    }
	
	/* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#isDirectory()
	 */
	public boolean isDirectory() {
		return directory;
	}
	
	/* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#getFileName()
	 */
	public String getFileName() {
		return filename;
	}

	/* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#getSubName()
	 */
    @Override
	public String getSubName() {
        String[] splitName = filename.split( "[.]" );
        String subName = splitName[0];
        if ( splitName.length > 4 ) {
            for ( int i = 1; i < splitName.length - 3; i++ ) {
                subName = subName + "." + splitName[i];
            }
        }
	    return subName;
	}

	/**
	 * Sets the filename of the entry.
	 * @param newName the new filename
	 */
	public void setFileName( String newName ) {
		filename = newName;
	}
	
	/* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#getLabel()
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label of the entry.
	 * @param newLabel the new label
	 */
	public void setLabel( String newLabel ) {
		label = newLabel;
	}

	
	/**
	 * Retrieves the MIME type of the entry.
	 * @return the existing MIME type
	 */
	public String getMime() {
		return mime;
	}

	/**
	 * Set the MIME type of the entry.
	 * @param newMime the new MIME type
	 */
	public void setMime( String newMime ) {
		mime = newMime.intern();
	}

	/* (non-Javadoc)
	 * @see com.obmelor.synapse.SynapseListEntry#getVersion()
	 */
	public long getVersion() {
		return version;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
		String attrs = "";
		if ( directory ) {
			attrs += "d";
		} else {
			attrs += "f";
		}
		if ( filename.equalsIgnoreCase( label ) ) {
			return attrs+" "+filename;
		} else {
			return attrs+" \""+label+"\"" +" "+filename;
		}
	}
}
