package com.obmelor.synapse;

import com.obmelor.io.FileCache;
import com.obmelor.swing.SwingWorker;
import com.obmelor.synapse.fs.SynapseDirectory;
import com.obmelor.synapse.fs.SynapseFile;
import com.obmelor.synapse.fs.SynapseFileName;
import com.obmelor.synapse.userdata.UserDataRepository;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Root class for Synapse file access.
 * 
 */
public class Synapse {
	static URL remoteUrl;
	
	private Synapse() {}

	/**
	 * Configure the Synapse connection.
	 * This sets up the Synapse repository destinations.
	 * @param url the URL of the data repository
	 */
	public static void configure( URL url ) {
		remoteUrl = url;
		SynapseQuery.configure( url, SynapsePath.getUserName() );
	}
	
	/**
	 * Configure the Synapse connection.
	 * This sets up the Synapse paths and repository destinations.
	 * @param url the URL of the data repository
	 * @param sideName the name of the archive side
	 * @param userName the name of the connecting user
	 */
	public static void configure( URL url, String sideName, String userName ) {
		remoteUrl = url;
		SynapsePath.configure( sideName, userName );
		SynapseQuery.configure( url, userName );
		SynapseDirectory.configure( url );
	}
	
	/**
	 * Retrieves the cached page specified by the path.
	 * @param path the repository path
	 * @return the cached copy from the file cache
	 */
	public static File getCacheFile( String path ) {
		try {
			SynapseFileName synFileName = new SynapseFileName( "/synapsedata/" + path );
			String pathName = synFileName.isMeta() ? synFileName.getMetaFileName() : synFileName.getDataFileName();
			if ( !path.contains( "." ) )
			    pathName = synFileName.getPath() + synFileName.getFileName();
			return FileCache.get().localFilename( new URL( remoteUrl.toString() + pathName ) );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates an InputStream to read a file from the repository.
	 * @param path the path to the repository file
	 * @return an InputStream that can be used to read the file
	 * @throws IOException if any problems are encountered during read access
	 */
	public static InputStream readFile( String path ) throws IOException {
		return new SynapseInputStream( path );
	}

	class SynapseFileCacher extends		SwingWorker {
	    String path;
        UserDataRepository repository;
        
        public SynapseFileCacher( String synapsePath, UserDataRepository repos ) {
            path = synapsePath;
            repository = repos;
        }
        
        public Object construct() {
    	    try {
    	        SynapseFileName synFileName = new SynapseFileName( path );
    	        File dataFile = SynapseDirectory.getFile( synFileName );
    	        File metaFile = SynapseDirectory.getMetaFile( synFileName );
    	        repository.newFileAvailable( dataFile, metaFile );
    	    } catch ( Exception se ) {
    	        System.err.println( "{!} Failed to cache " + path );
    	        se.printStackTrace();
    	    }
    	    return "";
    	}
	}
	/**
	 * Caches the specified file, then notifies the repository when done
	 */
    private void doCacheFile( String path, UserDataRepository repository ) {
        SynapseFileCacher cacher = new SynapseFileCacher( path, repository );
        cacher.start();
	}
    
    /**
     * Caches the specified file, then notifies the repository when done
     */
    public static void cacheFile( String path, UserDataRepository repository ) {
        new Synapse().doCacheFile( path, repository );
    }

	/**
	 * Creates an OutputStream to write a new file to the repository.
	 * @param path the path to the new repository file
	 * @return an OutputStream that can be used to write the file
	 * @throws IOException if any problems are encountered during write access
	 */
	public static OutputStream writeFile( String path ) throws IOException {
		return new SynapseOutputStream( path, false );
	}

	public static OutputStream writeFile( String path, SynapseFile metaFile ) throws IOException {
		return new SynapseOutputStream( path, metaFile, false );
	}

	public static OutputStream writeFile( String path, String label ) throws IOException {
		return new SynapseOutputStream( path, label, false );
	}

	/**
	 * Creates an OutputStream to append to a file in the repository.
	 * @param path the path to the new repository file
	 * @return an OutputStream that can be used to append to the file
	 * @throws IOException if any problems are encountered during write access
	 */
	public static OutputStream appendFile( String path ) throws IOException {
		return new SynapseOutputStream( path, true );
	}

	public static OutputStream appendFile( String path, SynapseFile metaFile ) throws IOException {
		return new SynapseOutputStream( path, metaFile, true );
	}

	public static OutputStream appendFile( String path, String label ) throws IOException {
		return new SynapseOutputStream( path, label, true );
	}

	/**
	 * Performs a delete operation on the supplied repository file.
	 * @param path the file to delete
	 * @throws IOException if any problems are encountered during processing
	 */
	public static void deleteFile( String path ) throws IOException {
		URL removeURL = SynapseQuery.getRemoveURL( path );
		URLConnection synapseConnection = removeURL.openConnection();
		synapseConnection.setRequestProperty( "User-Agent", 
				System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent") );
		InputStream synapseResponse = synapseConnection.getInputStream();
		try {
			new SynapseResponseLine( synapseResponse );
		} catch ( SynapseException e ) {
			throw new IOException( e.getMessage() );
		} finally {
			synapseResponse.close();
		}
	}

	// This block contains methods to access files specifically in the player side.
	/**
	 * Creates an InputStream to read a file from the player side of the repository.
	 * @param relPath the path to the repository file, relative to the player side
	 * @return an InputStream that can be used to read the file
	 * @throws IOException if any problems are encountered during read access
	 */
	public static InputStream readPlayerFile( String relPath ) throws IOException {
		return new SynapseInputStream( SynapsePath.playerPath( relPath ) );
	}

	/**
	 * Creates an OutputStream to write a new file to the repository.
	 * @param relPath the path to the new repository file, relative to the player side
	 * @return an OutputStream that can be used to write the file
	 * @throws IOException if any problems are encountered during write access
	 */
	public static OutputStream writePlayerFile( String relPath ) throws IOException {
		return new SynapseOutputStream( SynapsePath.playerPath( relPath ), false );
	}

	/**
	 * Creates an OutputStream to append to a file in the repository.
	 * @param relPath the path to the new repository file, relative to the player side
	 * @return an OutputStream that can be used to append to the file
	 * @throws IOException if any problems are encountered during write access
	 */
	public static OutputStream appendPlayerFile( String relPath ) throws IOException {
		return new SynapseOutputStream( SynapsePath.playerPath( relPath ), true );
	}

	
	/**
	 * Read an object from a file on Player Side.
	 * Note: This object implements Serializable, or is written in XML and uses XStream methods
	 * @param relPath the path to the repository file, relative to the player side
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object readPlayerObject( String relPath ) throws IOException, ClassNotFoundException {
		Object obj = null;
		InputStream is = readPlayerFile( relPath );

        try {
            // Choose the format by file extension
            if (relPath.endsWith(".xml")) {
                // Use XStream to read the file                
                XStream xstream = new XStream(new DomDriver());                                   
                BufferedReader bris = new BufferedReader(new InputStreamReader(is));
                obj = xstream.fromXML( bris );
                bris.close();
            } else if (relPath.endsWith(".xml.gz")) {
                // Use XStream to read the file
                XStream xstream = new XStream(new DomDriver());                                 
                BufferedReader bris = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
                obj = xstream.fromXML( bris );
                bris.close();
            } else {
                ObjectInputStream ois = new ObjectInputStream(is);
                obj = ois.readObject();
                ois.close();
            }
        } finally {
            is.close();
        }
        
	    return obj;
	}
	
	/**
	 * Write an object to a file on Player Side.
	 * Note: This object implements Serializable, or is written in XML and uses XStream methods
	 * @param relPath the path to the repository file, relative to the player side
	 * @param obj the object to write
	 * @throws IOException
	 */
	public static void writePlayerObject( String relPath, Object obj ) throws IOException {
		OutputStream os = writePlayerFile( relPath );
        // Choose the format by file extension
        if (relPath.endsWith(".xml")) {
            // Use XStream to write the file                
            XStream xstream = new XStream(new DomDriver());                                   
            BufferedWriter bwos = new BufferedWriter(new OutputStreamWriter(os));
            xstream.toXML(obj, bwos);
            // Close the buffered writer
            bwos.flush();
            bwos.close();
        } else if (relPath.endsWith(".xml.gz")) {
            // Use XStream to write the file
            XStream xstream = new XStream(new DomDriver());                                 
            GZIPOutputStream gzout = new GZIPOutputStream(os, 64000);
            BufferedWriter bwos = new BufferedWriter(new OutputStreamWriter(gzout));
            xstream.toXML(obj, bwos);
            // Close the buffered writer (and the underlying streams it uses)
            // to ensure data is written to the files              
            bwos.flush();
            bwos.close();
        } else {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(obj);
    	    oos.flush();
    	    oos.close();
        }
	}	

}
