package com.obmelor.synapse.fs;

import com.obmelor.io.FileCache;
import com.obmelor.swing.ExceptionDisplayFrame;
import com.obmelor.synapse.Synapse;
import com.obmelor.synapse.SynapseException;
import com.obmelor.synapse.SynapsePath;
import com.obmelor.synapse.SynapseQuery;
import com.obmelor.synapse.SynapseResponseLine;
import com.obmelor.util.xml.SaxHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SynapseDirectory represents a directory of files on the Synapse data server. It has a pathname, like any directory,
 * but the pathname does not refer to a directory on the local file system; it is rather an "identifier" for
 * a certain data space. The directory keeps a local listing of file metadata, refreshes it periodically
 * and notifies registered listeners when files are created, changed or deleted.
 */
public class SynapseDirectory
{
	/**
	 * Shared by every directory: remote data URLs are built as rootUrl + "/" + file name. It stays
	 * null until configure() succeeds.
	 */
	private static String rootUrl = null;
	private String path;
	private String fileFilter = "*";
	private String owner;
	private int lastIndex = 0;
	/**
	 * One put queue for all directories. Files are added at the head and taken from the tail, so
	 * puts run in the order they were queued.
	 */
	private static LinkedList<SynapseFile> putQueue = new LinkedList<SynapseFile>();
	private static SynapsePutThread putThread = new SynapsePutThread();
	private SynapseManifestParser manifestParser = null;
	private boolean synchOwnedFiles = false;
	private Map<String,SynapseFile> metaDataMap = Collections.synchronizedMap( new HashMap<String,SynapseFile>() );
	private List<SynapseFileListener> fileListeners = Collections.synchronizedList( new ArrayList<SynapseFileListener>() );
	private Timer refreshTimer = new Timer("SynapseDir: init");
	private long refreshDelay = 0;

	/**
	 * A single put thread is started when the class loads and serves every SynapseDirectory.
	 */
	static
	{
		putThread.start();
	}

	/**
	 * Creates a directory owned by the current Synapse user.
	 */
	public SynapseDirectory()
	{
		owner = SynapsePath.getUserName();
	}

	/**
	 * Configure the URL information of the root directory. This directory must allow file puts and receive file
	 * gets.
	 * @param url
	 */
	public static void configure(URL url)
	{
		try
		{
			// Appends "/synapsedata" to the given URL. On a malformed result the previous rootUrl
			// is kept and only a stack trace is printed.
			rootUrl = new URL(url.toString() + "/synapsedata").toString();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}

	/** 
	 * Creates a SynapsFile this directory may own (ie, this directory owner will be the owner for the file.
	 * If a file named fileName already exists the existing file is returned
	 * @param fileName
	 * @return
	 */
	public SynapseFile createFile( String fileName )
	{
		// Looks the name up as owned by this directory's owner. A known file is returned as is,
		// with no new object.
		SynapseFile file = getSynapseFile(fileName);
		if( file != null )
		{
			return file;
		}
		file = new SynapseFile();
		file.setParent( this );
		file.setFileName( createFileName( fileName, owner ));
		return file;
	}

	/** 
	 * Creates a SynapseFile that is owned by the specified owner
	 * @param fileName
	 * @return
	 */
	public SynapseFile createFile( String fileName, String owner )
	{
		// Always builds a new object, whether or not the name is already known, and does not add
		// it to the local listing.
		SynapseFile file = new SynapseFile();
		file.setParent( this );
		file.setFileName( createFileName( fileName, owner ));
		return file;
	}

	/**
	 * Copies the "synapseFile" to a new file in this directory which will be owned by this directory's owner
	 * (or by the file's owner if this directory's owner is "NONE").
	 * @param synapseFile file to be copied
	 * @return the new copied SynapseFile
	 */
	public SynapseFile copyFile( SynapseFile synapseFile )
	{
		String fileowner = (owner.equals("NONE")? synapseFile.getOwner() : owner);
		return copyFile( synapseFile, synapseFile.getFileName().getFileName(), fileowner );
	}

	/**
	 * Copies the "synapseFile" to a new file in this directory which will be owned by this directory's owner
	 * (or by the file's owner if this directory's owner is "NONE"), but named as specified.
	 * @param synapseFile file to be copied
	 * @param newName new file name for the synapseFile
	 * @return the new copied SynapseFile
	 */
	public SynapseFile copyFile( SynapseFile synapseFile, String newName )
	{
		String fileowner = (owner.equals("NONE")? synapseFile.getOwner() : owner);
		return copyFile( synapseFile, newName, fileowner );
	}

	/**
	 * Copies the "synapseFile" to a new file in this directory which will be owned by the specified owner,
	 * but named as specified.
	 * @param synapseFile file to be copied
	 * @param newName new file name for the synapseFile
	 * @param owner the new owner of the file
	 * @return the new copied SynapseFile
	 */
	public SynapseFile copyFile( SynapseFile synapseFile, String newName, String owner )
	{
		// Copies metadata only: label, mime and permissions. No content is copied, and the new
		// file is not entered in the listing until it is queued.
		SynapseFile file = new SynapseFile();
		file.setParent( this );
		file.setFileName( createFileName( newName, owner ));
		file.setLabel( synapseFile.getLabel() );
		file.setMime( synapseFile.getMime() );
		file.setSidePermissions( synapseFile.getSidePermissions() );
		file.setPlayerPermissions( synapseFile.getPlayerPermissions() );
		return file;
	}

	/**
	 * Requires a '.' in the disk file name, and a base at least as long as the index digits;
	 * otherwise substring throws. Trailing characters of the base are overwritten by the index,
	 * e.g. with "report.xml" taken the next tries are "repor0.xml", "repor1.xml", and at index 10
	 * "repo10.xml". Returns -1 if the original name was free, else the index used.
	 */
	public int makeUniqueName( SynapseFile newFile )
	{
		int uniqueIndex = 0;
		// if the desired name does not exist, the name stays the same
		String originalFileName = newFile.getFileName().getDiskFileName();
		int center = originalFileName.indexOf('.');
		String noExtension = originalFileName.substring(0, center);
		String extension = originalFileName.substring(center);
		String currentFileName = originalFileName;
		String currentName = noExtension;
		while( metaDataMap.containsKey( currentFileName ))
		{
			// replace the end of the name with the current index
			String unique = ""+(uniqueIndex);
			currentName = noExtension.substring(0, noExtension.length()-unique.length()) + unique;
			currentFileName = currentName + extension;
			uniqueIndex++;
		}
		SynapseFileName uniqueFileName = new SynapseFileName( currentFileName );
		uniqueFileName.setPath( path );
		newFile.setFileName( uniqueFileName );
		return uniqueIndex - 1;
	}

	/** 
	 * Creates a fileName object which represents the fileName provided as it would be if owned by
	 * the current user.
	 * @param fileName
	 * @return
	 */
	public SynapseFileName createFileName( String fileName )
	{
		SynapseFileName synapseFileName = new SynapseFileName( owner, fileName );
		synapseFileName.setPath( path );
		return synapseFileName;
	}

	/** 
	 * Creates a fileName object which represents the fileName provided as it would be if owned by
	 * the user specified.
	 * @param fileName
	 * @return
	 */
	public SynapseFileName createFileName( String fileName, String owner )
	{
		SynapseFileName synapseFileName = new SynapseFileName( owner, fileName );
		synapseFileName.setPath( path );
		return synapseFileName;
	}

	/** 
	 * If the file represented by the parameter exists locally, it is returned. Otherwise null is returned.
	 * @param fileName the file name to look up.
	 */
	public SynapseFile getSynapseFile( SynapseFileName fileName )
	{
		return metaDataMap.get(fileName.getDiskFileName());
	}

	/** 
	 * If the file represented by the parameter exists locally, it is returned. Otherwise null is returned.
	 * @param fileName the file name to look up.
	 */
	public SynapseFile getSynapseFile( String fileName )
	{
		SynapseFileName file = createFileName( fileName );
		return metaDataMap.get( file.getDiskFileName() );
	}

	/**
     * Returns the remote URL associated with a file name.
     * @param synapseFileName The filename that you want to know about
     */
	public static URL getRemoteURL(SynapseFileName synapseFileName)
	{
		URL remoteURL = null;
		try
		{
			// Returns null, after printing the stack trace, if the URL cannot be built.
			remoteURL = new URL(rootUrl + "/" + synapseFileName.getDataFileName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return remoteURL;
	}

	/** 
	 * Opens a stream that writes the given file to Synapse under this directory's path.
	 * @return
	 */
	public OutputStream openOutputStream( SynapseFile synapseFile ) throws IOException
	{
		return Synapse.writeFile( path + "/" + synapseFile.getFileName().getFileName(), synapseFile );
	}
	
	public void queueSynapsePut( SynapseFile synapseFile )
	{
		// The listing is updated and listeners are told before the upload runs, so they see the
		// new state even while the put is still pending.
		String key = synapseFile.getFileName().getDiskFileName();
		boolean containedFile = metaDataMap.containsKey( key );
		metaDataMap.put(key, synapseFile );
		if( !containedFile )
		{
			fireCreate( synapseFile );
		}
		else
		{
			fireUpdate( synapseFile );
		}
		// A file reporting isQueued() is not added again, so one file is not put twice from the
		// queue.
		if( !synapseFile.isQueued())
		{
			synchronized( putQueue )
			{
				putQueue.addFirst( synapseFile );
			}
		}
	}

	public static File getFile( SynapseFileName synFileName )
	throws FileNotFoundException
	{
		try
		{
			// Returns null if the URL is malformed; a missing remote file surfaces as
			// FileNotFoundException.
			return FileCache.get().retrieveRemoteFile( new URL( rootUrl + "/" + synFileName.getDataFileName() ));
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static File getMetaFile( SynapseFileName synFileName )
	throws FileNotFoundException
	{
		try
		{
			return FileCache.get().retrieveRemoteFile( new URL( rootUrl + "/" + synFileName.getMetaFileName() ));
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public void setSynchronize( boolean synch )
	{
		synchOwnedFiles  = synch;
	}

	public void setPath( String path )
	{
		this.path = path;
		// The refresh timer thread is named after the path.
		refreshTimer.cancel();
		refreshTimer = new Timer("SynapseDir: " + path);
	}

	public void setOwner( String owner )
	{
		this.owner = owner;
	}

	public void addListener( SynapseFileListener listener )
	{
		// post the files already known to the new listener
        synchronized (metaDataMap)
        {
        	// The new listener is registered under the map lock that the replay holds, so a
        	// parse cannot run between registering and replaying.
        	fileListeners.add( listener );
        	Collection<SynapseFile> metaFiles = metaDataMap.values();
        	for( SynapseFile synapseFile : metaFiles )
        	{
        		if( listener.getDiscriminator() != null )
        		{
        			if( listener.getDiscriminator().accept( synapseFile ))
        			{
        				listener.fileCreated( synapseFile );
        			}
        		}
        		else
        		{
        			listener.fileCreated( synapseFile );
        		}
        	}
        }
	}

	public void removeListener( SynapseFileListener listener )
	{
		fileListeners.remove( listener );
	}

	public void activate( int seconds )
	{
		// Computed in int milliseconds, so the value is correct only up to 2,147,483 seconds. For
		// example, 30 gives 30000 ms.
		refreshDelay = seconds * 1000;
		// a cancelled timer cannot schedule again, and cancel() may have left this one cancelled
		refreshTimer.cancel();
		refreshTimer = new Timer("SynapseDir: " + path);
		// The first refresh runs at once; each later one is rescheduled by _refresh() with the
		// delay it returns.
		refreshTimer.schedule(getRefreshTask(), 0);
	}

	public void cancel()
	{
		refreshTimer.cancel();
	}

	/**
	 * Refresh the list of files that belong to this SynapseDirectory (same path) that may be accessed
	 * by a client, i.e., owned by that client and all others per their permissions.
	 * @return delay desired until next refresh
	 */
	public long refresh()
	{
		long nextDelay = refreshDelay;
		try
		{
			// lastIndex asks the server only for changes after the last seen listing version; it
			// is advanced when the </list> tag ends a parse.
			URL listURL = SynapseQuery.getListURL( path + "/" + fileFilter, lastIndex );
			URLConnection synapseConnection = listURL.openConnection();
			synapseConnection.setRequestProperty("User-Agent", 
					System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent"));
			InputStream synapseResponse = synapseConnection.getInputStream();
			try
			{
				// Reads the response status line so the SAX parser starts at the XML body.
				new SynapseResponseLine(synapseResponse);
				SaxHelper saxHelper = new SaxHelper( new ListReader(this) );
				// Parsing holds the map lock, so ls() and addListener never see a half-applied
				// listing. Listener callbacks fired during the parse also run under this lock.
				synchronized( metaDataMap )
				{
					saxHelper.parse( synapseResponse );
				}
			}
			finally
			{
				synapseResponse.close();
			}
		}
		catch (IOException e)
		{
			System.err.println( "Synapse: Failed to get listing for " + path + "." );
			// After a failure only the next wait doubles, e.g. 30000 becomes 60000. The following
			// success returns to refreshDelay. With a delay of 0, failures also retry at 0.
			nextDelay = refreshDelay * 2;
		}
		catch (SAXException e)
		{
			System.err.println( "Synapse: Failed to parse listing for " + path + "." );
			System.err.println( e.getMessage() );
			nextDelay = refreshDelay * 2;
		}
		catch (SynapseException e)
		{
			e.printStackTrace();
			nextDelay = refreshDelay * 2;
		}
		return nextDelay;
	}

	void _refresh()
	{
		long delay = refresh();
		refreshTimer.schedule(getRefreshTask(), delay);
	}


	/**
	 * Return list of files known to be in this directory. These are the files currently known by the SynapseDirectory's
	 * metadata. For some updated version, one needs to refresh() the list first.
	 * @return
	 */
	public List<SynapseFile> ls()
	{
		// Returns a snapshot, so callers may sort or change it without touching the shared map.
		LinkedList<SynapseFile> listing = new LinkedList<SynapseFile>();
		// copy the file listing out. This may not be needed.
		synchronized( metaDataMap )
        {
        	Collection<SynapseFile> metaFiles = metaDataMap.values();
        	for( SynapseFile metaFile : metaFiles )
        	{
        		listing.add( metaFile );
        	}
        }
		return listing;
	}

	/**
	 * Return list of files known to be in this directory. These are the files currently known by the SynapseDirectory's
	 * metadata. For some updated version, one needs to refresh() the list first.
	 * @return the listing of all files in this directory (ie, path) that are accepted by the discriminator.
	 */
	public List<SynapseFile> ls( SynapseFileDiscriminator disc )
	{
		LinkedList<SynapseFile> listing = new LinkedList<SynapseFile>();
		// copy the file listing out. This may not be needed.
		synchronized( metaDataMap )
        {
        	// A copy, since rm() below removes from the map.
        	Collection<SynapseFile> metaFiles = new ArrayList<SynapseFile>( metaDataMap.values() );
        	for( SynapseFile metaFile : metaFiles )
        	{
        		try
        		{
        			if( disc.accept( metaFile ))
        			{
        				listing.add( metaFile );
        			}
        		}
        		catch( Exception e )
        		{
        			ExceptionDisplayFrame.showMessageDialog("Error processing metdata file: " + metaFile, e );
        			// A discriminator that throws on a file causes that file to be removed from
        			// the server. Failures of that removal are ignored.
        			try { rm( metaFile ); } catch( IOException ioe ){}
        		}
        	}
        }
		return listing;
	}

	/** 
	 * Tests local data to see if a file is present in the SynapseDirectory. This is a determination 
	 * based solely on file name, and not perspective. 
	 * @param fileName the name of a file potentially in this directory.
	 * @return
	 */
	public boolean fileExists( String fileName )
	{
		return metaDataMap.containsKey( createFileName(fileName).getDiskFileName() );
	}

	/**
	 * Causes the file designated by the SynapseFile to be put on the server with new permissions.
	 * @param fileInfo the file and the permissions to set.
	 * @throws IOException
	 */
	public void chmod( SynapseFile fileInfo )
	throws IOException
	{
		URL chmodUrl = SynapseQuery.getChmodURL( path, fileInfo );
		URLConnection synapseConnection = chmodUrl.openConnection();
		synapseConnection.setRequestProperty("User-Agent", 
				System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent"));
		InputStream synapseResponse = synapseConnection.getInputStream();

		// An error in the server response is thrown to the caller.
		try
		{
			new SynapseResponseLine(synapseResponse);
		}
		catch (SynapseException e)
		{
			throw new IOException( e.getMessage() );
		}
		finally
		{
			synapseResponse.close();
		}
	}

	public void cp( SynapseFile fromFile, SynapseFile toFile )
	throws IOException
	{
		byte[] buffer = new byte[1024];
		InputStream is = new BufferedInputStream( fromFile.getInputStream(), 2048 );
		OutputStream os = new BufferedOutputStream( toFile.getOutputStream() );
		int bytesRead = 0;
		while(( bytesRead = is.read( buffer )) != -1 ) os.write( buffer, 0, bytesRead );
		os.close();
		is.close();
	}

	/**
	 * Causes the file designated by the SynapseFile to be deleted from the server.
	 * @param fileInfo the file to delete.
	 * @throws IOException
	 */
	public void rm( SynapseFile fileInfo )
	throws IOException
	{
		URL removeUrl = SynapseQuery.getRemoveURL( fileInfo.getFileName().getQueryFileName() );
		URLConnection synapseConnection = removeUrl.openConnection();
		synapseConnection.setRequestProperty("User-Agent", 
				System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent"));
		InputStream synapseResponse = synapseConnection.getInputStream();

		// The local entry and cached file are dropped only if the response line is read without an
		// exception; an error is thrown to the caller.
		try
		{
			new SynapseResponseLine(synapseResponse);
			removeFile(fileInfo);
		}
		catch (SynapseException e)
		{
			throw new IOException( e.getMessage() );
		}
		finally
		{
			synapseResponse.close();
		}
	}

	private void removeFile( SynapseFile fileInfo )
	{
		metaDataMap.remove( fileInfo.getFileName().getDiskFileName());
		File localFile = fileInfo.getLocalFile();
        if( localFile.exists() )
        {
            localFile.delete();
        }
		fireDelete( fileInfo );
	}


	/**
	 * SAX handler for a listing. Fields such as label, fileOwner and lastMod persist between
	 * entries; a "dir" entry keeps the values of the previous file entry.
	 */
	private class ListReader extends DefaultHandler
	{
		SynapseDirectory directory = null;
		SynapseFile currentMeta;
		/**
		 * The current section ("updated" or "deleted") applies to all following entries until the
		 * next section tag.
		 */
		private String mode = "updated";
		private int listIndex;
		private boolean isDir;
		private String name, label, fileOwner;
		private long lastMod;
		private StringBuffer charData = new StringBuffer();
		String lastTag = null;
		boolean readingManifest = false;
		boolean savingText = false;

		ListReader( SynapseDirectory dir )
		{
			directory = dir;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
		{
			if( qName.equalsIgnoreCase( "list" ))
			{
				// The next request asks for changes after this version, e.g. version 41 makes
				// lastIndex 42 once the whole list is read.
				listIndex = Integer.parseInt( attributes.getValue( "version" )) + 1;
			}
			else if( qName.equalsIgnoreCase( "entry" ))
			{
				isDir = false;
				if( attributes.getValue( "dir" ) != null )
				{
					isDir = true;
				}
				name = attributes.getValue( "name" );
				if( !isDir ) 
				{
					label = attributes.getValue( "label" );
					fileOwner = attributes.getValue( "owner" );
					// "modified" is in seconds and is compared below with the local file time in
					// milliseconds, hence the * 1000. Zero means no local sync is attempted.
					lastMod = Integer.parseInt( attributes.getValue( "modified" ));
				}
				if( label == null ) label = name;
				currentMeta = directory.createFile( name, fileOwner );
				currentMeta.setLabel( label );
				currentMeta.setLastModified( lastMod );
				// TODO: this sort of stuff probably belongs in a factory or at the very least an extension of SynapseFile)
				String sidePermissions = attributes.getValue( "sides" );
				if( sidePermissions != null ) currentMeta.setSidePermissions( Arrays.asList( sidePermissions.split(",")));
				String playerPermissions = attributes.getValue( "players" );
				if( playerPermissions != null ) currentMeta.setPlayerPermissions( Arrays.asList( playerPermissions.split(",")));
				if( lastMod == 0 ) return;
				if( synchOwnedFiles == false ) return;
				// Only files owned by this directory's owner, compared case-insensitively, are
				// fetched into the local cache, and only when synchronizing is enabled. A file is
				// fetched when it is missing or its local time differs.
				if( fileOwner.equalsIgnoreCase(owner) )
				{
					try
					{
						File localFile = FileCache.get().localFilename( new URL(rootUrl + "/" + path + "/" + currentMeta.getFileName().getDiskFileName()));
						if(( !localFile.exists()) || ( localFile.lastModified() != (lastMod*1000)))
						{
							FileCache.get().retrieveRemoteFile( new URL(rootUrl + "/" + path + "/" + currentMeta.getFileName().getDiskFileName()));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else if( qName.equalsIgnoreCase( "manifest" ))
			{
				readingManifest = true;
				savingText = true;
				charData.setLength( 0 );
				if( manifestParser != null ) manifestParser.manifestTagEvent( qName, attributes );
			}
			else if( qName.equalsIgnoreCase( "updated" ) || qName.equalsIgnoreCase( "deleted" ))
			{
				mode = qName;
			}
			else if( readingManifest )
			{
				if( manifestParser != null ) manifestParser.manifestTagEvent( qName, attributes );
				charData.setLength( 0 );
			}
			if( savingText ) charData.setLength( 0 );
			lastTag = qName;
		}

		public void endElement(String uri, String localname, String qName) 
		throws SAXException
		{
			// Text goes to the manifest parser only for an element closed right after it was
			// opened, i.e. leaf elements inside the manifest.
			if( readingManifest && ( qName.equalsIgnoreCase( lastTag )))
			{
				if( manifestParser != null ) manifestParser.manifestTextEvent(qName, charData.toString() );
				charData.setLength( 0 );
			}
			if( qName.equalsIgnoreCase("manifest")) readingManifest = false;
			if( qName.equalsIgnoreCase("list")) lastIndex = listIndex;
			if( qName.equalsIgnoreCase("entry"))
			{
				if( mode.equalsIgnoreCase( "updated" ))
				{
					if( metaDataMap.containsKey(currentMeta.getFileName().getDiskFileName()))
					{
						SynapseFile  existingMeta = metaDataMap.get( currentMeta.getFileName().getDiskFileName() );
						// The replacement metadata keeps the attribute hash of the object it
						// replaces, so attributes loaded earlier survive a refresh.
						currentMeta.attributeHash = existingMeta.attributeHash;
						metaDataMap.put( currentMeta.getFileName().getDiskFileName(), currentMeta );
						fireUpdate( currentMeta );
					}
					else
					{
						String key = currentMeta.getFileName().getDiskFileName();
						boolean containedFile = metaDataMap.containsKey( key );
						if( containedFile ) currentMeta.correctLocalModDate();
						metaDataMap.put(key, currentMeta );
						if( !containedFile ) 
						{
							fireCreate( currentMeta );
						}
					}
				}
				else
				{
					// Deletes for unknown files are ignored, so listeners never get a delete
					// without a prior create.
					if( metaDataMap.containsKey(currentMeta.getFileName().getDiskFileName()))
					{
						metaDataMap.remove( currentMeta.getFileName().getDiskFileName() );
						fireDelete( currentMeta );
					}
				}
			}
		}

		public void characters(char[] values, int offset, int len)
		throws SAXException
		{
			if( savingText )
			{
				charData.append( values, offset, len );
			}
		}
	}


	/**
	 * A simple put queue.
	 */
	private static class SynapsePutThread extends Thread
	{
		/**
		 * Wait before each queue check; after a failed put the thread waits 20 seconds instead.
		 */
		private static final long QUEUE_DELAY = 500; // half second.
		private static final long BACKOFF_DELAY = 20000; // 20 seconds.
		private boolean backoff = false;

		public SynapsePutThread()
		{
			setName("Synapse Put Queue");
		}

		public void run()
		{
			SynapseFile synapseFile = null;
			while( true )
			{
				try
				{
					if( backoff )
					{
						sleep( BACKOFF_DELAY );
					}
					else
					{
						sleep( QUEUE_DELAY );
					}
				}
				catch (InterruptedException ie)
				{
					// An interrupt does not stop the thread; the loop goes on.
					ie.printStackTrace();
				}
				synapseFile = null;
				synchronized( putQueue )
				{
					if( putQueue.size() > 0 )
					{
						// The file is only peeked here and removed after a successful push. A
						// failing file stays at the tail and is retried after the backoff, holding
						// back all files behind it.
						synapseFile = putQueue.getLast();
					}
				}
				if( synapseFile != null )
				{
					try
					{
						synapseFile.pushToSynapse();
						synchronized( putQueue )
						{
							putQueue.removeLast();
						}
						backoff = false;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						backoff = true; 
					}
				}
			}
		}
	}

	/**
	 * A listener with a null discriminator receives every event; otherwise only accepted files are
	 * passed on.
	 */
	private void fireCreate( SynapseFile synapseFile )
	{
		synchronized( fileListeners )
		{
			for( SynapseFileListener listener : fileListeners )
			{
				if( listener.getDiscriminator() != null )
				{
					if( listener.getDiscriminator().accept( synapseFile ))
					{
						listener.fileCreated( synapseFile );
					}
				}
				else
				{
					listener.fileCreated( synapseFile );
				}
			}
		}
	}

	private void fireUpdate( SynapseFile synapseFile )
	{
		synchronized( fileListeners )
		{
			for( SynapseFileListener listener : fileListeners )
			{
				if( listener.getDiscriminator() != null )
				{
					if( listener.getDiscriminator().accept( synapseFile ))
					{
						listener.fileChanged( synapseFile );
					}
				}
				else
				{
					listener.fileChanged( synapseFile );
				}
			}
		}
	}

	private void fireDelete( SynapseFile synapseFile )
	{
		synchronized( fileListeners )
		{
			for( SynapseFileListener listener : fileListeners )
			{
				if( listener.getDiscriminator() != null )
				{
					if( listener.getDiscriminator().accept( synapseFile ))
					{
						listener.fileDeleted( synapseFile );
					}
				}
				else
				{
					listener.fileDeleted( synapseFile );
				}
			}
		}
	}

	private TimerTask getRefreshTask()
	{
		return new TimerTask()
		{
			public void run()
			{
				_refresh();
			}
		};
	}

	public void setManifestParser(Class<?> parserClass)
	{
		try {
			// The class needs an accessible no-arg constructor. On failure the previous parser,
			// possibly null, is kept.
			this.manifestParser = (SynapseManifestParser) parserClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
