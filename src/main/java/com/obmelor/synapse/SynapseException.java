package com.obmelor.synapse;

/**
 * Represents an error detected by Synapse
 * 
 */
public class SynapseException extends Exception {
	private static final long serialVersionUID = 6521906980178856822L;

	public SynapseException( String message ) {
        super( message );
    }
}
