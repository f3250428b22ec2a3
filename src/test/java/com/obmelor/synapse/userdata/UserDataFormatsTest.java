/*
 * Round-trips user data through its formats. A DOM document that is parsed, written and parsed
 * again keeps its text and its attributes. A Serializable object written and read back by
 * JavaStreamUserData comes back with equal fields under each of three extensions. A UserDataEntry
 * built from a data file and its META. file takes its label and mime from the meta lines and its
 * version from the meta file's modification time, and it reports manifest tags through
 * manifestTextEvent.
 */
package com.obmelor.synapse.userdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDataFormatsTest {

	static class Place implements Serializable {
		private static final long serialVersionUID = 1L;
		String name = "hill";
		int[] grid = { 4, 7 };
	}

	/**
	 * Overrides only getExtension; the loop below runs the same round trip for the base class and
	 * for each of these two extensions.
	 */
	static class XmlStreamUserData extends JavaStreamUserData {
		public String getExtension() {
			return ".xml";
		}
	}

	static class GzipXmlStreamUserData extends JavaStreamUserData {
		public String getExtension() {
			return ".xml.gz";
		}
	}

	@Test
	public void domDocumentsRoundTrip() throws Exception {
		DomUserDataObject data = new DomUserDataObject();
		data.parse( new ByteArrayInputStream( "<notes><note id='1'>milk</note></notes>".getBytes() ) );
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		data.write( os );
		DomUserDataObject back = new DomUserDataObject();
		back.parse( new ByteArrayInputStream( os.toByteArray() ) );
		assertEquals( "milk", back.getDocument().getElementsByTagName( "note" ).item( 0 ).getTextContent() );
		assertEquals( "1", back.getDocument().getDocumentElement().getFirstChild().getAttributes().item( 0 ).getNodeValue() );
	}

	@Test
	public void javaObjectsRoundTripInEachFormat() throws Exception {
		for ( JavaStreamUserData format : new JavaStreamUserData[] { new JavaStreamUserData(), new XmlStreamUserData(), new GzipXmlStreamUserData() } ) {
			format.obj = new Place();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			format.write( os );
			// Clearing obj before parse means the assertions can only pass if parse rebuilt the
			// object from the written bytes.
			format.obj = null;
			format.parse( new ByteArrayInputStream( os.toByteArray() ) );
			Place back = (Place) format.obj;
			assertEquals( format.getExtension(), "hill", back.name );
			assertArrayEquals( new int[] { 4, 7 }, back.grid );
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void entriesReadTheMetaFileAndTheManifest() throws Exception {
		File data = folder.newFile( "ann$map.xml" );
		File meta = folder.newFile( "META.ann$map.xml" );
		Files.write( data.toPath(), "<map><manifest><type>hill</type></manifest></map>".getBytes() );
		// The meta lines are the label, the mime type and then two empty lines; 1700000000000 ms
		// set as the modification time is read back as version 1700000000, that is, in seconds.
		Files.write( meta.toPath(), "Hill map\ntext/xml\nBlue\n\n".getBytes() );
		meta.setLastModified( 1700000000000L );
		final List<String> events = new ArrayList<String>();
		UserDataEntry entry = new UserDataEntry() {
			public void manifestTextEvent( String tagName, String text ) {
				events.add( tagName + "=" + text );
			}
		};
		entry.parse( meta, data );
		assertEquals( "map.xml", entry.getFileName() );
		assertEquals( "Hill map", entry.getLabel() );
		assertEquals( "text/xml", entry.getMime() );
		assertEquals( 1700000000L, entry.getVersion() );
		assertEquals( Arrays.asList( "type=hill" ), events );
	}
}
