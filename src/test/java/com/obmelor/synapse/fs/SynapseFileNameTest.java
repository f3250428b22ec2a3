/*
 * Checks how SynapseFileName splits a path of the form dir/owner$name into owner, file name and
 * folder, and how it derives the data, META. and query names from them. The second test shows that
 * a name with no $ gets the user given to Synapse.configure as its owner.
 */
package com.obmelor.synapse.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelor.synapse.Synapse;

import java.net.URL;

import org.junit.Test;

public class SynapseFileNameTest {

	@Test
	public void ownerNamesAndPaths() {
		SynapseFileName name = new SynapseFileName( "dir/sub/bob$a.txt" );
		assertEquals( "bob", name.getOwner() );
		assertEquals( "a.txt", name.getFileName() );
		assertEquals( "dir/sub/", name.getPath() );
		assertEquals( "dir/sub/bob$a.txt", name.getDataFileName() );
		assertEquals( "dir/sub/META.bob$a.txt", name.getMetaFileName() );
		assertEquals( "bob$a.txt", name.getDiskFileName() );
		assertEquals( "dir/sub/a.txt", name.getQueryFileName() );
		assertFalse( name.isMeta() );

		// A META. prefix on the last segment marks a meta file, and getDataFileName strips it
		// again while keeping the folder.
		SynapseFileName meta = new SynapseFileName( "dir/META.bob$a.txt" );
		assertTrue( meta.isMeta() );
		assertEquals( "dir/bob$a.txt", meta.getDataFileName() );

		SynapseFileName owned = new SynapseFileName( "carol", "b.txt" );
		// The path is given without a trailing slash, yet the full name comes out as
		// maps/carol$b.txt, so the separator is added.
		owned.setPath( "maps" );
		assertEquals( "maps/carol$b.txt", owned.getFullFileName() );
	}

	@Test
	public void aPlainNameIsTheUsersOwn() throws Exception {
		Synapse.configure( new URL( "http://host.example:81/p" ), "Blue", "ann" );
		assertEquals( "dir/ann$a.txt", new SynapseFileName( "dir/a.txt" ).getDataFileName() );
	}
}
