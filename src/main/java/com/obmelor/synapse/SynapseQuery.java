package com.obmelor.synapse;

import com.obmelor.synapse.fs.SynapseFile;
import com.obmelor.synapse.fs.SynapseFileName;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * The SynapseQuery class builds URLs for synapse HTTP action queries. 
 * All queries are on the same base url.<br><br>
 * Eg: http://someserver.example/synapse<br><br>
 * The url is relative to the client's whip name.<br><br>
 * A GET action from a whip named DAVE with a path of "somedir/myFile" would be of the form:<br><br>
 * http://someserver.example/synapse?_action=get&_whip=DAVE&_path=somedir%2FmyFile<br><br>
 * All SynapseQuery builder methods return a URL object.
 */
public class SynapseQuery {

    /**
     * Set by configure even when building the base URL fails.
     */
    static String whipName;                         // My Habitat name
    /**
     * Until configure succeeds, every query starts with "notConfigured?...". That string has no
     * protocol, so makeURL rejects it and returns null.
     */
    static String baseURL = "notConfigured";        // URL for my repository
    
    /**
     * Configures the SynapseQuery with the HTTP URL for its repository
     * and the whip name.
     * @param url An HTTP URL for a remote repository
     * @param whipname The Habitat whip name for this client.
     */
    static void configure(URL url, String whipname)
    {
        try
		{
			baseURL = new URL(url.toString() + "/synapse").toString();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
        whipName = whipname;
    }
    
    /**
     * Create a URL for sending a Synapse recipient an e-mail.
     * @param address The semi-colon separated list of recipient whips.
     * @return An HTTP URL for Synapse e-mail.
     */
    static URL getEmailURL(String address)
    {
    	// The address is appended without encoding, so the semi-colon separators reach the server
    	// as typed.
    	return makeURL(getBaseURLString() + "?_action=email&_email=" + address);
    }
    
    /**
     * Get URL for a PUT request.
     * @param synapsePath An OS independant filename.
     * @param label A free format label describing the content.
     * @param mime The mime type of the file.
     * @return The URL for the PUT request.
     * 
     * @see java.net.URL
     */
    static URL getPutURL(String synapsePath, String label, String mime)
    {
    	return makeURL(getPutURLString("put", synapsePath, label, mime));
    }
    
    /**
     * Get URL for a PUT request using a SynapseFile object.
     * @param synapsePath An OS independant filename.
     * @param fileInfo The details, such as label, of this file.
     * @return The URL for the PUT request.
     * 
     * @see java.net.URL
     */
    static URL getPutURL(String synapsePath, SynapseFile fileInfo)
    {
        // The path, label and MIME type are URL-encoded. The owner and permission strings are
        // appended as they are.
        String putString = getActionURLString("put")
        + "&_owner=" + SynapseQuery.whipName
        + "&_path=" + encodeString(synapsePath);
        
        // An empty label leaves out the _label parameter entirely. getLabel must not return null.
        if (fileInfo.getLabel().length() > 0)
        {
            putString += "&_label=" + encodeString(fileInfo.getLabel());
        }
        
        putString += "&_mime=" + encodeString(fileInfo.getMime());
        putString += "&_side_permissions=" + fileInfo.getSidePermissionString();
        putString += "&_player_permissions=" + fileInfo.getPlayerPermissionString();
        
        return makeURL(putString);
    }
    
    /**
     * Get URL for a WRITE request - behaves like a PUT except file name not changed.
     * @param synapsePath An OS independant filename.
     * @param label A free format label describing the content.
     * @param mime The mime type of the file.
     * @return The URL for the WRITE request.
     * 
     * @see java.net.URL
     */
    static URL getWriteURL(String synapsePath, String label, String mime)
    {
    	return makeURL(getWriteURLString("write", synapsePath, label, mime));
    }
    
    /**
     * Get URL for a WRITE request using a SynapseFile object - behaves like a PUT except 
     * file name not changed.
     * @param synapsePath An OS independant filename.
     * @param fileInfo contains information about the file.
     * @return The URL for the WRITE request.
     * 
     * @see java.net.URL
     */
    static URL getWriteURL(String synapsePath, SynapseFile fileInfo)
    {
        String writeString = getActionURLString("write")
        + "&_owner=" + SynapseQuery.whipName
        + "&_path=" + encodeString(synapsePath);
        
        if (fileInfo.getLabel().length() > 0)
        {
            writeString += "&_label=" + encodeString(fileInfo.getLabel());
        }
        
        writeString += "&_mime=" + encodeString(fileInfo.getMime());
        writeString += "&_side_permissions=" + fileInfo.getSidePermissionString();
        writeString += "&_player_permissions=" + fileInfo.getPlayerPermissionString();
        
        return makeURL(writeString);
    }
    
    /**
     * Get URL for a CHMOD request using a SynapseFile object.
     * The path is taken from the file name held in fileInfo.
     * @param synapsePath An OS independant filename.
     * @param fileInfo The details, such as label, of this file.
     * @return The URL for the CHMOD request.
     * 
     * @see java.net.URL
     */
    public static URL getChmodURL(String synapsePath, SynapseFile fileInfo)
    {
        String chmodString = getActionURLString("chmod")
        + "&_owner=" + SynapseQuery.whipName
        + "&_path=" + encodeString(fileInfo.getFileName().getFullFileName());
        
        if (fileInfo.getLabel().length() > 0)
        {
            chmodString += "&_label=" + encodeString(fileInfo.getLabel());
        }
        
        chmodString += "&_mime=" + encodeString(fileInfo.getMime());
        chmodString += "&_side_permissions=" + fileInfo.getSidePermissionString();
        chmodString += "&_player_permissions=" + fileInfo.getPlayerPermissionString();
        
        return makeURL(chmodString);
    }

    /**
     * Get URL for a GET request. The path is normalised through SynapseFileName.
     * @param synapsePath An OS independant filename.
     * @return The URL for the GET request.
     * 
     * @see java.net.URL
     */
    static URL getGetURL(String synapsePath)
    {
    	// GET alone passes its path through SynapseFileName. LIST and REMOVE send the path as
    	// given, URL-encoded like every path.
    	SynapseFileName synFileName = new SynapseFileName(synapsePath);
    	return makeURL(getActionURLString("get", synFileName.getFullFileName()));
    }

    /**
     * Get URL for a LIST request.
     * @param synapsePath An OS independant filename.
     * @return The URL for the LIST request.
     * 
     * @see java.net.URL
     */
    static URL getListURL(String synapsePath)
    {
        return makeURL(getActionURLString("list", synapsePath)
            + "&_owner=" + SynapseQuery.whipName);
    }
    
    /**
     * Get URL for a LIST request for a given version.
     * @param synapsePath An OS independant filename.
     * @param version The version number for the LIST request.
     * @return The URL for the LIST request.
     * 
     * @see java.net.URL
     */
    public static URL getListURL(String synapsePath, int version)
    {
        // Same as the one-argument LIST, with the version added as _index.
        return makeURL(getActionURLString("list", synapsePath)
                + "&_owner=" + SynapseQuery.whipName
                + "&_index=" + version);
    }

    /**
     * Get URL for a REMOVE request.
     * @param synapsePath An OS independant filename.
     * @return The URL for the REMOVE request.
     * 
     * @see java.net.URL
     */
    public static URL getRemoveURL(String synapsePath)
    {
        // The wire action is "delete", even though the method is named for remove.
        String removeUrlString = getActionURLString("delete", synapsePath)
        + "&_owner=" + SynapseQuery.whipName;
        
        return makeURL(removeUrlString);
    }

    /**
     * Get the URL for a 'GETLOGINS' request.
     * @return The URL for the 'GETLOGINS' HTTP query.
     */
    static URL getGetLoginsURL()
    {
        // No whip, owner or path is sent with this action.
        return makeURL(getActionURLString("getlogins"));
    }
    
    /**
     * Get the URL for a login event.
     * @param whip The whip name we are logging on with.
     * @return The URL for a login to the synapse web service.
     * @see java.net.URL
     */
    static URL getLoginURL(String whip)
    {
        return makeURL(getLoginURLString(whip));
    }
    
    /**
     * Get the URL for a logout event.
     * @param whip The whip name we are logging off from.
     * @return The URL for a logout to the synapse web service.
     * @see java.net.URL
     */
    static URL getLogoutURL(String whip)
    {
        return makeURL(getLogoutURLString(whip));
    }
    
    /**
     * Get the URL for a status event.
     * @param whip The whip name we are logging on with.
     * @param status The status string we are reporting.
     * @return The URL for a status request to the synapse web service.
     * @see java.net.URL
     */
    static URL getStatusURL(String whip, String status)
    {
        return makeURL(getStatusURLString(whip, status));
    }
    
    /**
     * Private constructor prevents instantiation.
     */
    private SynapseQuery()
    {
    }
    
    /**
     * The base Synapse URL is set by configure. All requests share this
     * base URL. For example:
     * http://someserver.example/synapse
     * @return The base URL string for SynapseQuery.
     */
    private static String getBaseURLString()
    {
        return baseURL;
    }

    /**
     * Create a partial action URL string.
     * @param action An action key word. (e.g. GET, PUT).
     * @return The base URL plus a prefix to add on specific synapsePath
     */
    private static String getActionURLString(String action)
    {
        return SynapseQuery.getBaseURLString() + "?_action=" + action;
    }
    
    /**
     * Get the base Login URL string.
     * @param whip The whip this client connects using.
     * @return The login URL string, or an empty string if the local host is unknown.
     */
    private static String getLoginURLString(String whip)
    {
        try
        {
            // LOGIN and STATUS are sent in upper case, while the other actions are lower case.
            // getLocalHost is looked up separately for the host name and for the address.
            return getActionURLString("LOGIN") + "&_whip=" + whip +
                    "&_host=" + InetAddress.getLocalHost().getHostName() +
                    "&_ip=" + InetAddress.getLocalHost().getHostAddress() +
                    "&_pid=" + getPID();
        }
        catch (UnknownHostException e)
        {
            // An empty string has no protocol, so makeURL fails on it and getLoginURL returns null
            // when the local host is unknown.
            return "";
        }
    }
    
    /**
     * Get the base LOGOUT URL string.
     * @param whip The whip this client connects using.
     * @return The logout URL string.
     */
    private static String getLogoutURLString(String whip)
    {
        return getActionURLString("LOGOUT") + "&_whip=" + whip;
    }
    
    /**
     * Get the PID of this Habitat instance.
     * @return The PID.
     */
    private static String getPID()
    {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        String runtimeName = rt.getName();
        // On common JVMs the runtime name has the form "pid@host", so "12345@box" yields "12345".
        // If there is no '@', the whole name is returned.
        String[] parts = runtimeName.split("@");
        return parts[0];
    }

    /**
     * Get the base STATUS URL string.
     * @param whip The whip of this instance
     * @param status An arbitrary text string.
     * @return The status URL string, or an empty string if the local host is unknown.
     */
    private static String getStatusURLString(String whip, String status)
    {
        try
        {
            return getActionURLString("STATUS") + "&_whip=" + whip +
            "&_status=" + encodeString(status) +
            "&_host=" + InetAddress.getLocalHost().getHostName() +
            "&_ip=" + InetAddress.getLocalHost().getHostAddress() +
            "&_pid=" + getPID();
        }
        catch (UnknownHostException e)
        {
            return "";
        }
    }
    /**
     * Create a complete action URL string.
     * @param action An action key word. (e.g. GET, PUT).
     * @param synapsePath An OS independant filename.
     * @return The base URL plus a suffix. (e.g. _action=get&_path=synapsePath)
     */
    private static String getActionURLString(String action, String synapsePath)
    {
        return SynapseQuery.getBaseURLString() + "?_action=" + action + "&_path="
        + encodeString(synapsePath);
    }
    
    /**
     * Get the base Put URL string.
     * @param action Synapse 'wire command'.
     * @param synapsePath A synapse path name.
     * @param label A synapse label.
     * @param mime A mime type.
     * @return The put base URL string.
     */
    private static String getPutURLString(String action, String synapsePath, String label,
    		                              String mime)
    {
    	String temp = getBaseURLString() + "?_action=" + action
    				  + "&_path=" + encodeString(synapsePath)
	 				  + "&_mime=" + encodeString(mime)
	 				  + "&_owner=" + SynapseQuery.whipName;
    	// The label is placed last and is omitted when empty. A null label throws here.
    	if (label.length() != 0)
    		return temp + "&_label=" + encodeString(label);
    	else
    		return temp;
    }
    
    /**
     * Get the base Write URL string - same as PUT except keeps the same filename.
     * @param action Synapse 'wire command'.
     * @param synapsePath A synapse path name.
     * @param label A synapse label.
     * @param mime A mime type.
     * @return The write base URL string.
     */
    private static String getWriteURLString(String action, String synapsePath, String label,
                                          String mime)
    {
        String temp = getBaseURLString() + "?_action=" + action
                      + "&_path=" + encodeString(synapsePath)
                    + "&_mime=" + encodeString(mime)
                    + "&_owner=" + SynapseQuery.whipName;
        if (label.length() != 0)
            return temp + "&_label=" + encodeString(label);
        else
            return temp;
    }
    /**
     * Create a URL from a String, displaying the bad URL passed in if it fails.
     * @param s The string version of the URL
     * @return the URL version of the URL, or null if construction failed.
     */
    private static URL makeURL(String s)
    {
        // Callers receive null rather than an exception when the string is not a valid URL.
        URL temp = null;
        try
        {
            temp = new URL(s);
        }
        catch (MalformedURLException e)
        {
            System.err.println("Bad URL " + s);
        }
        return temp;
    }
    
    /**
     * URL encode a string as UTF-8, with spaces as %20.
     * @param s A string from the Java String encoding.
     * @return An encoded UTF-8 string, or "FailedEncode" if encoding fails.
     */
    private static String encodeString(String s)
    {
        // If encoding fails, this literal text is sent to the server as the parameter value.
        String rvalue = "FailedEncode";
        
        try
        {
            // A literal '+' in the input is already encoded as "%2B", so the replacement below
            // only affects spaces. Example: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
            rvalue = URLEncoder.encode(s, "UTF-8");
            // The encoder turns spaces into +, replace + with %20
            rvalue = rvalue.replaceAll("[+]", "%20");
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return rvalue;
    }
} // End class SynapseQuery
