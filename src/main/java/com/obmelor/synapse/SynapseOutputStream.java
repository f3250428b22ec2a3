/*
 * Uploads a repository file by streaming the caller's bytes into the body of a URL request. Each
 * constructor picks a put URL for a new file or a write URL for appending, built by SynapseQuery
 * from either a label and MIME type or a SynapseFile. The forms without a MIME type use
 * text/plain, and the path-only form also uses an empty label. Writes and flush go straight to the
 * connection's output stream, and only close reads the server's response. A failed upload is
 * therefore reported only when close is called.
 */
package com.obmelor.synapse;

import com.obmelor.synapse.fs.SynapseFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implementation of a data stream for creating a Synapse file
 * 
 */
public class SynapseOutputStream extends OutputStream {
	static final String TEXT_MIME = "text/plain";
	static final String XML_MIME = "text/xml";
    private OutputStream postDataStream;
    private InputStream synapseResponse;
    private URLConnection synapseConnection;
    
    public SynapseOutputStream( String path, boolean append ) throws IOException {
        configureStream( path, "", TEXT_MIME, append );
    }
    
    public SynapseOutputStream( String path, String label, boolean append ) throws IOException {
        configureStream( path, label, TEXT_MIME, append );
     }
    
    public SynapseOutputStream( String path, SynapseFile metaFile, boolean append ) throws IOException {
        configureStream( path, metaFile, append );
    }
    
    public SynapseOutputStream( String path, String label, String mime, boolean append ) throws IOException {
        configureStream( path, label, mime, append );
     }
    
    /*(non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write( int b ) throws IOException {
        postDataStream.write( b );
    }

    /*(non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException {
        postDataStream.write( b );
    }

    /*(non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
        postDataStream.write( b, off, len );
    }

    /*(non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
        postDataStream.flush();
    }

    /*(non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        postDataStream.close();  
		// The response is requested only after the body is closed, because the request body must
		// be complete first. A SynapseException from SynapseResponseLine becomes an IOException,
		// and the response is closed in every case.
		synapseResponse = synapseConnection.getInputStream();
		try {
			new SynapseResponseLine( synapseResponse );
		} catch ( SynapseException e ) {
			throw new IOException( e.getMessage() );
		} finally {
			synapseResponse.close();
		}
    }

    private void configureStream( String synapsePath, String label, String mime, boolean append ) throws IOException {
    	// When append is set, getWriteURL is used; otherwise getPutURL creates the file. Both
    	// receive the same label and MIME type.
    	URL putURL = (!append) ? 
    		SynapseQuery.getPutURL( synapsePath, label, mime ) :
    		SynapseQuery.getWriteURL( synapsePath, label, mime );
        synapseConnection = putURL.openConnection();
        synapseConnection.setRequestProperty( "User-Agent", 
    			System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent") );
        // setDoOutput must come before getOutputStream, or the connection will not supply an
        // output stream for the request body.
        synapseConnection.setDoOutput(true);
        postDataStream = synapseConnection.getOutputStream();
    }
    
    private void configureStream( String synapsePath, SynapseFile metaFile, boolean append ) throws IOException {
        URL putURL = (!append) ? 
        		SynapseQuery.getPutURL( synapsePath, metaFile ) :
        		SynapseQuery.getWriteURL( synapsePath, metaFile );
        synapseConnection = putURL.openConnection();
        synapseConnection.setRequestProperty( "User-Agent", 
        		System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent") );
        synapseConnection.setDoOutput(true);
        postDataStream = synapseConnection.getOutputStream();
    }
}
