/*
 * Single-method callback turning a file name string into another string.
 */
package com.obmelor.synapse.fs;

public interface SynapseFileNameRenderer {
	public String render(String fileName);
}
