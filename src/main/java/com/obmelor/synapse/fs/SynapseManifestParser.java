/*
 * Receives SAX tag events with attributes and text events, keyed by element local name.
 */
package com.obmelor.synapse.fs;

import org.xml.sax.Attributes;

public interface SynapseManifestParser {

	void manifestTagEvent(String localName, Attributes attrs);
	void manifestTextEvent(String localName, String text);

}
