/*
 * Runs UserDataRepository and the Synapse cache against the server started by the StandIn class
 * rule, whose files sit under standIn.store. Files are put through SynapseOutputStream. A
 * Repository subclass counts downloadComplete on a latch, so each test can wait for initialize to
 * finish before it reads entries. The tests cover caching one file with its META. file,
 * downloading a folder, saving and reading back, following server deletions and changes, and typed
 * batches, combo boxes and entry lists.
 */
package com.obmelor.synapse.userdata;

import static com.obmelor.synapse.StandIn.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelor.synapse.StandIn;
import com.obmelor.synapse.Synapse;
import com.obmelor.synapse.SynapseOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The local cache and user data repositories through the Synapse server stand-in.
 */
public class UserDataRepositoryTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** A repository that counts its completed synchronisations. */
	static class Repository extends UserDataRepository {
		/**
		 * The latch counts one completion only, so a caller that reuses the repository must set a
		 * fresh latch before calling initialized again, as the typed-entries test does.
		 */
		CountDownLatch complete = new CountDownLatch( 1 );

		Repository() {
		}

		Repository( UserDataFactory factory ) {
			super( factory );
		}

		public void downloadComplete() {
			complete.countDown();
		}

		Repository initialized( String dir ) throws Exception {
			initialize( dir );
			assertTrue( "downloadComplete", complete.await( 15, TimeUnit.SECONDS ) );
			return this;
		}
	}

	static void put( String path, String label, String text ) throws Exception {
		write( new SynapseOutputStream( path, label, "text/xml", false ), text );
	}

	/** Puts two notes in the folder, stored a minute ago. */
	static void notes( String dir ) throws Exception {
		put( dir + "/a.xml", "Alpha", "<note>a</note>" );
		put( dir + "/b.xml", "Beta", "<note>b</note>" );
		// Listings report modification times in whole seconds, so pushing these files back by
		// 60000 ms keeps a later put of the same name from sharing a second with them.
		for ( File file : new File( standIn.store.getRoot(), dir ).listFiles() ) {
			file.setLastModified( System.currentTimeMillis() - 60000 );
		}
	}

	@Test
	public void cacheFileFetchesDataAndMetaFile() throws Exception {
		String dir = "player_data/Blue/ann/cache";
		put( dir + "/a.xml", "Alpha", "<note>a</note>" );
		// The cache file for a folder is the parent of the cache file for a file in it, and the
		// cached name carries the configured user as owner: a.xml becomes ann$a.xml.
		assertEquals( Synapse.getCacheFile( dir ), Synapse.getCacheFile( dir + "/a.xml" ).getParentFile() );
		assertEquals( "ann$a.xml", Synapse.getCacheFile( dir + "/a.xml" ).getName() );

		final File[] available = new File[2];
		Synapse.cacheFile( "/" + dir + "/a.xml", new UserDataRepository() {
			public void newFileAvailable( File dataFile, File metaFile ) {
				available[0] = dataFile;
				available[1] = metaFile;
			}
		} );
		// The callback may arrive later, so the test polls until the meta file has been set.
		StandIn.await( () -> available[1] != null );
		assertEquals( Synapse.getCacheFile( dir + "/a.xml" ), available[0] );
		assertEquals( "<note>a</note>", new String( Files.readAllBytes( available[0].toPath() ) ) );
		// The meta file holds the label, the mime type and two empty permission lines, each ended
		// by a newline, as the server writes them.
		assertEquals( "Alpha\ntext/xml\n\n\n", new String( Files.readAllBytes( available[1].toPath() ) ) );
	}

	@Test
	public void initializeDownloadsTheFolder() throws Exception {
		String dir = "player_data/Blue/ann/notes";
		notes( dir );
		Repository repository = new Repository().initialized( dir );
		assertTrue( repository.contains( "a.xml" ) && repository.exists( "b.xml" ) );
		assertEquals( "Beta", repository.getEntry( "b.xml" ).getLabel() );
		DomUserDataObject note = (DomUserDataObject) repository.get( "a.xml" );
		assertEquals( "Alpha", note.getLabel() );
		assertEquals( "a", note.getDocument().getDocumentElement().getTextContent() );
	}

	@Test
	public void savedDataComesBackWithItsLabel() throws Exception {
		String dir = "player_data/Blue/ann/saved";
		Repository repository = new Repository();
		repository.initialize( dir );
		DomUserDataObject note = new DomUserDataObject();
		note.parse( new ByteArrayInputStream( "<note>c</note>".getBytes() ) );
		note.setName( "c" );
		note.setLabel( "Gamma" );
		repository.save( note );
		// The regex drops any XML declaration that the writer puts in front before the stored text
		// is compared.
		assertEquals( "<note>c</note>", standIn.stored( dir + "/ann$c.xml" ).replaceAll( "<\\?.*\\?>", "" ) );
		assertTrue( standIn.stored( dir + "/META.ann$c.xml" ).startsWith( "Gamma\ntext/xml\n" ) );
		assertEquals( "Gamma", repository.get( "c.xml" ).getLabel() );
		assertTrue( repository.contains( "c.xml" ) );
		// Rewrites the cached meta file with only its label and mime lines; get still yields the
		// label, so those two lines are enough.
		Files.write( Synapse.getCacheFile( dir + "/META.ann$c.xml" ).toPath(), "Gamma\ntext/xml\n".getBytes() );
		assertEquals( "Gamma", repository.get( "c.xml" ).getLabel() );
	}

	@Test
	public void laterInitializationsFollowTheServer() throws Exception {
		String dir = "player_data/Blue/ann/follow";
		notes( dir );
		new Repository().initialized( dir );
		// The deletion and the rewrite of a.xml happen after the first repository has cached the
		// folder, so the second initialize must drop b.xml from the cache and replace a.xml.
		Synapse.deleteFile( dir + "/b.xml" );
		put( dir + "/a.xml", "Alpha 2", "<note>a2</note>" );

		Repository repository = new Repository().initialized( dir );
		assertFalse( repository.contains( "b.xml" ) );
		assertFalse( Synapse.getCacheFile( dir + "/b.xml" ).exists() );
		assertEquals( "Alpha 2", repository.get( "a.xml" ).getLabel() );
		assertEquals( "a2", ( (DomUserDataObject) repository.get( "a.xml" ) ).getDocument().getDocumentElement().getTextContent() );
	}

	@Test
	public void batchesAndComboBoxesOfTypedEntries() throws Exception {
		String dir = "player_data/Blue/ann/typed";
		notes( dir );
		Repository repository = new Repository( new UserDataFactory() {
			public UserDataEntry createEntryInstance( String name ) {
				return new UserDataEntry() {
					public String getType() {
						return "note";
					}
				};
			}

			public UserData createDataInstance( String name ) {
				return new DomUserDataObject();
			}
		} );
		// With indexing by type turned on, entries are grouped by the factory's getType, which
		// here is "note" for every entry; getEntryList and repopulateComboBox look them up under
		// that type.
		repository.setIndexByType( true );
		repository.initialized( dir );

		List<String> names = new ArrayList<String>();
		repository.processBatch( Arrays.asList( "b.xml", "a.xml" ), data -> names.add( data.getName() ) );
		// processBatch follows the order of the names it is given, so b comes before a.
		assertEquals( Arrays.asList( "b", "a" ), names );
		try {
			repository.processBatch( Arrays.asList( "a.xml", "nothing.xml" ), data -> names.add( data.getName() ) );
			fail( "processed an unknown file" );
		} catch ( Exception e ) {
			assertTrue( e.getMessage().startsWith( "Invalid file in batch!" ) );
		}

		JComboBox<String> box = new JComboBox<String>();
		repository.repopulateComboBox( box, "note" );
		assertEquals( 3, box.getItemCount() );
		// The box gets an empty first item, then the names without .xml, with a before b.
		assertEquals( Arrays.asList( "", "a", "b" ), Arrays.asList( box.getItemAt( 0 ), box.getItemAt( 1 ), box.getItemAt( 2 ) ) );

		put( dir + "/a.xml", "Alpha 2", "<note>a2</note>" );
		repository.complete = new CountDownLatch( 1 );
		repository.initialized( dir );
		// After re-initializing with a changed a.xml, the typed list still holds the current
		// entries for a and b, in that order.
		assertEquals( Arrays.asList( repository.getEntry( "a.xml" ), repository.getEntry( "b.xml" ) ), repository.getEntryList( "note" ) );
	}
}
