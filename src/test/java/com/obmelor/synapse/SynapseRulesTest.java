/*
 * Checks the rules that need no server: how names map to store paths, how each action becomes a
 * query URL, how a status line is parsed and which lines throw, and how manifest XML becomes
 * events. Before each test the path and query settings are reset to one side, user and base URL,
 * because refusalsFailTheCall points the query base at its own local server. That server answers
 * every request with the same refusal line, and the test checks that read, write on close and
 * delete each fail.
 */
package com.obmelor.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelor.synapse.fs.SynapseDirectory;
import com.obmelor.synapse.fs.SynapseFile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.Attributes;

/**
 * The rules that need no stand-in: paths, query URLs, response lines, refused requests and manifests.
 */
public class SynapseRulesTest {

	@Before
	public void configure() throws Exception {
		SynapsePath.configure( "Blue", "ann" );
		SynapseQuery.configure( new URL( "http://host.example:81/p" ), "ann" );
	}

	@Test
	public void pathsNameTheOwnerOnlyWhereTheNameHasAnExtension() {
		// Only names with a dot get the owner prefix, and names without one sit straight under the
		// folder. In the world share the name is used exactly as given, even when it already holds
		// a prefix.
		assertEquals( "player_data/Blue/ann/ann$myLoc.xml", SynapsePath.playerPath( "myLoc.xml" ) );
		assertEquals( "player_data/Blue/ann/myLoc", SynapsePath.playerPath( "myLoc" ) );
		assertEquals( "side_share/Blue/ann$map.xml", SynapsePath.sideSharePath( "map.xml" ) );
		assertEquals( "side_share/Blue/map", SynapsePath.sideSharePath( "map" ) );
		assertEquals( "shared/bob$map.xml", SynapsePath.worldSharePath( "bob$map.xml" ) );
	}

	@Test
	public void queryUrls() {
		// Expected URLs put _action first and then the parameters in a fixed order, encoding
		// slash, space, ampersand, hash, plus and dollar. An empty label leaves _label out
		// entirely, as the write case shows.
		String base = "http://host.example:81/p/synapse?_action=";
		assertEquals( base + "put&_path=d%2Fa.txt&_mime=text%2Fplain&_owner=ann&_label=my%20label%2Bmore",
				SynapseQuery.getPutURL( "d/a.txt", "my label+more", "text/plain" ).toString() );
		assertEquals( base + "write&_path=d%2FTom%20%26%20Jerry%20%231.txt&_mime=text%2Fxml&_owner=ann",
				SynapseQuery.getWriteURL( "d/Tom & Jerry #1.txt", "", "text/xml" ).toString() );
		// A get puts the owner prefix into the file name itself and sends no _owner; the equals
		// sign is encoded too.
		assertEquals( base + "get&_path=d%2Fann%24a%3Db.txt", SynapseQuery.getGetURL( "d/a=b.txt" ).toString() );
		// A list leaves the star in the pattern unencoded and adds the start index.
		assertEquals( base + "list&_path=d%2F*&_owner=ann&_index=4", SynapseQuery.getListURL( "d/*", 4 ).toString() );
		assertEquals( base + "delete&_path=d%2Fa.txt&_owner=ann", SynapseQuery.getRemoveURL( "d/a.txt" ).toString() );
		assertTrue( SynapseQuery.getStatusURL( "ann", "busy now" ).toString().contains( "&_status=busy%20now&" ) );

		// chmod builds the owner-prefixed path from the directory and the file name. The sides
		// come out sorted and comma-joined, so Red,Blue becomes Blue,Red, and no player
		// permissions leaves an empty value.
		SynapseDirectory dir = new SynapseDirectory();
		dir.setPath( "maps" );
		SynapseFile file = dir.createFile( "a.txt" );
		file.setMime( "text/plain" );
		file.setSidePermissions( Arrays.asList( "Red", "Blue" ) );
		assertEquals( base + "chmod&_owner=ann&_path=maps%2Fann%24a.txt&_mime=text%2Fplain&_side_permissions=Blue,Red&_player_permissions=",
				SynapseQuery.getChmodURL( "maps", file ).toString() );
	}

	@Test
	public void responseLines() throws Exception {
		// The parser must take exactly the status line and its newline, so the body's first byte b
		// is what the stream reads next.
		InputStream is = new ByteArrayInputStream( "200 OK\nbody".getBytes() );
		assertEquals( "200 OK", new SynapseResponseLine( is ).toString() );
		assertEquals( 'b', is.read() );
		// Each of these must fail with a plain IOException: the error statuses, a 403 whose text
		// mentions 200, and a 200 with no trailing newline.
		for ( String line : new String[] { "404 Not found\n", "501 Unknown action\n", "500 Internal error\n", "403 Refused after 200 tries\n", "200 OK" } ) {
			try {
				new SynapseResponseLine( new ByteArrayInputStream( line.getBytes() ) );
				fail( line );
			} catch ( IOException expected ) {
			}
		}
		// These two lines must raise SynapseException instead.
		for ( String line : new String[] { "086 Refused\n", "505 Missing _path\n" } ) {
			try {
				new SynapseResponseLine( new ByteArrayInputStream( line.getBytes() ) );
				fail( line );
			} catch ( SynapseException expected ) {
			}
		}
	}

	@Test
	public void refusalsFailTheCall() throws Exception {
		// Loopback server on a free port that drains each request body and answers HTTP 200 with
		// the refusal line, so any failure has to come from parsing that line and not from the
		// HTTP status.
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] line = "086 Refused\n".getBytes();
			exchange.sendResponseHeaders( 200, line.length );
			exchange.getResponseBody().write( line );
			exchange.close();
		} );
		server.start();
		SynapseQuery.configure( new URL( "http://localhost:" + server.getAddress().getPort() + "/p" ), "ann" );
		try {
			Synapse.readFile( "d/a.txt" );
			fail( "read" );
		} catch ( IOException expected ) {
		}
		// Opening the write stream succeeds; the refusal must show up when close sends the data.
		OutputStream os = Synapse.writeFile( "d/a.txt" );
		try {
			os.close();
			fail( "write" );
		} catch ( IOException expected ) {
		}
		try {
			Synapse.deleteFile( "d/a.txt" );
			fail( "delete" );
		} catch ( IOException expected ) {
		}
		server.stop( 0 );
	}

	@Test
	public void manifestEventsReachTheEntry() throws Exception {
		final List<String> events = new ArrayList<String>();
		SynapseManifest manifest = new SynapseManifest();
		// The entry records each tag with its attribute count, and each text with its tag name.
		manifest.setEntry( new DefaultSynapseListEntry() {
			public void manifestTagEvent( String tagName, Attributes attrs ) {
				events.add( "<" + tagName + attrs.getLength() );
			}
			public void manifestTextEvent( String tagName, String text ) {
				events.add( tagName + "=" + text );
			}
		} );
		// Only elements inside manifest raise events, manifest itself included with its one
		// attribute; title lies outside it and must raise none.
		manifest.processStream( new ByteArrayInputStream(
				"<doc><title>x</title><manifest v='1'><type>map</type><size>3</size></manifest></doc>".getBytes() ) );
		assertEquals( Arrays.asList( "<manifest1", "<type0", "type=map", "<size0", "size=3" ), events );
		assertFalse( events.contains( "title=x" ) );
	}
}
