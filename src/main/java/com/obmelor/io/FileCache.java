package com.obmelor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Local copies of remote files. A URL is mirrored under one cache folder by its host and port,
 * then its path.
 */
public class FileCache {
	private static FileCache fileCache = new FileCache();
	private File cacheRoot = new File( System.getProperty( "java.io.tmpdir" ), "synapse-cache" );

	private FileCache() {
	}

	/**
	 * @return the one cache
	 */
	public static FileCache get() {
		return fileCache;
	}

	/**
	 * Names the local file that mirrors the URL, and creates its parent folders.
	 * @param url the remote file
	 * @return the local file
	 */
	public File localFilename( URL url ) {
		String path = url.getPath().replaceAll( "/+", "/" );
		File localFile = new File( new File( cacheRoot, url.getHost() + "_" + url.getPort() ), path );
		localFile.getParentFile().mkdirs();
		return localFile;
	}

	/**
	 * Downloads the URL into its local file. The local file takes the remote file's time.
	 * @param url the remote file
	 * @return the local file
	 * @throws FileNotFoundException if the remote file cannot be had
	 */
	public File retrieveRemoteFile( URL url ) throws FileNotFoundException {
		File localFile = localFilename( url );
		try {
			URLConnection connection = url.openConnection();
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream( localFile );
			is.transferTo( os );
			os.close();
			is.close();
			if ( connection.getLastModified() > 0 ) {
				localFile.setLastModified( connection.getLastModified() );
			}
		} catch ( FileNotFoundException e ) {
			throw e;
		} catch ( IOException e ) {
			throw new FileNotFoundException( url + ": " + e.getMessage() );
		}
		return localFile;
	}

	/**
	 * @param url the remote file
	 * @return the remote content, read through its local copy
	 * @throws IOException if the remote file cannot be had
	 */
	public InputStream getInputStream( URL url ) throws IOException {
		return new FileInputStream( retrieveRemoteFile( url ) );
	}
}
