/*
 * Sends login, logout, status and login-list requests for a user; the no-user overloads use
 * SynapsePath.getUserName(). Each call gets its URL from SynapseQuery, opens it and passes the
 * response to SynapseResponseLine. The connection and response are kept in static fields that all
 * calls share.
 */
package com.obmelor.synapse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SynapseLogin {
	private static InputStream synapseResponse;
	private static URLConnection synapseConnection;

	private SynapseLogin() {
		
	}
	
	public static void login ( String whipName ) throws SynapseException {
		try {
			URL loginURL = SynapseQuery.getLoginURL( whipName );
			System.out.println(loginURL);
			synapseConnection = loginURL.openConnection();
			synapseConnection.setRequestProperty( "User-Agent", 
					System.getProperty("http.agent")==null?"JTLS/generic":System.getProperty("http.agent") );
			synapseResponse = synapseConnection.getInputStream();
			new SynapseResponseLine( synapseResponse );
			synapseResponse.close();
		} catch ( Exception e ) {
			// Any exception is replaced by a SynapseException naming the user, and the original
			// cause is not attached. This covers I/O errors as well as a SynapseException from the
			// response check.
			throw new SynapseException( "Login of " + whipName + " failed." );
		}
	}
	
	public static void login() throws SynapseException, IOException {
		login( SynapsePath.getUserName() );
	}
	
	public static void logout( String whipName ) throws SynapseException, IOException {
		URL logoutURL = SynapseQuery.getLogoutURL( whipName );
		synapseConnection = logoutURL.openConnection();
		synapseResponse = synapseConnection.getInputStream();
		new SynapseResponseLine( synapseResponse ); 		
		synapseResponse.close();
	}

	public static void logout() throws SynapseException, IOException {
		logout( SynapsePath.getUserName() );
	}
	
	public static void status( String whipName, String status ) throws SynapseException, IOException {
		URL statusURL = SynapseQuery.getStatusURL( whipName, status );
		synapseConnection = statusURL.openConnection();
		synapseResponse = synapseConnection.getInputStream();
		new SynapseResponseLine( synapseResponse );
		synapseResponse.close();
	}
	
	public static void status( String status ) throws SynapseException, IOException {
		status( SynapsePath.getUserName(), status );
	}
	
	public static InputStream getLoginWhips() throws SynapseException, IOException {
		URL getLoginsURL = SynapseQuery.getGetLoginsURL();
		synapseConnection = getLoginsURL.openConnection();
		synapseResponse = synapseConnection.getInputStream();
		new SynapseResponseLine( synapseResponse );
		// The response is returned still open after SynapseResponseLine has been given it. The
		// caller reads the remainder and must close it.
		return synapseResponse;
	}
}
