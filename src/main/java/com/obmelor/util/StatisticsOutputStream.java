package com.obmelor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on and, on close, reports under its name how many went through.
 */
public class StatisticsOutputStream extends FilterOutputStream {
	private String name;
	private long byteCount = 0;

	public StatisticsOutputStream( OutputStream os, String name ) {
		super( os );
		this.name = name;
	}

	@Override
	public void write( int b ) throws IOException {
		out.write( b );
		byteCount++;
	}

	@Override
	public void write( byte[] b, int off, int len ) throws IOException {
		out.write( b, off, len );
		byteCount += len;
	}

	@Override
	public void close() throws IOException {
		super.close();
		System.out.println( name + ": " + byteCount + " bytes written." );
	}
}
