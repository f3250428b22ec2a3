/*
 * Parses manifest XML from a stream and reports its tags and their text to one SynapseListEntry.
 * processStream runs SAX with ManifestReader, which forwards every start, end and character event
 * to beginTag, endTag and characters. setEntry should be called before processStream; otherwise
 * events are tracked but nothing is delivered. Text is collected only from the first manifest
 * start tag until that manifest closes.
 */
package com.obmelor.synapse;

import com.obmelor.util.xml.SaxHelper;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SynapseManifest {
	private SynapseListEntry currentEntry;
	
	private boolean insideManifest;
	private boolean saveText;
	private StringBuffer charData;
    private String lastTag;
    
    public SynapseManifest() {
        insideManifest = false;
        saveText = false;
        charData = new StringBuffer();
    }
    
    public void setEntry( SynapseListEntry entry ) {
        currentEntry = entry;
    }

    void beginTag( String name, Attributes attrs ) {
    	// The manifest tag itself is reported to the entry. It also turns on forwarding of nested
    	// tags and text collection.
    	if ( name.equalsIgnoreCase( "manifest" ) ) {
    		if ( currentEntry != null ) {
    			currentEntry.manifestTagEvent( name, attrs );
    		}
    		insideManifest = true;
    		saveText = true;
    	} else if ( insideManifest ) {
    		if ( currentEntry != null ) {
    			currentEntry.manifestTagEvent( name, attrs );
    		}
    	}
        // Cleared on every start tag, so a leaf element's text excludes any text that came before
        // it in its parent.
        charData.setLength( 0 );
	    lastTag = name;
    }
    
    void characters( char[] values, int offset, int len ) {
        if ( saveText ) {
            charData.append( values, offset, len );
        }
    }

    void endTag( String name ) {
		// Text is sent only when the closing tag equals the last opened tag, compared ignoring
		// case, so only elements without child elements produce a text event.
		if ( insideManifest && currentEntry != null && name.equalsIgnoreCase( lastTag ) ) {
			currentEntry.manifestTextEvent( name, charData.toString() );
			charData.setLength( 0 );
		}
		if ( name.equalsIgnoreCase( "manifest" ) ) {
			insideManifest = false;
			saveText = false;
		}
    }

	
	public void processStream( InputStream is ) throws IOException {
		try {
		    SaxHelper saxHelper = new SaxHelper( 
		    		new ManifestReader( this ) );
		    saxHelper.parse( is );
		} catch ( SAXException saxe ) {
			throw new IOException( saxe.getMessage() );
		} finally {
			// The stream is closed whether or not parsing succeeds. SAX errors are reported as an
			// IOException with the same message.
			is.close();
		}
	}

	private class ManifestReader extends DefaultHandler {
		private SynapseManifest manifestProcessor;

		public ManifestReader( SynapseManifest manifestProc ) {
			manifestProcessor = manifestProc;
		}

		/**
		 * Callback to implement element starts. 
		 */
		@Override
		public void startElement( String uri, String localName, String qName,
				Attributes attrs ) throws SAXException {
			manifestProcessor.beginTag( qName, attrs );
		} // startElement

		/**
		 * Callback to implement element ends.
		 */
		@Override
		public void endElement( String uri, String localname, String qName ) 
		throws SAXException {
			manifestProcessor.endTag( qName );
		}
		
		/**
		 * Call back to accept character stream data
		 */
		@Override
		public void characters( char[] values, int offset, int len ) 
		throws SAXException {
			manifestProcessor.characters( values, offset, len );
		}
	}
}
