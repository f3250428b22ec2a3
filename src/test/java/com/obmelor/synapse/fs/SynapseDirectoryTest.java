/*
 * Exercises SynapseDirectory against one StandIn shared by the class, with each test under its own
 * shared folder so listings do not mix. Writes go through SynapseFile output streams, and tests
 * wait with await, polling isQueued or the store, before checking the stored result. Listeners get
 * created, changed and deleted events either from a direct refresh or after activate. Events after
 * activate arrive in the background, so tests wait for them with await before calling cancel. A
 * discriminator on the listener limits which files raise events.
 */
package com.obmelor.synapse.fs;

import static com.obmelor.synapse.StandIn.await;
import static com.obmelor.synapse.StandIn.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelor.synapse.StandIn;
import com.obmelor.synapse.Synapse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.ClassRule;
import org.junit.Test;
import org.xml.sax.Attributes;

/**
 * Synced directories and combo boxes of files through the Synapse server stand-in.
 */
public class SynapseDirectoryTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	static String stored( String path ) {
		return standIn.stored( path );
	}

	/**
	 * A fresh directory bound to a store path, with no listener, parser or synchronizing set.
	 */
	static SynapseDirectory directory( String path ) {
		SynapseDirectory dir = new SynapseDirectory();
		dir.setPath( path );
		return dir;
	}

	/**
	 * Logs each event as a verb and a file name. The list is synchronized because events after
	 * activate are added while the test thread polls it.
	 */
	static class Recorder implements SynapseFileListener {
		List<String> events = Collections.synchronizedList( new ArrayList<String>() );
		SynapseFileDiscriminator discriminator;

		public void fileCreated( SynapseFile file ) {
			events.add( "created " + file.getName() );
		}

		public void fileChanged( SynapseFile file ) {
			events.add( "changed " + file.getName() );
		}

		public void fileDeleted( SynapseFile file ) {
			events.add( "deleted " + file.getName() );
		}

		/**
		 * The discriminator stays null unless a test sets one; discriminatorsFilterEvents sets one
		 * that passes only xml names.
		 */
		public SynapseFileDiscriminator getDiscriminator() {
			return discriminator;
		}
	}

	@Test
	public void aSecondDirectorySeesFilesCreatedChangedAndDeleted() throws Exception {
		// Two directories on one path: the writer changes files, and the reader has to learn of
		// each change through the server.
		SynapseDirectory writer = directory( "shared/maps" );
		SynapseDirectory reader = directory( "shared/maps" );
		Recorder recorder = new Recorder();
		reader.addListener( recorder );
		SynapseFile file = writer.createFile( "a.txt" );
		file.setLabel( "Hill" );
		file.setMime( "text/plain" );
		write( file.getOutputStream(), "one" );
		// The store is checked only once the file is no longer queued, which the write itself does
		// not guarantee by the time close returns.
		await( () -> !file.isQueued() );
		assertEquals( "one", stored( "shared/maps/ann$a.txt" ) );
		// The META file holds the label and mime lines, then two empty lines.
		assertEquals( "Hill\ntext/plain\n\n\n", stored( "shared/maps/META.ann$a.txt" ) );

		reader.activate( 1 );
		await( () -> recorder.events.contains( "created a.txt" ) );
		// The reader is stopped before the writer changes the file again, so the change appears as
		// one changed event on the next activate.
		reader.cancel();
		InputStream is = reader.getSynapseFile( "a.txt" ).getInputStream();
		assertEquals( "one", new String( is.readAllBytes() ) );
		is.close();

		write( file.getOutputStream(), "two" );
		await( () -> !file.isQueued() );
		assertEquals( "two", stored( "shared/maps/ann$a.txt" ) );
		reader.activate( 1 );
		await( () -> recorder.events.contains( "changed a.txt" ) );
		reader.cancel();
		// rm removes the file from the store at once, with no wait needed. A direct refresh then
		// gives the reader its deleted event, making three events in order.
		writer.rm( file );
		assertNull( stored( "shared/maps/ann$a.txt" ) );
		assertTrue( writer.ls().isEmpty() );
		reader.refresh();
		assertEquals( Arrays.asList( "created a.txt", "changed a.txt", "deleted a.txt" ), recorder.events );
	}

	@Test
	public void copies() throws Exception {
		SynapseDirectory dir = directory( "shared/copies" );
		SynapseFile report = dir.createFile( "report.xml" );
		report.setLabel( "Report" );
		write( report.getOutputStream(), "<r/>" );
		assertTrue( dir.fileExists( "report.xml" ) );
		assertFalse( dir.fileExists( "other.xml" ) );
		// getSynapseFile must return the very instance that createFile made.
		assertTrue( report == dir.getSynapseFile( "report.xml" ) );

		// The copy keeps the label. makeUniqueName returns 0 and renames report.xml to repor0.xml,
		// with the number replacing the last character of the base.
		SynapseFile copy = dir.copyFile( report );
		assertEquals( "Report", copy.getLabel() );
		assertEquals( 0, dir.makeUniqueName( copy ) );
		assertEquals( "repor0.xml", copy.getName() );
		dir.cp( report, copy );
		// The copy's content is polled for, since it is not checked to be in place when cp
		// returns.
		await( () -> "<r/>".equals( stored( "shared/copies/ann$repor0.xml" ) ) );
	}

	@Test
	public void discriminatorsFilterEvents() throws Exception {
		write( Synapse.writeFile( "shared/filter/a.xml" ), "a" );
		write( Synapse.writeFile( "shared/filter/b.txt" ), "b" );
		SynapseDirectory dir = directory( "shared/filter" );
		Recorder recorder = new Recorder();
		// Only xml names pass, so the refresh reports a.xml but not b.txt, and ls with the same
		// discriminator returns a single file.
		recorder.discriminator = file -> file.getName().endsWith( ".xml" );
		dir.addListener( recorder );
		dir.refresh();
		assertEquals( Arrays.asList( "created a.xml" ), recorder.events );
		assertEquals( 1, dir.ls( recorder.discriminator ).size() );
	}

	@Test
	public void permissionsComeBackAfterChmod() throws Exception {
		write( Synapse.writeFile( "shared/perm/a.txt" ), "a" );
		SynapseDirectory dir = directory( "shared/perm" );
		dir.refresh();
		SynapseFile file = dir.getSynapseFile( "a.txt" );
		// The sides are given unsorted. A second directory reading from the server must see them
		// sorted, which shows that chmod reached the store.
		file.setSidePermissions( Arrays.asList( "Red", "Blue" ) );
		file.setPlayerPermissions( Arrays.asList( "bob" ) );
		dir.chmod( file );
		SynapseDirectory other = directory( "shared/perm" );
		other.refresh();
		assertEquals( "Blue,Red", other.getSynapseFile( "a.txt" ).getSidePermissionString() );
		assertEquals( "bob", other.getSynapseFile( "a.txt" ).getPlayerPermissionString() );
	}

	@Test
	public void synchronizeFetchesOnlyOwnedFiles() throws Exception {
		write( Synapse.writeFile( "shared/sync/a.txt" ), "mine" );
		// A name that already carries another owner's prefix is stored as given, under that owner.
		write( Synapse.writeFile( "shared/sync/bob$b.txt" ), "his" );
		SynapseDirectory dir = directory( "shared/sync" );
		// With synchronize on, refresh must copy the caller's own file locally and still list both
		// files; a file created for the other owner must have no local copy.
		dir.setSynchronize( true );
		dir.refresh();
		File mine = dir.getSynapseFile( "a.txt" ).getLocalFile();
		assertEquals( "mine", new String( Files.readAllBytes( mine.toPath() ) ) );
		assertEquals( 2, dir.ls().size() );
		assertFalse( dir.createFile( "b.txt", "bob" ).getLocalFile().exists() );
	}

	/**
	 * The directory is given the parser's class rather than an instance, so events go into a
	 * static list shared by every instance it makes.
	 */
	static class ManifestRecorder implements SynapseManifestParser {
		static List<String> events = new ArrayList<String>();

		public void manifestTagEvent( String localName, Attributes attrs ) {
			events.add( "<" + localName );
		}

		public void manifestTextEvent( String localName, String text ) {
			events.add( localName + "=" + text );
		}
	}

	@Test
	public void manifestsReachTheParser() throws Exception {
		// Written with mime text/xml and an empty label so the file has a manifest for the parser
		// to read.
		OutputStream os = new com.obmelor.synapse.SynapseOutputStream( "shared/manifest/m.xml", "", "text/xml", false );
		write( os, "<map><manifest><type>hill</type></manifest></map>" );
		SynapseDirectory dir = directory( "shared/manifest" );
		dir.setManifestParser( ManifestRecorder.class );
		dir.refresh();
		assertEquals( Arrays.asList( "<manifest", "<type", "type=hill" ), ManifestRecorder.events );
	}

	@Test
	public void aFileTheDiscriminatorFailsOnIsRemoved() throws Exception {
		for ( String name : new String[] { "a", "b", "c", "bad.xml" } ) {
			write( Synapse.writeFile( "shared/bad/" + name ), name );
		}
		SynapseDirectory dir = directory( "shared/bad" );
		dir.refresh();
		Recorder recorder = new Recorder();
		dir.addListener( recorder );
		// When the discriminator throws, ls must leave the file out, delete it from the store and
		// fire a deleted event. Three files then remain, both here and in the next unfiltered ls.
		List<SynapseFile> listing = dir.ls( file -> {
			if ( file.getName().equals( "bad.xml" ) ) throw new IllegalStateException( "unreadable" );
			return true;
		} );
		assertEquals( 3, listing.size() );
		assertNull( stored( "shared/bad/ann$bad.xml" ) );
		assertTrue( recorder.events.contains( "deleted bad.xml" ) );
		assertEquals( 3, dir.ls().size() );
	}

	@Test
	public void comboBoxesOfARefreshedDirectory() throws Exception {
		for ( String name : new String[] { "b.xml", "a.xml", "c.txt" } ) {
			write( Synapse.writeFile( "shared/combo/" + name ), name );
		}
		SynapseDirectory dir = directory( "shared/combo" );
		dir.refresh();
		// Groups each file by the text after its first dot, so the key xml picks a.xml and b.xml
		// and leaves out c.txt.
		SynapseDirectoryUtility utility = new SynapseDirectoryUtility( dir, file -> file.getName().substring( file.getName().indexOf( '.' ) + 1 ) );
		JComboBox<String> box = new JComboBox<String>();
		// The second call, with a different namer, must leave the box as the first call built it:
		// an empty first item, then the matching names sorted and passed through the namer.
		utility.repopulateComboBox( box, "xml", name -> name.toUpperCase() );
		utility.repopulateComboBox( box, "xml", name -> "again" );
		List<String> items = new ArrayList<String>();
		for ( int i = 0; i < box.getItemCount(); i++ ) items.add( box.getItemAt( i ) );
		assertEquals( Arrays.asList( "", "A.XML", "B.XML" ), items );
	}
}
