/*
 * Single-method callback returning true for each SynapseFile it accepts.
 */
package com.obmelor.synapse.fs;

public interface SynapseFileDiscriminator {
	public boolean accept(SynapseFile file);
}
