/*
 * Fetches a repository directory listing and fills this LinkedList with its entries, all during
 * construction. init builds the list URL through SynapseQuery and sends the request with a
 * User-Agent taken from the http.agent property, or "JTLS/generic" when that is unset. It passes
 * the response to SynapseResponseLine, then SAX-parses the rest with ListReader. ListReader turns
 * each entry element into a SynapseListEntry and forwards the manifest elements that follow an
 * entry to that entry. Failures are only printed, so a caller may receive an empty or partial
 * list.
 */
package com.obmelor.synapse;

import com.obmelor.util.xml.SaxHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SynapseList extends LinkedList<SynapseListEntry> {
	private static final long serialVersionUID = 8629908244160254405L;
	/**
	 * Parse state shared with ListReader. It is set from a manifest start tag until that
	 * manifest's end tag, and nested tags are forwarded to the current entry only while it is set.
	 */
	private boolean readingManifest;
	private boolean savingText;
    private String lastTag;
	/**
	 * Text collected since the most recent start tag. It is cleared at each start tag, so only
	 * text after the last opened element is reported.
	 */
	private StringBuffer charData;
    private Class<?> entryClass;
	
	URL listURL;
	
	/**
	 * Constructor that interprets the list with the
	 * default entry class.
	 * @param synapsePath path to get listing
	 */
	public SynapseList( String synapsePath ) {
	    readingManifest = false;
	    savingText = false;
	    lastTag = "";
	    charData = new StringBuffer();
	    entryClass = DefaultSynapseListEntry.class;

	    init( synapsePath );
	}
	
	/**
	 * Special constructor for those who already know
	 * what language class to use to interpret the list.
	 * @param synapsePath path to get listing
	 * @param entryClass class to use as entry interpreter
	 */
	public SynapseList( String synapsePath, Class<?> entryClass) {
	    this.entryClass = entryClass;
        readingManifest = false;
	    savingText = false;
	    lastTag = "";
        charData = new StringBuffer();

        init( synapsePath );
	}
	
	private void init( String path ) {
		try {
			listURL = SynapseQuery.getListURL( path );
			URLConnection synapseConnection = listURL.openConnection();
			synapseConnection.setRequestProperty( "User-Agent", 
					System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent") );
			InputStream synapseResponse = synapseConnection.getInputStream();
			try {
				new SynapseResponseLine( synapseResponse );

				SaxHelper saxHelper = new SaxHelper( new ListReader() );
				saxHelper.parse( synapseResponse );
			} finally {
				synapseResponse.close();
			}
		} catch ( IOException e ) {
			System.err.println("Synapse: Failed to get listing for " + path + "." );
		} catch ( SAXException e ) {
			System.err.println("Synapse: Failed to parse listing for " + path + ".");
			System.err.println(e.getMessage());
        } catch ( SynapseException e ) {
            e.printStackTrace();
		}
	}
	
	private class ListReader extends DefaultHandler {

	    /**
	     * Instance of entryClass used only as a factory. Its parse(name, label, version, isDir)
	     * returns the entry that gets added, and a null result is not added. If instantiation
	     * fails, the error is printed and this stays null.
	     */
	    private SynapseListEntry entryParser;
	    SynapseListEntry currentEntry;
        private boolean isDir;
        private String name;
        private String label;
        private long version;
        
        public ListReader() {
            try {
                entryParser = (SynapseListEntry)entryClass.newInstance();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        /**
		 * Callback to implement element starts. 
		 */
		@Override
		public void startElement( String uri, String localName, String qName,
				Attributes attributes ) throws SAXException {
			if ( qName.equalsIgnoreCase( "entry" ) ) {
				isDir = false;
				// Only the presence of the dir attribute matters: any value, including an empty
				// one, marks a directory.
				if ( attributes.getValue( "dir" ) != null ) {
					isDir = true;
				}
				name = attributes.getValue( "name" );
				label = attributes.getValue( "label" );
				version = 0;
				// A missing modified attribute leaves the version at 0, and a missing label falls
				// back to the name.
				if ( attributes.getValue( "modified" ) != null ) {
					version = Long.parseLong( attributes.getValue( "modified" ) );
				}
				if ( label == null ) {
					label = name;
				}
				currentEntry = entryParser.parse( name, label, version, isDir );
				if ( currentEntry != null ) {
					add( currentEntry );
				}
			} else if ( qName.equalsIgnoreCase( "manifest" ) ) {
				readingManifest = true;
	            savingText = true;
	            charData.setLength( 0 );
				if ( currentEntry != null ) {
					currentEntry.manifestTagEvent( qName, attributes );
				}
			} else if ( readingManifest ) { // Be sure we're in the manifest
				if ( currentEntry != null ) {
					currentEntry.manifestTagEvent( qName, attributes );
				}
				charData.setLength( 0 );
			}
			if ( savingText ) {
				charData.setLength( 0 );
			}
			lastTag = qName;
		}
		
		@Override
		public void endElement( String uri, String localname, String qName ) 
		throws SAXException {
			// Text is delivered only when the closing tag matches the last opened tag, ignoring
			// case, which means only for elements with no child elements. For
			// <manifest><title>Foo</title></manifest>, closing title matches lastTag and sends
			// ("title", "Foo"). Closing manifest does not match lastTag "title" and sends nothing.
			if ( readingManifest && currentEntry != null && qName.equalsIgnoreCase( lastTag ) ) {
				currentEntry.manifestTextEvent( qName, charData.toString() );
				charData.setLength( 0 );
			} if ( qName.equalsIgnoreCase( "manifest" ) ) {
    			readingManifest = false;
    		}
		}

        @Override
        public void characters( char[] values, int offset, int len ) throws SAXException {
            if ( savingText ) {
                charData.append( values, offset, len );
            }
        }
	}

}
