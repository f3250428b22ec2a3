/*
 * Sends an email through the repository server. The recipient goes into the URL built by
 * SynapseQuery, and the From and Subject headers, a blank line and the body are posted as the
 * request body.
 */
package com.obmelor.synapse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

public class SynapseMailer {
	SynapseMailer() {		
	}
	
	public static void send( String address, String from, String subject, String body ) throws IOException {
		// The posted message consists of the From and Subject headers, followed by the body
		URL emailURL = SynapseQuery.getEmailURL( address );
		URLConnection synapseConnection = emailURL.openConnection();
		synapseConnection.setRequestProperty( "User-Agent", 
				(System.getProperty("http.agent")==null)?"JTLS/generic":System.getProperty("http.agent") );
		synapseConnection.setDoOutput(true);
		OutputStream postDataStream = synapseConnection.getOutputStream();
		PrintStream ps = new PrintStream( postDataStream);
		ps.append("From: " + from+"\n");
		ps.append("Subject: " + subject + "\n\n");
		ps.append(body);
		// Closing the PrintStream closes the post stream, which completes the request body before
		// the response is read. A SynapseException from the response check is rethrown as
		// IOException.
		ps.close();
		InputStream synapseResponse = synapseConnection.getInputStream();
		try {
			new SynapseResponseLine( synapseResponse );
		} catch ( SynapseException e ) {
			throw new IOException( e.getMessage() );
		} finally {
			synapseResponse.close();
		}
	}
}
