package com.obmelor.synapse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class for processing a WEB Server response line.
 */
public class SynapseResponseLine
{
    private String message;
    /**
     * Constructor, reads the response line.
     * @param is The socket input stream from the server.
     * @throws IOException on an I/O error.
     * @throws SynapseException If the synapse command fails.
     */
    public SynapseResponseLine(InputStream is) throws IOException, SynapseException
    {
        readResponse(is);
    }
    /**
     * Read the response line from the web service.
     * @param is The socket input stream from the server.
     * @throws IOException on premature end of stream, or any error response other than 086 and 505.
     * @throws SynapseException on a 086 or 505 response.
     */
    private void readResponse(InputStream is) throws IOException, SynapseException
    {
        // Bytes are read one at a time and cast straight to char, so multi-byte characters are not
        // decoded. A trailing '\r' stays in the message. The stream is left just after the '\n',
        // ready for the caller to read the body.
        StringBuffer responseLine = new StringBuffer();
        int character = is.read();
        while (character != '\n')
        {
            if (character == -1)
                throw new IOException("Premature EOF.");
            responseLine.append((char)character);
            character = is.read();
        }
        message = responseLine.toString();
        
        // Evaluate the response line.
        
        if (!message.startsWith("200"))
        {
            // 086 and 505 raise SynapseException, while 404, 501 and any other error raise
            // IOException, so callers can tell them apart by type.
            if (message.contains("086"))
                throw new SynapseException(message);
            
            if (message.contains("505"))
                throw new SynapseException(message);
            
            throw new IOException(message);
        }
    }
    /**
     * Get a copy of the response line message.
     * @return A response message.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return message;
    }
}//End Class SynapseResponseLine
