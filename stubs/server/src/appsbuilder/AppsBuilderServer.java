// Stand-in for the AppsBuilder server (a server that can't be had here): the JDK's HTTP server
// answering the app's paths from a data folder. Start it with
//   java stubs/server/src/appsbuilder/AppsBuilderServer.java [port] [data folder]
// or in-process with AppsBuilderServer.start. It prints one line per request and keeps them.
package appsbuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves HTTP on localhost through one handler that reads the query string into a Request, then
 * reads the body as multipart when the Content-Type names a boundary, or as a URL-encoded form
 * otherwise; uploads keep only their file name and size. The second path segment picks the reply:
 * file contents from the data folder, a 1 or 0 flag from checks on the fields or data files, JSON
 * from the small json writer with its keys sorted, or a 404 with no body for any other segment.
 */
public class AppsBuilderServer
{
	/** One request as it arrived: its fields, and each file's name and size. */
	public static class Request
	{
		public final String method;
		public final String path;
		public final Map<String, String> fields = new TreeMap<>();
		public final Map<String, Map<String, Object>> files = new TreeMap<>();

		Request( String method, String path )
		{
			this.method = method;
			this.path = path;
		}

		@Override
		public String toString()
		{
			return method + " " + path + " " + fields + ( files.isEmpty() ? "" : " " + files );
		}
	}

	public final List<Request> requests = Collections.synchronizedList( new ArrayList<>() );
	private final HttpServer server;
	private final Path data;

	private AppsBuilderServer( int port, Path data ) throws IOException
	{
		this.data = data;
		server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
		server.createContext( "/", this::handle );
	}

	public static AppsBuilderServer start( int port, Path data ) throws IOException
	{
		AppsBuilderServer s = new AppsBuilderServer( port, data );
		s.server.start();
		return s;
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public static void main( String[] args ) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8089;
		start( port, Paths.get( args.length > 1 ? args[1] : "stubs/server/data" ) );
		System.out.println( "AppsBuilder stand-in server on http://localhost:" + port );
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		Request request = new Request( exchange.getRequestMethod(), exchange.getRequestURI().getPath() );
		readForm( exchange.getRequestURI().getRawQuery(), request );
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf( exchange.getRequestHeaders().getFirst( "Content-Type" ) );
		Matcher boundary = Pattern.compile( "boundary=(\\S+)" ).matcher( type );
		if( boundary.find() )
			readMultipart( new String( body, StandardCharsets.ISO_8859_1 ), boundary.group( 1 ), request );
		else
			readForm( new String( body, StandardCharsets.UTF_8 ), request );
		System.out.println( request );
		requests.add( request );

		byte[] answer = answer( request );
		exchange.sendResponseHeaders( answer == null ? 404 : 200, answer == null ? -1 : answer.length );
		if( answer != null )
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( answer );
			}
		exchange.close();
	}

	/** The answer computed from the request and the data folder; null for 404. */
	private byte[] answer( Request request ) throws IOException
	{
		String[] p = request.path.split( "/" );
		Map<String, String> f = request.fields;
		String text;
		switch( p.length > 1 ? p[1] : "" )
		{
			case "app":
				return read( p[2], "app.json" );
			case "images":
				return read( "images", p[2] );
			case "push":
				text = flag( Files.isDirectory( data.resolve( p[3] ) ) && !isEmpty( f.get( "registrationid" ) ) );
				break;
			case "facebook":
				text = flag( !isEmpty( f.get( "access_token" ) ) );
				break;
			case "mailinglist":
				text = flag( !isEmpty( f.get( "email" ) ) );
				break;
			case "promo":
				byte[] promo = read( p[2], "promo.html" );
				text = json( Map.of( "message", promo == null ? "" : new String( promo, StandardCharsets.UTF_8 ) ) );
				break;
			case "login":
				byte[] users = read( p[2], "users.txt" );
				String user = f.get( "username" ) + ":" + f.get( "password" );
				text = flag( users != null && new String( users, StandardCharsets.UTF_8 ).lines().anyMatch( user::equals ) );
				break;
			case "logout":
				text = "1";
				break;
			case "form":
				text = json( Map.of( "form", p[2], "fields", f, "files", request.files ) );
				break;
			case "feed":
				Map<String, Object> feed = new TreeMap<>( f );
				if( f.containsKey( "url" ) )
					feed.put( "url", URLDecoder.decode( f.get( "url" ), StandardCharsets.UTF_8 ) );
				text = json( feed );
				break;
			default:
				return null;
		}
		return text.getBytes( StandardCharsets.UTF_8 );
	}

	private byte[] read( String folder, String name ) throws IOException
	{
		Path file = data.resolve( folder ).resolve( name );
		return Files.isRegularFile( file ) ? Files.readAllBytes( file ) : null;
	}

	private static void readForm( String form, Request request )
	{
		if( isEmpty( form ) )
			return;
		for( String pair : form.split( "&" ) )
		{
			String[] kv = pair.split( "=", 2 );
			request.fields.put( URLDecoder.decode( kv[0], StandardCharsets.UTF_8 ),
					kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
		}
	}

	/** Reads a multipart/form-data body kept as ISO-8859-1 text, so that bytes map one to one. */
	private static void readMultipart( String body, String boundary, Request request )
	{
		for( String part : body.split( "--" + Pattern.quote( boundary ) ) )
		{
			int headersEnd = part.indexOf( "\r\n\r\n" );
			if( headersEnd < 0 )
				continue;
			String headers = part.substring( 0, headersEnd );
			String content = part.substring( headersEnd + 4, part.length() - 2 );
			Matcher name = Pattern.compile( " name=\"([^\"]*)\"" ).matcher( headers );
			Matcher file = Pattern.compile( "filename=\"([^\"]*)\"" ).matcher( headers );
			if( !name.find() )
				continue;
			if( file.find() )
				request.files.put( name.group( 1 ), Map.of( "name", file.group( 1 ), "size", content.length() ) );
			else
				request.fields.put( name.group( 1 ), new String( content.getBytes( StandardCharsets.ISO_8859_1 ), StandardCharsets.UTF_8 ) );
		}
	}

	private static String flag( boolean ok )
	{
		return ok ? "1" : "0";
	}

	private static boolean isEmpty( String s )
	{
		return s == null || s.isEmpty();
	}

	/** JSON text of strings, numbers and maps of them. */
	private static String json( Object value )
	{
		if( value instanceof Number )
			return value.toString();
		if( value instanceof Map )
		{
			StringBuilder out = new StringBuilder( "{" );
			for( Map.Entry<?, ?> e : new TreeMap<Object, Object>( (Map<?, ?>) value ).entrySet() )
				out.append( out.length() > 1 ? "," : "" ).append( json( e.getKey() ) ).append( ':' ).append( json( e.getValue() ) );
			return out.append( '}' ).toString();
		}
		StringBuilder out = new StringBuilder( "\"" );
		for( char c : value.toString().toCharArray() )
			out.append( c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format( "\\u%04x", (int) c ) : String.valueOf( c ) );
		return out.append( '"' ).toString();
	}
}
