package com.obmelor.synapse;

import com.obmelor.synapse.fs.SynapseFileName;

/**
 * The SynapsePath class handles construction of synapse specific paths.
 * Examples of synapse specific paths are:
 *
 *  Private player data: player_data/SideName/PlayerName/..
 *  Shared side data:  side_share/SideName/..
 *  Shared world data: shared/..
 * 
 */
public class SynapsePath {

	/**
	 * Set only by configure. Until then, every path built here contains the text "null" in place
	 * of the side or user name, and no error is raised.
	 */
	private static String sideName;
    private static String userName;
    
    /**
     * Default private constructor prevents instantiation.
     */
    private SynapsePath()
    {

    }
    
    /**
     * Configuration information stored in the SynapseConfiguration object
     * is loaded into this class.
     * @param sidename Name of the side we are running on.
     * @param username Name of the user who has started Honeysuckle.
     */
    static void configure(String sidename, String username)
    {
        // Both values are static, so a later call replaces the side and user for every caller in
        // the process.
        SynapsePath.sideName = sidename;
        SynapsePath.userName = username;
    }
    
    /**
     * Get the user name.
     * @return the username
     */
    public static String getUserName()
    {
    	return userName;
    }
    
    /**
     * Get the player specific path for synapse files.
     * Eg:  player_data/SideName/PlayerName/..
     * If the filename contains an extension, the data file name is converted.
     * eg: myLoc.1.xml will be converted to player_data/SideName/PlayerName/myLoc.xml 
     * If no extension is specified, then the filename is not parsed, 
     * eg: myLoc will be converted to player_data/SideName/PlayerName/myLoc
     * @param filename A path following the /player_data/SideName/PlayerName
     * @return The synapse player data path for a given synapse filename.
     */
    public static String playerPath(String filename)
    {
        // filename must not be null, because contains is called on it below.
        SynapseFileName synFileName = new SynapseFileName(filename);
        
        String fName = synFileName.getDataFileName();
        // The test is on the raw argument, so a dot anywhere in it, including in a directory part,
        // selects the data file name.
        if (!filename.contains("."))                // If filename does not contain an extension leave
            fName = synFileName.getFileName();      // it alone
        
        // With side "Blue" and user "ann", "myLoc" gives "player_data/Blue/ann/myLoc". No leading
        // slash is added.
        return "player_data/" +
                      sideName + 
                      "/" + userName + "/" + fName;
    }
    
    /**
     * Get the side share specific path for synapse files.
     * Eg:  side_share/SideName/..
     * If the filename contains an extension, the data file name is converted.
     * eg: myLoc.1.xml will be converted to side_share/SideName/myLoc.xml
     * If no extension is specified, then the filename is not parsed,
     * eg: myLoc will be converted to side_share/SideName/myLoc
     * @param filename A path following side_share/SideName
     * @return The synapse shared side path for a given filename.
     */
    public static String sideSharePath(String filename)
    {
        SynapseFileName synFileName = new SynapseFileName(filename);
        
        String fName = synFileName.getDataFileName();
        if (!filename.contains("."))                // If filename does not contain an extension
            fName = synFileName.getFileName();      // leave it alone
        
        return "side_share/" + 
                      sideName + "/" + fName;
    }
    
    /**
     * Get the world share specific path for synapse files.
     * Eg:  shared/..
     * If the filename contains an extension, the data file name is converted.
     * eg: myLoc.1.xml will be converted to shared/myLoc.xml
     * If no extension is specified, then the filename is not parsed,
     * eg: myLoc will be converted to shared/myLoc
     * @param filename A path following shared
     * @return The synapse world share path for a given filename.
     */
    public static String worldSharePath(String filename)
    {
        SynapseFileName synFileName = new SynapseFileName(filename);
        
        String fName = synFileName.getDataFileName();
        if (!filename.contains("."))                // If filename does not contain an extension
            fName = synFileName.getFileName();      // leave it alone
        
        // This path has no side or user component, so it is the only builder here that does not
        // depend on configure.
        return "shared/" +  fName;
    }
}
