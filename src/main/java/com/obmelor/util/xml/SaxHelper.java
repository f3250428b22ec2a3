package com.obmelor.util.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Feeds XML to a SAX handler.
 */
public class SaxHelper {
	private DefaultHandler handler;

	public SaxHelper( DefaultHandler handler ) {
		this.handler = handler;
	}

	/**
	 * Parses the stream's XML, calling the handler.
	 * @param is the XML
	 * @throws SAXException if the XML cannot be parsed
	 * @throws IOException if the stream cannot be read
	 */
	public void parse( InputStream is ) throws SAXException, IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse( is, handler );
		} catch ( ParserConfigurationException e ) {
			throw new SAXException( e );
		}
	}
}
