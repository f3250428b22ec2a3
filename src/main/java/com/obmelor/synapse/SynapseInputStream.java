/*
 * Opens a GET request for a repository path and exposes the response body as an InputStream. The
 * constructor builds the URL through SynapseQuery, opens the connection and hands the response to
 * SynapseResponseLine before returning. A failure raised there therefore surfaces from the
 * constructor, not on the first read. Every read, skip, mark, reset and close call is then
 * forwarded unchanged to the underlying response stream.
 */
package com.obmelor.synapse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implementation of an input stream for the Synapse repository.
 * 
 */
public class SynapseInputStream extends InputStream {
    /**
     * Response body of the connection opened in configureStream. Every overridden InputStream
     * method delegates here, so this must be set before any of them runs.
     */
    private InputStream synapseResponse;
    private URLConnection synapseConnection;
    
    /**
     * Create the stream.
     * @param path
     * @throws IOException
     */
    public SynapseInputStream( String path ) throws IOException {
        try {
            configureStream( path );
        } catch ( SynapseException e ) {
            // The response was already opened by the time SynapseResponseLine raised the
            // exception, so it is closed here before the error is rethrown as an IOException with
            // the same message.
            synapseResponse.close();
            throw new IOException( e.getMessage() );
        } 
    }
    
    /*(non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        return synapseResponse.read();
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        return synapseResponse.read(b);
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return synapseResponse.read(b, off, len);
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        return synapseResponse.skip( n );
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
        return synapseResponse.available();
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        synapseResponse.close();
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    public synchronized void mark(int readlimit) {
        synapseResponse.mark( readlimit );
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException {
        synapseResponse.reset();
    }

    /*(non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return synapseResponse.markSupported();
    }

    private void configureStream( String synapsePath ) throws IOException, SynapseException {
        URL getURL = SynapseQuery.getGetURL( synapsePath );
        synapseConnection = getURL.openConnection();
        synapseResponse = synapseConnection.getInputStream();
        // The constructed object is discarded; what matters is whether constructing it throws,
        // which the constructor turns into an IOException.
        new SynapseResponseLine( synapseResponse );
    }
    
}
