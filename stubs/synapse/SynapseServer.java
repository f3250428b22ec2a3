/*
 * Stand-in for the Synapse server, which cannot be had here. It answers the Synapse protocol as the
 * client code uses it, on the JDK's own HTTP server: files and their meta files are kept in a
 * folder, the change counter, the deletions and the logins in memory. A mail server is not
 * rebuilt: each mail is appended to a mailbox file per recipient in the folder's mail/ folder.
 *
 * By hand, from the project's root:  java stubs/synapse/SynapseServer.java [PORT] [FOLDER]
 * (port 8080 and folder target/synapse-server by default). Tests start it on a free port.
 */
package synapse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SynapseServer {
	private HttpServer server;
	private File folder;
	private int counter = 0;
	/** Stored path ("dir/owner$name") to the counter value of its last change. */
	private Map<String,Integer> stamps = new HashMap<String,Integer>();
	/** Stored path of a deleted file to { stamp, modified seconds }. */
	private Map<String,long[]> deleted = new HashMap<String,long[]>();
	/** Logged-in whip to its status. */
	private Map<String,String> logins = new LinkedHashMap<String,String>();

	public SynapseServer( int port, File folder ) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop( 0 );
	}

	public static void main( String[] args ) throws IOException {
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8080;
		File folder = new File( args.length > 1 ? args[1] : "target/synapse-server" );
		new SynapseServer( port, folder );
		System.out.println( "Synapse stand-in on http://localhost:" + port + "/ keeping its files in " + folder.getAbsolutePath() );
	}

	private synchronized void handle( HttpExchange exchange ) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		int data = path.indexOf( "/synapsedata/" );
		if ( data >= 0 ) {
			File file = new File( folder, clean( path.substring( data + 13 ) ) );
			if ( file.isFile() ) {
				exchange.getResponseHeaders().set( "Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
						Instant.ofEpochMilli( file.lastModified() ).atOffset( ZoneOffset.UTC ) ) );
				send( exchange, 200, Files.readAllBytes( file.toPath() ) );
			} else {
				send( exchange, 404, ( "Not found: " + path ).getBytes() );
			}
		} else if ( path.endsWith( "/synapse" ) ) {
			send( exchange, 200, action( query( exchange.getRequestURI().getRawQuery() ), body ) );
		} else {
			send( exchange, 404, ( "Not found: " + path ).getBytes() );
		}
	}

	private static void send( HttpExchange exchange, int status, byte[] bytes ) throws IOException {
		exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length );
		OutputStream os = exchange.getResponseBody();
		os.write( bytes );
		os.close();
	}

	/** Parameters are split on & only; _path, _mime, _label and _status come URL-encoded, the others raw. */
	private static Map<String,String> query( String rawQuery ) {
		Map<String,String> params = new HashMap<String,String>();
		for ( String pair : ( rawQuery == null ? "" : rawQuery ).split( "&" ) ) {
			int eq = pair.indexOf( '=' );
			if ( eq < 0 ) continue;
			String name = pair.substring( 0, eq ), value = pair.substring( eq + 1 );
			if ( name.equals( "_path" ) || name.equals( "_mime" ) || name.equals( "_label" ) || name.equals( "_status" ) ) {
				value = URLDecoder.decode( value, StandardCharsets.UTF_8 );
			}
			params.put( name, value );
		}
		return params;
	}

	private byte[] action( Map<String,String> p, byte[] body ) throws IOException {
		String action = p.getOrDefault( "_action", "" );
		String path = p.get( "_path" ), owner = p.get( "_owner" );
		switch ( action ) {
		case "put":
		case "write":
		case "chmod":
		case "delete":
			if ( path == null || owner == null ) return line( "505 Missing _path or _owner" );
			String stored = stored( path, owner );
			File file = new File( folder, stored );
			if ( action.equals( "delete" ) ) {
				if ( !file.isFile() ) return line( "404 Not found " + stored );
				long modified = file.lastModified() / 1000;
				file.delete();
				metaFile( file ).delete();
				stamps.remove( stored );
				deleted.put( stored, new long[] { ++counter, modified } );
				return line( "200 OK" );
			}
			if ( action.equals( "chmod" ) ) {
				if ( !file.isFile() ) return line( "404 Not found " + stored );
			} else {
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream( file, action.equals( "write" ) );
				os.write( body );
				os.close();
			}
			String meta = p.getOrDefault( "_label", "" ) + "\n" + p.getOrDefault( "_mime", "" ) + "\n"
					+ p.getOrDefault( "_side_permissions", "" ) + "\n" + p.getOrDefault( "_player_permissions", "" ) + "\n";
			Files.write( metaFile( file ).toPath(), meta.getBytes( StandardCharsets.UTF_8 ) );
			deleted.remove( stored );
			stamps.put( stored, ++counter );
			return line( "200 OK" );
		case "get":
			if ( path == null ) return line( "505 Missing _path" );
			File got = new File( folder, stored( path, null ) );
			if ( !got.isFile() ) return line( "404 Not found " + clean( path ) );
			return concat( line( "200 OK" ), Files.readAllBytes( got.toPath() ) );
		case "list":
			if ( path == null ) return line( "505 Missing _path" );
			return concat( line( "200 OK" ), list( clean( path ), p.get( "_index" ) ).getBytes( StandardCharsets.UTF_8 ) );
		case "email":
			String to = p.getOrDefault( "_email", "" );
			if ( to.isEmpty() ) return line( "505 Missing _email" );
			File mail = new File( folder, "mail" );
			mail.mkdirs();
			for ( String recipient : to.split( ";" ) ) {
				OutputStream os = new FileOutputStream( new File( mail, recipient ), true );
				os.write( body );
				os.write( "\n\n".getBytes() );
				os.close();
				System.out.println( "Synapse stand-in: mail for " + recipient + " kept in " + new File( mail, recipient ) );
			}
			return line( "200 OK" );
		case "LOGIN":
		case "STATUS":
		case "LOGOUT":
			String whip = p.get( "_whip" );
			if ( whip == null ) return line( "505 Missing _whip" );
			if ( action.equals( "LOGOUT" ) ) logins.remove( whip );
			else logins.put( whip, p.getOrDefault( "_status", logins.getOrDefault( whip, "" ) ) );
			return line( "200 OK" );
		case "getlogins":
			StringBuilder whips = new StringBuilder();
			for ( Map.Entry<String,String> login : logins.entrySet() ) {
				whips.append( login.getKey() ).append( ' ' ).append( login.getValue() ).append( '\n' );
			}
			return concat( line( "200 OK" ), whips.toString().getBytes( StandardCharsets.UTF_8 ) );
		default:
			return line( "501 Unknown action " + action );
		}
	}

	/**
	 * The listing of a folder and a glob: all its files and sub-folders, or with an index only the
	 * files changed or deleted at that counter value or later.
	 */
	private String list( String path, String index ) throws IOException {
		int slash = path.lastIndexOf( '/' );
		String dir = path.substring( 0, slash + 1 );
		String glob = "\\Q" + path.substring( slash + 1 ).replace( "*", "\\E.*\\Q" ) + "\\E";
		long from = index == null ? 0 : Long.parseLong( index );
		StringBuilder xml = new StringBuilder( "<list version=\"" + counter + "\">\n <updated>\n" );
		File[] files = new File( folder, dir ).listFiles();
		if ( files == null ) files = new File[0];
		Arrays.sort( files );
		for ( File file : files ) {
			String name = file.getName();
			if ( file.isDirectory() ) {
				if ( index == null && name.matches( glob ) ) xml.append( "  <entry name=\"" ).append( escape( name ) ).append( "\" dir=\"true\"/>\n" );
				continue;
			}
			int owner = name.indexOf( '$' );
			if ( name.startsWith( "META." ) || owner < 1 || !name.substring( owner + 1 ).matches( glob ) ) continue;
			if ( stamps.getOrDefault( dir + name, 0 ) < from ) continue;
			String metaText = metaFile( file ).isFile() ? new String( Files.readAllBytes( metaFile( file ).toPath() ), StandardCharsets.UTF_8 ) : "";
			String[] meta = ( metaText + "\n\n\n\n" ).split( "\n", -1 );
			xml.append( "  <entry" ).append( attribute( "name", name.substring( owner + 1 ) ) ).append( attribute( "label", meta[0] ) )
				.append( attribute( "owner", name.substring( 0, owner ) ) ).append( attribute( "modified", "" + file.lastModified() / 1000 ) )
				.append( attribute( "sides", meta[2] ) ).append( attribute( "players", meta[3] ) );
			String content = meta[1].equals( "text/xml" ) ? new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) : "";
			int start = content.indexOf( "<manifest" ), end = content.indexOf( "</manifest>" );
			if ( start >= 0 && end > start ) {
				xml.append( ">\n   " ).append( content, start, end + 11 ).append( "\n  </entry>\n" );
			} else {
				xml.append( "/>\n" );
			}
		}
		xml.append( " </updated>\n <deleted>\n" );
		for ( Map.Entry<String,long[]> gone : deleted.entrySet() ) {
			if ( index == null || !gone.getKey().startsWith( dir ) ) continue;
			String name = gone.getKey().substring( dir.length() );
			int owner = name.indexOf( '$' );
			if ( name.contains( "/" ) || gone.getValue()[0] < from
					|| !name.substring( owner + 1 ).matches( glob ) ) continue;
			xml.append( "  <entry" ).append( attribute( "name", name.substring( owner + 1 ) ) ).append( attribute( "owner", name.substring( 0, owner ) ) )
				.append( attribute( "modified", "" + gone.getValue()[1] ) ).append( "/>\n" );
		}
		return xml.append( " </deleted>\n</list>\n" ).toString();
	}

	/** Where the last segment holds no $, the stored name is the owner's. */
	private static String stored( String path, String owner ) {
		String clean = clean( path );
		int slash = clean.lastIndexOf( '/' );
		if ( owner == null || clean.substring( slash + 1 ).contains( "$" ) ) return clean;
		return clean.substring( 0, slash + 1 ) + owner + "$" + clean.substring( slash + 1 );
	}

	/** A leading / and doubled / mean nothing. */
	private static String clean( String path ) {
		return path.replaceAll( "/+", "/" ).replaceAll( "^/", "" );
	}

	private static File metaFile( File file ) {
		return new File( file.getParentFile(), "META." + file.getName() );
	}

	private static String attribute( String name, String value ) {
		return value.isEmpty() ? "" : " " + name + "=\"" + escape( value ) + "\"";
	}

	private static String escape( String text ) {
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
	}

	private static byte[] line( String line ) {
		return ( line + "\n" ).getBytes( StandardCharsets.UTF_8 );
	}

	private static byte[] concat( byte[] first, byte[] second ) {
		byte[] both = Arrays.copyOf( first, first.length + second.length );
		System.arraycopy( second, 0, both, first.length, second.length );
		return both;
	}
}
