package com.obmelor.synapse.fs;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;

public class SynapseDirectoryUtility implements SynapseFileListener {

	private SynapseDirectory synapseDirectory = null;
	private SynapseFileKeymaster keymaster = null;
	
	protected SynapseDirectoryUtility(){};
	
	/**
	 * Registering replays the directory's known files as fileCreated calls, which bump key
	 * versions.
	 */
	public SynapseDirectoryUtility( SynapseDirectory dir, SynapseFileKeymaster keymaster )
	{
		this.synapseDirectory = dir;
		this.keymaster = keymaster;
		this.synapseDirectory.addListener( this );
	}

	/**
	 * Populates the supplied JComboBox with files from the SynapseDirectory this instance represents.
	 * Only files which deliver the supplied key mathching the key have the label given to the combo box.
	 */
	public void repopulateComboBox( JComboBox comboBox, String key, SynapseFileNameRenderer renderer )
	{
		repopulateComboBox( comboBox, key, new SynapseFileDiscriminator()
				{
					public boolean accept( SynapseFile synapseFile )
					{
						return keymaster.getKey( synapseFile ).equals( key );
					}}, renderer );
	}

	/**
	 * Populates the supplied JComboBox with files from the SynapseDirectory this instance represents.
	 * Only files accepted by the discriminator have their label given to the combo box. The box is
	 * only rebuilt when the version for the key has changed.
	 */
	public void repopulateComboBox( JComboBox comboBox, String key, SynapseFileDiscriminator disc, SynapseFileNameRenderer renderer )
	{
		// The combo box's name holds the version it was last built at. A non-numeric name reads as
		// 0, and versions start at 1, so the first call always rebuilds.
		int currentVersion = getVersion( key );
		int boxVersion = 0;
		String cName = comboBox.getName();
		try{boxVersion = Integer.parseInt( cName );}catch(Exception e){boxVersion = 0;}
		
		if( boxVersion != currentVersion )
		{
			comboBox.removeAllItems();
			List<SynapseFile> files = synapseDirectory.ls( disc );
			Collections.sort( files );
			int cbPosition = 1;
			// Position 0 is always an empty entry; file labels start at position 1, sorted.
			if( comboBox.getItemCount() == 0 || ! comboBox.getItemAt(0).equals("") ) comboBox.insertItemAt( "", 0 );
			for( SynapseFile file : files )
			{
				String item = (String) comboBox.getItemAt( cbPosition );
				String entryLabel = renderer.render( file.getFileName().getFileName());
				if( item == null ) comboBox.addItem( entryLabel );
				else if( !item.equals( entryLabel )) comboBox.insertItemAt( entryLabel, cbPosition );
				cbPosition++;
			}
			// remove any extra entries
			while( cbPosition < comboBox.getItemCount() )
			{
				comboBox.removeItemAt( cbPosition );
			}
			// Storing the version means later calls skip the rebuild until a new file with this
			// key is created.
			comboBox.setName( ""+currentVersion );
		}
	}

	/**
	 * Only creations bump the version; changes and deletions leave existing boxes as they are.
	 */
	public void fileCreated(SynapseFile metaFile)
	{
		String key = keymaster.getKey( metaFile );
		incVersion( key );
	}

	public void fileChanged(SynapseFile metaFile) { }

	public void fileDeleted(SynapseFile metaFile) { }

	/**
	 * Null means this listener receives events for every file.
	 */
	public SynapseFileDiscriminator getDiscriminator()
	{
		return null;
	}

	HashMap<String,Integer> entryListVersions = new HashMap<String,Integer>();
	/**
	 * An unknown key is recorded at version 1, the same value incVersion gives a first creation.
	 */
	int getVersion( String key )
	{
		int version = 1;
		Integer versionInt = entryListVersions.get( key );
		if( versionInt == null ) entryListVersions.put( key, 1 );
		else version = versionInt.intValue();
		return version;
	}
	void setVersion( String key, int version )
	{
		entryListVersions.put( key, version );
	}
	void incVersion( String key )
	{
		Integer versionInt = entryListVersions.get( key );
		if( versionInt == null ) entryListVersions.put( key, 1 );
		else entryListVersions.put( key, versionInt.intValue() + 1 );
	}
}
