/*
 * Keeps an in-memory index of user data entries that mirrors a local cache directory and a remote
 * Synapse folder of the same name. initialize must run first: it records the folder, loads every
 * data/meta pair found in the cache, then synchronizes with the remote listing. Remote files that
 * are missing or newer are fetched through Synapse.cacheFile, which calls back newFileAvailable,
 * and local entries with no remote copy are deleted. Entries are keyed by file name and can also
 * be indexed into sorted lists by type and subtype, each with a version counter that
 * repopulateComboBox uses to refresh a combo box only after its list changed.
 */
package com.obmelor.synapse.userdata;

import com.obmelor.synapse.Synapse;
import com.obmelor.synapse.SynapseList;
import com.obmelor.synapse.SynapseListEntry;
import com.obmelor.synapse.SynapseOutputStream;
import com.obmelor.synapse.SynapsePath;
import com.obmelor.synapse.fs.SynapseFileName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

public class UserDataRepository
{
	/**
	 * When true, insertEntry and removeListItem keep one sorted list per entry type in entryLists;
	 * entries inserted while this is false are never added later, so set it before initialize.
	 */
	boolean indexByType = false;
	boolean indexBySubType = false;

	/**
	 * Used when no factory is given; ignores the file name and always builds a plain UserDataEntry
	 * or a DomUserDataObject.
	 */
	private static class DefaultUserDataFactory implements UserDataFactory
	{
		@Override
		public UserDataEntry createEntryInstance(String fileName)
		{
			return new UserDataEntry();
		}

		@Override
		public UserData createDataInstance(String fileName)
		{
			return new DomUserDataObject();
		}
	}

	UserDataFactory userDataFactory = new DefaultUserDataFactory();

	/**
	 * Main index from file name, without the user-name prefix, to its entry; contains, exists and
	 * getEntry all read it.
	 */
	HashMap<String,UserDataEntry> userDataEntries = new HashMap<String,UserDataEntry>();
	
	/**
	 * Type lists and subtype lists share this one map, so a type and a subtype with the same
	 * string share a list.
	 */
	HashMap<String,List<UserDataEntry>> entryLists = new HashMap<String,List<UserDataEntry>>();
	
	/**
	 * Change counter per list, bumped on each add or remove and compared by repopulateComboBox
	 * with the number stored in a combo box's name.
	 */
	HashMap<String,Integer> entryListVersions = new HashMap<String,Integer>();

	HashMap<String,Class<?>[]> userDataClasses = new HashMap<String,Class<?>[]>( 5 );

	/**
	 * Remote folder under the user's Synapse space, also used as the cache subdirectory; set by
	 * initialize.
	 */
	String synapseDir;

	public UserDataRepository()
	{
	}
	
	public UserDataRepository( UserDataFactory factory )
	{
		userDataFactory = factory;
	}

	/**
	 * The order matters: loadLocalEntries sets rootDir and fills userDataEntries, which
	 * synchronizeUserData needs to compare versions and delete stale files.
	 */
	public void initialize( String synapseDirectory ) throws IOException
	{
		synapseDir = synapseDirectory;
		loadLocalEntries();
		synchronizeUserData();
	}
	
	public void setIndexByType( boolean state )
	{
		indexByType = state;
	}
	
	public void setIndexBySubType( boolean state )
	{
		indexBySubType = state;
	}

	public UserDataEntry getEntry( String filename )
	{
		return userDataEntries.get( filename );
	}

	public Collection<UserDataEntry> getEntries()
	{
		return userDataEntries.values();
	}

	public void insertEntry( String filename, UserDataEntry entry )
	{
		// Checked before the put. An entry that replaces another takes its place in the lists;
		// the same entry inserted again leaves them unchanged.
		UserDataEntry oldEntry = userDataEntries.get( filename );
		boolean isNew = ( oldEntry != entry );
		if( isNew && oldEntry != null )
		{
			removeListItem( oldEntry );
		}
		userDataEntries.put( filename, entry );
		if( isNew )
		{
			if( indexByType )
			{
				String key = entry.getType();
				if( key != null )
				{
					List<UserDataEntry> entryList = getEntryList( key );
					entryList.add( entry );
					// Re-sorted after each add using the entries' natural ordering; the version
					// bump makes combo boxes bound to this key refresh.
					Collections.sort( entryList );
					incVersion( key );
				}
			}
			if( indexBySubType )
			{
				String key = entry.getSubType();
				if( key != null )
				{
					List<UserDataEntry> entryList = getEntryList( key );
					entryList.add( entry );
					Collections.sort( entryList );
					incVersion( key );
				}
			}
		}
	}

	/**
	 * The entry's type and subtype must be the same as when it was inserted, since they choose
	 * which lists it is removed from; versions are bumped even if the entry was not in the list.
	 */
	public void removeListItem( UserDataEntry entry )
	{
		if( indexByType )
		{
			String key = entry.getType();
			if( key != null )
			{
				List<UserDataEntry> entryList = getEntryList( key );
				entryList.remove( entry );
				Collections.sort( entryList );
				incVersion( key );
			}
		}
		if( indexBySubType )
		{
			String key = entry.getSubType();
			if( key != null )
			{
				List<UserDataEntry> entryList = getEntryList( key );
				entryList.remove( entry );
				Collections.sort( entryList );
				incVersion( key );
			}
		}
	}
	
	/**
	 * Does nothing for an unknown name.
	 */
	public void deleteEntry( String filename )
	{
		UserDataEntry entry = userDataEntries.get( filename );
		if( entry != null )
		{
			userDataEntries.remove( filename );
			removeListItem( entry );
		}
	}

	/**
	 * Creates and stores an empty list for an unseen key, so merely reading a key registers it.
	 */
	List<UserDataEntry> getEntryList( String key )
	{
		List<UserDataEntry> entryList = entryLists.get( key );
		if( entryList == null )
		{
			entryList = new LinkedList<UserDataEntry>();
			entryLists.put( key, entryList );
		}
		return entryList;
	}

	/**
	 * An unseen key starts at 1 and is stored, so a new combo box, whose name parses to 0, always
	 * differs and is filled on first use.
	 */
	int getVersion( String key )
	{
		int version = 1;
		Integer versionInt = entryListVersions.get( key );
		if( versionInt == null )
		{
			entryListVersions.put( key, 1 );
		}
		else
		{
			version = versionInt;
		}
		return version;
	}

	protected void setVersion( String key, int version )
	{
		entryListVersions.put( key, version );
	}

	protected void incVersion( String key )
	{
		Integer versionInt = entryListVersions.get( key );
		if( versionInt == null )
		{
			entryListVersions.put( key, 1 );
		}
		else
		{
			entryListVersions.put( key, versionInt+1 );
		}
	}

	public boolean contains( String filename )
	{
		return ( userDataEntries.get( filename ) != null );
	}

	UserDataEntry save( UserData userData ) throws IOException
	{
		String filename = userData.getFileName();
		// For folder "sets" and file "a.xml" this gives "sets/a.xml", used both for the cache
		// lookup and as the upload path.
		String synapsePath = synapseDir + "/" + filename;

		//Delete old meta and data files from local cache
		File cacheFile = Synapse.getCacheFile( synapsePath );
		// Old files are removed first so createNewFile and the streams below start from empty
		// files.
		if( cacheFile.exists() )
		{
			cacheFile.delete();
		}
		SynapseFileName synFileName = new SynapseFileName( synapsePath );
		File metaFile = Synapse.getCacheFile( synFileName.getMetaFileName() );
		if( metaFile.exists() )
		{
			metaFile.delete();
		}

		//Save synapse meta and data files to local cache
		metaFile.createNewFile();
		FileOutputStream outStream = new FileOutputStream( metaFile );
		userData.writeMeta( outStream );
		outStream.close();

		outStream = new FileOutputStream( cacheFile );
		userData.write( outStream );
		outStream.close();

		//Upload the data to Synapse user space
		SynapseOutputStream synOut = new SynapseOutputStream( synapsePath, userData.getLabel(), userData.getMime(), false );
		userData.write( synOut );
		synOut.close();

		//Register the entry in the repository
		UserDataEntry entry = userData.createEntry();
		// Replaces any earlier entry for the same name, taking its place in the type and subtype
		// lists.
		insertEntry( filename, entry );
		return entry;
	}

	/**
	 * Names still to be downloaded; newFileAvailable removes each one as it arrives and calls
	 * downloadComplete once the list is empty.
	 */
	LinkedList<String> filesToDownload;

	public void synchronizeUserData()
	{
		SynapseList remoteList = new SynapseList( "/" + synapseDir + "/*" );

		HashSet<String> remoteFiles = new HashSet<String>();

		filesToDownload = new LinkedList<String>();
		System.out.println( "Synchronizing " + synapseDir );

		//Determine remote files that are out of date or do not exist locally
		Iterator<SynapseListEntry> remoteEntryIt = remoteList.iterator();
		while( remoteEntryIt.hasNext() )
		{
			SynapseListEntry remoteEntry = remoteEntryIt.next();
			String fileName = remoteEntry.getFileName();
			remoteFiles.add( fileName );

			// A local entry is fetched again only when its version is lower than the remote one;
			// equal or higher versions are kept.
			UserDataEntry localEntry = userDataEntries.get( fileName );
			if( localEntry == null )
			{
				filesToDownload.add( fileName );
			}
			else if( localEntry.getVersion() < remoteEntry.getVersion() )
			{
				filesToDownload.add( fileName );
			}
		}

		//Remove local files that do not exist on remote
		boolean filesDeleted = false;
		LinkedList<String> deleteList = new LinkedList<String>();
		// Copies the keys first because deleteEntry removes from the map inside this loop, which
		// iterating keySet directly would not allow.
		deleteList.addAll( userDataEntries.keySet() );
		for( String fileName : deleteList )
		{
			if( !remoteFiles.contains( fileName ) )
			{
				System.out.println( "Deleting " + fileName );
				try
				{
					File dataFile = new File( rootDir, SynapsePath.getUserName() + "$" + fileName );
					dataFile.delete();

					File metaFile = new File( rootDir, "META." + SynapsePath.getUserName() + "$" + fileName );
					metaFile.delete();

					deleteEntry( fileName );
					filesDeleted = true;
				}
				catch( Exception e )
				{
					//Couldn't delete the file
					System.err.println( "Could not delete " + fileName );
				}
			}
		}

		//Nothing left to download, so signal completion right away if deletions changed the data
		if( filesDeleted )
		{
			if( filesToDownload.size() == 0 )
			{
				try
				{
					downloadComplete();
				}
				catch( Exception e )
				{
				}
			}
		}

		//Safely iterate over filesToDownload while it may be modified
		LinkedList<String> downloadList = new LinkedList<String>();
		downloadList.addAll( filesToDownload );
		for( String remoteFilename : downloadList )
		{
			// Each call passes this repository as the callback, so completion is reported through
			// newFileAvailable.
			Synapse.cacheFile( "/" + synapseDir + "/" + remoteFilename, this );
		}
	}

	/**
	 * Called by Synapse.cacheFile() from each download's own thread.
	 */
	public synchronized void newFileAvailable( File dataFile, File metaFile )
	{
		// Full cache path; SynapseFileName reduces it to the name used as the key in
		// userDataEntries.
		String fileName = dataFile.toString();
		SynapseFileName synFileName = new SynapseFileName( fileName );
		System.out.println( "Downloaded " + synFileName.getFileName() );
		try
		{
			UserDataEntry newEntry = readEntry( dataFile, metaFile );
			insertEntry( synFileName.getFileName(), newEntry );
		}
		catch( IOException ioe )
		{
			System.err.println( "Failed to load used data entry from disk. File=" + fileName );
		}
		// Removed even when parsing failed, so one bad file does not stop downloadComplete from
		// firing.
		filesToDownload.remove( synFileName.getFileName() );
		if( filesToDownload.size() == 0 )
		{
			downloadComplete();
		}
	}

	/**
	 * Called after all pending downloads have completed
	 */
	public void downloadComplete()
	{
	}

	/**
	 * Stops at the first name that cannot be read and throws; files processed before it stay
	 * processed.
	 */
	public void processBatch( Collection<String> fileNames, UserDataProcessor processor ) throws Exception
	{
		UserData userData = null;
		for( String fileName : fileNames )
		{
			userData = get( fileName );
			if( userData == null )
			{
				throw new Exception( "Invalid file in batch! " + fileName );
			}
			processor.process( userData );
		}
	}

	public UserData get( UserDataEntry entry )
	{
		return get( entry.getFileName() );
	}

	public boolean exists( String fileName )
	{
		return userDataEntries.containsKey( fileName );
	}

	/**
	 * Prefixes the user name to match the cache file naming; any read or parse failure returns
	 * null instead of throwing.
	 */
	public UserData get( String fileName )
	{
		UserData userData = null;
		try
		{
			userData = read( SynapsePath.getUserName() + "$" + fileName );
		}
		catch( Exception e )
		{
			userData = null;
		}
		return userData;
	}
	
	private UserData read( String fileName ) throws FileNotFoundException, Exception
	{
		String fName;
		if( fileName.contains( File.separator ) )
		{
			fName = fileName.substring( fileName.lastIndexOf( File.separatorChar )+1 );
		}
		else
		{
			fName = fileName;
		}
		System.out.println( "Splitting " + fName );
		// For "u$a.b.xml" the part before the first dot is "u$a", and the text after "$" gives the
		// name "a".
		String name = fName.split( "[.]" )[0];
		if( name.contains( "$" ) )
		{
			name = name.split( "[$]" )[1];
		}

		// Resolved against rootDir, so loadLocalEntries must already have run.
		File dataFile = new File( rootDir, fileName );

		InputStream fis = new FileInputStream( dataFile );

		UserData userData = userDataFactory.createDataInstance( fileName );
		userData.setName( name );
		try
		{
			userData.parse( fis );
		}
		finally
		{
			fis.close();
		}

		// A missing or unreadable meta file only costs the label, which falls back to "No Label".
		try
		{
		    SynapseFileName metaFileName = new SynapseFileName( fileName );
		    File metaFile = new File( rootDir, metaFileName.getMetaFileName() );
		    InputStream mfis = new FileInputStream( metaFile );
		    SynapseMetaFile metaFileData = new SynapseMetaFile();
		    metaFileData.readMetaFile( mfis );
		    userData.setLabel( metaFileData.getLabel() );
		}
		catch( Exception e )
		{
		    userData.setLabel( "No Label" );
		}

		return userData;
	}

	/**
	 * The combo box's name holds the list version last applied; a name that is not a number counts
	 * as 0. With the list at version 3 and the name "2" the box is rebuilt and renamed "3", and
	 * later calls with "3" do nothing.
	 */
	public void repopulateComboBox( JComboBox comboBox, String key )
	{
		int currentVersion = getVersion( key );
		int boxVersion = 0;
		String cName = comboBox.getName();
		try
		{
			boxVersion = Integer.parseInt( cName );
		}
		catch( Exception e )
		{
			boxVersion = 0;
		}

		if( boxVersion != currentVersion )
		{
			List<UserDataEntry> entryList = getEntryList( key );
			int cbPosition = 1;
			// Index 0 is kept as an empty placeholder, so entries start at index 1.
			if( !"".equals( comboBox.getItemAt( 0 ) ) )
			{
				comboBox.insertItemAt( "", 0 );
			}
			// Merges in place: matching items stay, a mismatch inserts the entry before the
			// existing item, and missing tail items are appended. Box ["", a, c] with list [a, b,
			// c] becomes ["", a, b, c]; box ["", x] with list [a] becomes ["", a, x] and x is then
			// removed below.
			for( UserDataEntry entry : entryList )
			{
				String item = (String)comboBox.getItemAt( cbPosition );
				String entryLabel = entry.getSubName();
				if( item == null )
				{
					comboBox.addItem( entryLabel );
				}
				else if( !item.equals( entryLabel ) )
				{
					comboBox.insertItemAt( entryLabel, cbPosition );
				}
				cbPosition++;
			}
			while( cbPosition < comboBox.getItemCount() )
			{
				//Remove extra items
				comboBox.removeItemAt( cbPosition );
			}
			comboBox.setName( "" + currentVersion );
		}
	}

	/**
	 * Cache directory for synapseDir; set by loadLocalEntries, and read and synchronizeUserData
	 * resolve file names against it.
	 */
	File rootDir;

	private void loadLocalEntries()
	{
		rootDir = Synapse.getCacheFile( synapseDir );
		if( !rootDir.exists() )
		{
			// mkdir creates only the last level, so the parent cache directory must already exist.
			rootDir.mkdir();
		}
		String[] fileList = rootDir.list();
		if( fileList != null )
		{
			for( int fileIndex=0; fileIndex<fileList.length; fileIndex++ )
			{
				String fileName = fileList[fileIndex];
				SynapseFileName synFileName = new SynapseFileName( rootDir.toString() + "/" + fileName );
				// Meta files are skipped here and reached through their data file; pairs missing
				// either file are skipped silently, and a failure on one file is logged while
				// loading continues.
				if( !synFileName.isMeta() )
				{
					try
					{
						File dataFile = new File( synFileName.getDataFileName() );
						File metaFile = new File( synFileName.getMetaFileName() );
						if( dataFile.exists() && metaFile.exists() )
						{
							UserDataEntry newEntry = readEntry( dataFile, metaFile );
							insertEntry( synFileName.getFileName(), newEntry );
						}
					}
					catch( Exception ioe )
					{
						System.err.println( "Failed to load " + fileName );
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Creates the entry through the factory using the file name, then lets it parse both the meta
	 * and data files.
	 */
	private UserDataEntry readEntry( File dataFile, File metaFile ) throws IOException
	{
		SynapseFileName synFileName = new SynapseFileName( dataFile.toString() );
		InputStream fis = new FileInputStream( metaFile );
		UserDataEntry newEntry = userDataFactory.createEntryInstance( synFileName.getFileName() );
		try
		{
			newEntry.parse( metaFile, dataFile );
		}
		finally
		{
			fis.close();
		}
		return newEntry;
	}
}
