/*
 * Sends one HTTP POST on a worker thread and reports progress through the public state field.
 * start builds a form-feed-separated body ending with a checksum key, sets STATE_LOADING and
 * starts a thread whose run calls sendRequest. sendRequest writes the body, reads the whole
 * response, and on 200 fills position, serial and the info strings through extractValue. On 301,
 * 302 or 303 it follows Location by calling itself, up to MAX_REDIRECTS times. cancel can close
 * the connection from another thread, and sendRequest checks cancelled before it sets STATE_ERROR.
 * The serial taken from one response goes into the next request body.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequestTask implements Runnable {

	public int state = 0;
	
	static public final int  STATE_IDLE     =0;
	static public final int  STATE_LOADING  =1;
	static public final int  STATE_DONE     =2;
	static public final int  STATE_ERROR    =3;
	static public final int  STATE_CANCELED =4;
	
	public String  url; 
	
	private static final int MAX_REDIRECTS = 2;
	private int redirectCount;
	public boolean redirected;
	
	private DeepAbyssMIDlet midlet;
	private GameSettings settings;
	
	public static final char       SEPARATOR   = '\f';
	/**
	 * Entries 9 to 12 are written with a grid index and "=" after them, e.g. n0=.
	 */
	public static final String[]   PARAM_KEYS  = { "v=", "srl=", "m=", "gn=", "gv=", "ng=", "usr=", "pwd=", "lang="
        , "n", "l", "d", "s", "key=", "pos=", "infLogin=" ,"infHelp=", "infMore=" };
    /**
     * Sent as the v= value and passed as the seed to encodeChecksum.
     */
    private static final int CHECK_SEED = 11;
    public static final String  KEY_POS     = "pos=";
    public static final String  KEY_SRL     = "srl=";
    public static final String  KEY_INF_LOGIN     = "infLogin=";
    public static final String  KEY_INF_HELP     = "infHelp=";
    public static final String  KEY_INF_MORE     = "infMore=";
    public static final String  BLANK_NAME = "   ";
    public static final String  NO_VALUE   = "-99";
	
	HttpConnection connection = null;
	DataOutputStream requestStream;
    ByteArrayOutputStream responseBuffer;
	DataOutputStream      dataStream;
	boolean cancelled;
	
	private Thread worker;
	private String requestBody;
	private String responseBody;
	public String  position;
	public String  serial;
	public String  loginInfo;
	public String  helpInfo;
	public String  moreInfo;

	public HttpRequestTask( DeepAbyssMIDlet midlet, GameSettings settings )
	{
		this.midlet   = midlet;
		this.settings = settings;
	}

	public void run() {
		sendRequest();
	}

	public static final int NONE = 0;
	/**
	 * Sent when no serial is known yet: "srl=" followed by a NUL character.
	 */
	public static final String SRL_NULL_KEY           = "srl=\0"; 

	public void start( NamedRange[] ver, String url, String user, String pass, String lang )
	{
		this.url = url;
		this.redirected    = false;
		this.redirectCount = 0;
		this.requestBody = buildRequestBody( ver, user, pass, lang );
		// A new request starts from loading, never from the last request's result.
		state = STATE_LOADING;
		cancelled = false;
		worker  = new Thread( this );
		worker.start();
	}

	
	private static final int  HTTP_OK                 = 200;     
	private static final int  HTTP_UNAUTHORIZED       = 401;  
	private static final int  HTTP_MOVED_PERMANENTLY  = 301;  
	private static final int  HTTP_FOUND              = 302;  
	private static final int  HTTP_SEE_OTHER          = 303;  
	/**
	 * Static, so it holds the code from the last response read by any instance.
	 */
	static int responseCode;

	private void sendRequest() {
		if(cancelled) return;
		InputStream is = null;
		OutputStream os = null;
		try {
			// On a redirect this method calls itself while the old connection is still open, so it
			// is closed here first.
			if(connection!=null) { connection.close( ); connection=null; };
			connection = (HttpConnection)Connector.open( this.url );
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty( "Content-Type", "text/plain" );
			connection.setRequestProperty( "User-Agent", midlet.getUserAgent( )  );
			connection.setRequestProperty( "Content-Language", this.settings.languageCode );
			os = connection.openOutputStream();
			requestStream = new DataOutputStream(os); 
            byte[] b = requestBody.getBytes("UTF-8");
            String sRequest = new String(b, "UTF-8");
			// writeUTF writes a two-byte length and modified UTF-8. A body over 65535 encoded
			// bytes throws and ends in STATE_ERROR.
			requestStream.writeUTF( sRequest );
			requestStream.close();
			requestStream = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			if(cancelled) return;
			state = STATE_ERROR;
			try {if(os!=null)os.close();}catch(Exception e2){}
			closeConnection();
			if(cancelled) return;
			return;
		}

		if(cancelled) return;
		try {
			is = connection.openInputStream();
			responseCode = connection.getResponseCode();
			int ch;
			StringBuffer b = new StringBuffer();
            long len = 0;
            int totalLen=0;
            long length = connection.getLength();
            if (length != -1) {
				// Reads exactly length bytes. A read of -1 appends nothing, but the loop still
				// runs to length.
				for ( int i=0; i<length; ++i ) {
					if( ( ch=is.read( ) )!=-1 ) { 
						b.append( (char)ch ); 
					} 
				}
            }
            else {

                // Length unknown: read until the end of the stream
                while((ch=is.read() ) != -1) { 
                    long actual = is.available();
                    b.append((char)ch);
                }
            }
			
			// Each byte was stored as one char, so this re-encodes them with the platform default
			// encoding and then decodes the result as UTF-8.
			responseBody = new String( b.toString( ).getBytes( ), "UTF-8" );
			is.close( );

			switch (responseCode) {
			case HTTP_OK: {
				this.position = extractValue( KEY_POS );
				this.serial   = extractValue( KEY_SRL );

				this.loginInfo    = extractValue( KEY_INF_LOGIN );
				this.helpInfo     = extractValue( KEY_INF_HELP );
				this.moreInfo     = extractValue( KEY_INF_MORE );
                break;
			}
			// Only a 301 sets redirected. It then shares the redirect path with 302 and 303.
			case HTTP_MOVED_PERMANENTLY:
				this.redirected = true;  
				// fall through
			case HTTP_SEE_OTHER:
			case HTTP_FOUND:
				url = connection.getHeaderField( "Location" );
				// check for infinite redirects
				if ( ++redirectCount > MAX_REDIRECTS ) {
					closeConnection();
					state = STATE_ERROR;
                    return;
				}
				// Resends the same requestBody to the new url. The return keeps this frame from
				// overwriting the state that the nested call set.
				sendRequest( );
				return;
			}
		} catch (Exception e) {
			e.printStackTrace( );
			try { if( is != null) is.close( ); }
			catch( Exception e2 ) { }
			closeConnection();
			if( this.cancelled ) return;
			state = STATE_ERROR;
			return;
		} 
		// Any code not handled above, 401 included, ends here as STATE_DONE with the parsed fields
		// left unchanged.
		closeConnection();
		state = STATE_DONE;
	}

	private void closeConnection( ) {
		HttpConnection c = connection;
		connection = null;
		try { if( c != null ) c.close( ); }
		catch( Exception e ) { }
	}

	
	
	
	
	/**
	 * Runs on the caller's thread. Closing the connection makes the worker's pending I/O fail, and
	 * the worker then sees cancelled.
	 */
	public void cancel( ) {
		cancelled = true;
		state = STATE_CANCELED;
		try {
			if(connection!=null) {
                connection.close( ); connection=null;
                if(requestStream!=null ){requestStream.close( ); requestStream=null;}
                if(dataStream!=null ){dataStream.close( ); dataStream=null;}
                if(responseBuffer!=null ){responseBuffer.close( ); responseBuffer=null;}
            }
		} catch(Exception e) { }
	}
    
	private String extractValue( String key ) {
		int pos = responseBody.indexOf( key );
		// When the key is missing, pos is -1 and this search starts at 0, but the result is
		// discarded by the check below. Example: "pos=12\fsrl=ab\f" with "pos=" gives pos 0, end
		// 6, value "12".
		int end = responseBody.indexOf( SEPARATOR, pos );
		if ( pos == -1 )
		 return null;
		if( end == -1)  end = responseBody.length( );
		return responseBody.substring( pos + key.length( ), end );
	}

	
    /**
     * Writes every field as key=value followed by SEPARATOR, then appends a checksum of all text
     * before it.
     */
    private String buildRequestBody( NamedRange[] ranges, String username, String password, String lang ) {
        StringBuffer request = new StringBuffer( );
        int numGrids = 0;
        for ( int i=0, len = ranges.length; i < len; ++i ) {
        	// Only the leading ranges count. The first range with start <= 0 ends the list.
        	if( ranges[ i ].start <= NONE )  break;
        	numGrids++;
        }
        request.append( PARAM_KEYS[ 0 ] ); request.append( CHECK_SEED ); 
            request.append( SEPARATOR  );
        // serial is filled from an earlier 200 response on this same instance.
        if(this.serial!=null ) {
        	request.append( PARAM_KEYS[ 1 ] );  request.append( this.serial );
        } else {
            request.append( SRL_NULL_KEY  );
        }
            request.append( SEPARATOR  );
        String model = this.midlet.getPlatform( );
            request.append( PARAM_KEYS[ 2 ] );  request.append( model );
            request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 3 ] );  request.append( this.midlet.appName );
            request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 4 ] );  request.append( this.midlet.appVersion );
            request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 5 ] );  request.append( numGrids );
            request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 6 ] );  request.append( username );
            request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 7 ] );  request.append( password );
            request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 8 ] );  request.append( lang );
            request.append( SEPARATOR  );
        for ( int i=0; i<numGrids; ++i ) {
            request.append( PARAM_KEYS[ 9 ] ); request.append( i ); request.append( "=" );
            String name = ranges[ i ].name;
            // An empty name is sent as three spaces, so the field is never empty.
            if(name.length() ==0) name = BLANK_NAME;
            request.append( name );
                request.append( SEPARATOR  );
            // Per grid the order is n, d, l, s, and every d value is NO_VALUE.
            request.append( PARAM_KEYS[ 11 ] ); request.append( i ); request.append( "=" );
            request.append( NO_VALUE );
                request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 10 ] ); request.append( i ); request.append( "=" );
            request.append( ranges[ i ].start );
                request.append( SEPARATOR  );
            request.append( PARAM_KEYS[ 12 ] ); request.append( i ); request.append( "=" );
            request.append( ranges[ i ].end );
                request.append( SEPARATOR  );
        }
        String req = request.toString( );
        // Computed before the key= field is added, so the checksum covers every earlier field and
        // separator.
        String checksum = encodeChecksum( req, CHECK_SEED );
        request.append( PARAM_KEYS[ 13 ] );  request.append( checksum );
            request.append( SEPARATOR  );
        return request.toString( );
    }
    
    static final int[] DIGIT_MAP = { 0x08, 0x09, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 }; 
    /**
     * Example: char codes summing to 305 give digits 3, 0, 5, which map to 1, 8, 3, producing
     * "138035" and sum 20. Then "20" is put in front and a '0' pad added, giving "020138035".
     */
    public String encodeChecksum( String input, int seed )
    {
        char[] s = input.toCharArray( );
        int sum = 0;
        int checksum=0;
        for( int i=0; i<s.length; ++i )
        {
            checksum+=s[ i ];
        }

        char[] ca = Integer.toString( checksum ).toCharArray( );
        StringBuffer sb = new StringBuffer( );

        for( int i=0; i<ca.length; ++i )
        {
            sb.append( DIGIT_MAP[ ca[ i ] - '0' ] );
            sum += DIGIT_MAP[ ca[ i ] - '0' ];
            sb.append( ca[ i ] );
            sum += ca[ i ] - '0';
        }
        sb.insert( 0, sum );
        // Pads a two-digit sum to three digits. A one-digit sum would still give only two.
        if( sum < 100 ) sb.insert( 0, '0' );
        
        // Only this seed adds a parity digit in front: '1' for an even sum, '0' for an odd one.
        if( seed == CHECK_SEED + 1 )
        {
            if( sum % 2 == 0) sb.insert( 0, '1' );
            else sb.insert( 0, '0' );
        }
        return sb.toString( );
    }
	
    
	
	
}
