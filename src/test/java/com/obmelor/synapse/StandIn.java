package com.obmelor.synapse;

import static org.junit.Assert.fail;

import com.obmelor.io.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import synapse.SynapseServer;

/**
 * Starts the Synapse server stand-in on a free port, with an empty store and an empty local cache,
 * and configures Synapse for the user ann of side Blue against it.
 */
public class StandIn extends ExternalResource {
	public TemporaryFolder store = new TemporaryFolder();
	public SynapseServer server;
	public URL url;

	@Override
	protected void before() throws Throwable {
		store.create();
		server = new SynapseServer( 0, store.getRoot() );
		url = new URL( "http://localhost:" + server.getPort() + "/test" );
		deleteTree( FileCache.get().localFilename( url ).getParentFile() );
		Synapse.configure( url, "Blue", "ann" );
	}

	@Override
	protected void after() {
		server.stop();
		store.delete();
	}

	private static void deleteTree( File file ) {
		File[] children = file.listFiles();
		if ( children != null ) {
			for ( File child : children ) deleteTree( child );
		}
		file.delete();
	}

	/** A file in the stand-in's store, or null where there is none. */
	public String stored( String path ) {
		try {
			return new String( Files.readAllBytes( new File( store.getRoot(), path ).toPath() ) );
		} catch ( IOException e ) {
			return null;
		}
	}

	public static void write( OutputStream os, String text ) throws IOException {
		os.write( text.getBytes() );
		os.close();
	}

	/** Polls the condition for at most 15 seconds. */
	public static void await( BooleanSupplier condition ) throws InterruptedException {
		for ( int tries = 0; !condition.getAsBoolean(); tries++ ) {
			if ( tries == 300 ) fail( "timed out" );
			Thread.sleep( 50 );
		}
	}
}
