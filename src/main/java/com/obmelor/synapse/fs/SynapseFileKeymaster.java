/*
 * Single-method callback mapping a SynapseFile to a String key.
 */
package com.obmelor.synapse.fs;

public interface SynapseFileKeymaster {
	public String getKey(SynapseFile file);
}
