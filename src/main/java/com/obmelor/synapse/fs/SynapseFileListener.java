/*
 * Callbacks for created, changed and deleted SynapseFiles, plus a discriminator filtering them.
 */
package com.obmelor.synapse.fs;

public interface SynapseFileListener {

	public void fileCreated(SynapseFile file);

	public void fileChanged(SynapseFile file);

	public void fileDeleted(SynapseFile file);
	
	public SynapseFileDiscriminator getDiscriminator();

}
