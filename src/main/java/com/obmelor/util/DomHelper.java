package com.obmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and writes DOM documents.
 */
public class DomHelper {
	private static DomHelper domHelper = new DomHelper();

	private DomHelper() {
	}

	/**
	 * @return the one helper
	 */
	public static DomHelper get() {
		return domHelper;
	}

	/**
	 * @param is the XML
	 * @return the document it holds
	 * @throws IOException if the stream cannot be read
	 * @throws SAXException if the XML cannot be parsed
	 */
	public Document parse( InputStream is ) throws IOException, SAXException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( is );
		} catch ( ParserConfigurationException e ) {
			throw new SAXException( e );
		}
	}

	/**
	 * Writes the document as XML.
	 * @param document the document
	 * @param os where it goes
	 * @throws IOException if it cannot be written
	 */
	public void transform( Document document, OutputStream os ) throws IOException {
		try {
			TransformerFactory.newInstance().newTransformer().transform( new DOMSource( document ), new StreamResult( os ) );
		} catch ( TransformerException e ) {
			throw new IOException( e );
		}
	}
}
