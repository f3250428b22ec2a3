/*
 * Drives the Synapse calls end to end against one StandIn server that all tests in the class
 * share, and the tests keep to separate store paths. Data goes out through the write helper, which
 * closes the stream after writing, and comes back through read, which also closes it. Assertions
 * check either what the calls return or the files that appear in the StandIn's store folder.
 * Listings, login state and mail are checked the same way, and mailboxes are read straight from
 * the store.
 */
package com.obmelor.synapse;

import static com.obmelor.synapse.StandIn.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.xml.sax.Attributes;

/**
 * The repository jobs through the Synapse server stand-in: files, player objects, listings,
 * sessions and mail.
 */
public class SynapseRepositoryTest {
	/**
	 * As a class rule the server starts before the first test and stops after the last, so store
	 * contents carry over from one test to the next.
	 */
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Reads the whole stream as text in the platform charset and closes it, so callers need not
	 * close it.
	 */
	static String read( InputStream is ) throws IOException {
		String text = new String( is.readAllBytes() );
		is.close();
		return text;
	}

	@Test
	public void repositoryFiles() throws Exception {
		// Appending after a closed write is expected to give both texts in order, so the read must
		// return them joined.
		write( Synapse.writeFile( "docs/a.txt" ), "one" );
		write( Synapse.appendFile( "docs/a.txt" ), "two" );
		assertEquals( "onetwo", read( Synapse.readFile( "docs/a.txt" ) ) );
		Synapse.deleteFile( "docs/a.txt" );
		// Once the file is deleted, a read must throw an IOException rather than return empty
		// content.
		try {
			Synapse.readFile( "docs/a.txt" );
			fail( "read a deleted file" );
		} catch ( IOException expected ) {
		}
		// A space, an ampersand and a hash in the name check that such characters survive query
		// encoding on the way out and back.
		write( Synapse.writeFile( "docs/Tom & Jerry #1.txt" ), "cartoon" );
		assertEquals( "cartoon", read( Synapse.readFile( "docs/Tom & Jerry #1.txt" ) ) );
		Synapse.deleteFile( "docs/Tom & Jerry #1.txt" );
		// After its last file is deleted, the docs folder in the store must be empty, with no
		// metadata files left behind.
		assertEquals( 0, new File( standIn.store.getRoot(), "docs" ).list().length );

		write( Synapse.writePlayerFile( "myLoc.xml" ), "<loc/>" );
		write( Synapse.appendPlayerFile( "myLoc" ), "plain" );
		assertEquals( "<loc/>", read( Synapse.readPlayerFile( "myLoc.xml" ) ) );
		assertEquals( "plain", read( Synapse.readPlayerFile( "myLoc" ) ) );
		// In the store, both names carry the owner prefix, the one with an extension and the one
		// without.
		assertTrue( new File( standIn.store.getRoot(), "player_data/Blue/ann/ann$myLoc.xml" ).isFile() );
		assertTrue( new File( standIn.store.getRoot(), "player_data/Blue/ann/ann$myLoc" ).isFile() );
	}

	/**
	 * Has a String field and an int array, so each round trip checks both an object field and
	 * array contents.
	 */
	static class Location implements Serializable {
		private static final long serialVersionUID = 1L;
		String name = "hill";
		int[] grid = { 4, 7 };
	}

	@Test
	public void playerObjectsRoundTripInEachFormat() throws Exception {
		// Each name ending must give back an equal object; the name is passed as the assertion
		// message, so a failure shows which ending broke.
		for ( String name : new String[] { "loc.ser", "loc.xml", "loc.xml.gz" } ) {
			Synapse.writePlayerObject( name, new Location() );
			Location back = (Location) Synapse.readPlayerObject( name );
			assertEquals( name, "hill", back.name );
			assertArrayEquals( new int[] { 4, 7 }, back.grid );
		}
	}

	/**
	 * Built once per listing item through parse. Names starting with skip return null, which must
	 * drop the item from the list. Each entry records its manifest tag and text events in order.
	 */
	static class ManifestEntry extends DefaultSynapseListEntry {
		List<String> events = new ArrayList<String>();

		public SynapseListEntry parse( String name, String label, long version, boolean isDir ) {
			ManifestEntry entry = new ManifestEntry();
			entry.filename = name;
			return name.startsWith( "skip" ) ? null : entry;
		}

		public void manifestTagEvent( String tagName, Attributes attrs ) {
			events.add( "<" + tagName );
		}

		public void manifestTextEvent( String tagName, String text ) {
			events.add( tagName + "=" + text );
		}
	}

	@Test
	public void listings() throws Exception {
		// Versions are compared in seconds, so the clock is cut to seconds, and the window of one
		// second before to five after allows for rounding and request time.
		long now = System.currentTimeMillis() / 1000;
		write( Synapse.writeFile( "list/a.txt", "My notes" ), "a" );
		// Written with an empty label and mime text/xml so that the file carries a manifest for
		// ManifestEntry to read.
		write( new SynapseOutputStream( "list/b.xml", "", "text/xml", false ), "<map><manifest><type>hill</type></manifest></map>" );
		write( Synapse.writeFile( "list/sub/c.txt" ), "c" );

		SynapseList list = new SynapseList( "/list/*" );
		// Each entry prints as a type letter, then the label in quotes when one is set, then the
		// name; the two files come first and sub is a directory.
		assertEquals( Arrays.asList( "f \"My notes\" a.txt", "f b.xml", "d sub" ), Arrays.asList( list.get( 0 ).toString(), list.get( 1 ).toString(), list.get( 2 ).toString() ) );
		assertTrue( list.get( 0 ).getVersion() >= now - 1 && list.get( 0 ).getVersion() <= now + 5 );
		assertTrue( list.get( 2 ).isDirectory() );

		// The pattern keeps only b.xml, whose manifest gives one tag event for manifest, then tag
		// and text events for type.
		SynapseList xml = new SynapseList( "/list/*.xml", ManifestEntry.class );
		assertEquals( 1, xml.size() );
		assertEquals( Arrays.asList( "<manifest", "<type", "type=hill" ), ( (ManifestEntry) xml.get( 0 ) ).events );
		assertTrue( new SynapseList( "/nothing/*" ).isEmpty() );

		// A write and delete in another folder must not change the listing of list/sub, which must
		// still show only c.txt.
		write( Synapse.writeFile( "a/x" ), "x" );
		Synapse.deleteFile( "a/x" );
		assertEquals( "f c.txt", new SynapseList( "/list/sub/*" ).get( 0 ).toString() );

		// skip.xml is stored, but parse returns null for it, so the listing still counts just
		// c.txt.
		write( new SynapseOutputStream( "list/sub/skip.xml", "", "text/xml", false ), "<m><manifest><type>hill</type></manifest></m>" );
		assertEquals( 1, new SynapseList( "/list/sub/*", ManifestEntry.class ).size() );
	}

	@Test
	public void sessions() throws Exception {
		// After login and a status call, the login listing must show the user followed by the
		// status text and a newline; after logout the name must be gone.
		SynapseLogin.login( "ann" );
		SynapseLogin.status( "ann", "busy now" );
		assertTrue( read( SynapseLogin.getLoginWhips() ).contains( "ann busy now\n" ) );
		SynapseLogin.logout( "ann" );
		assertFalse( read( SynapseLogin.getLoginWhips() ).contains( "ann" ) );
	}

	@Test
	public void mail() throws Exception {
		// Recipients are split on the semicolon, and each gets a mailbox file that starts with the
		// sender, the subject, a blank line and the body.
		SynapseMailer.send( "bob;carol", "ann", "Hello", "text" );
		for ( String recipient : new String[] { "bob", "carol" } ) {
			String box = new String( Files.readAllBytes( new File( standIn.store.getRoot(), "mail/" + recipient ).toPath() ) );
			assertTrue( box.startsWith( "From: ann\nSubject: Hello\n\ntext" ) );
		}
		// An empty recipient list must fail with an IOException whose message starts with 505 and
		// must create no mailbox; the count of 2 checks this.
		try {
			SynapseMailer.send( "", "ann", "Hello", "text" );
			fail( "mail to no one" );
		} catch ( IOException e ) {
			assertTrue( e.getMessage().startsWith( "505" ) );
		}
		assertEquals( 2, new File( standIn.store.getRoot(), "mail" ).list().length );
	}
}
