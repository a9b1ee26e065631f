/*
 * Sends a string as the body of an HTTP or HTTPS POST to one fixed host and resource, and returns
 * the server's reply. setupConnection builds the connection. executePost writes the body and
 * checks the status phrase. streamData joins the reply into one string, and sendPostQuery chains
 * these steps and accepts only a reply shaped like a tag. getPort sends the same kind of POST to
 * find the working port: on a "Found" reply it switches this sender to HTTPS and to the port in
 * the Location header, so later calls on the same object use them.
 */
package com.cisco.ucsm.hpom.common.connect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpQuerySender {
	
	private String hostname;
	private String resourceName;
	/**
	 * Chooses the URL scheme in setupConnection and whether the keystore-backed socket factory is
	 * installed; getPort may set it to true.
	 */
	private boolean secureFlag;
	/**
	 * A value of -1, set by the three-argument constructor, makes URL use the scheme's default
	 * port (80 or 443); getPort may replace it.
	 */
	private int port;
	/**
	 * Connect timeout in milliseconds for every connection this sender opens.
	 */
	private int timeout;
	private final String HTTPS="https";
	private final int DEFAULT_SSL_PORT = 443; 
	private final String HTTP = "http";
	/**
	 * The dot does not match line breaks, but streamData drops them. The pattern therefore checks
	 * that the whole trimmed reply starts with '<' and ends with '>': "<a/>" passes, while "" and
	 * "ok" fail.
	 */
	private final Pattern validXML = Pattern.compile("^<.*>$");
	
	/**
	 * Delegates with port -1, so the URL falls back to the scheme's default port.
	 */
	public HttpQuerySender(String hostname,String resourceName, boolean isSecure) {
		this(hostname, resourceName, isSecure, -1);
		timeout = 5000; //Timeout in milliseconds
	}
	public HttpQuerySender(String hostname,String resourceName, boolean isSecure, int port) {
		this.hostname = hostname;
		this.resourceName = resourceName;
		this.secureFlag = isSecure;
		this.port = port;
		timeout = 5000;
	}
	/**
	 * Set up the connection
	 * @param dataLength length of the request body
	 * 
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	public HttpURLConnection setupConnection(int dataLength) throws IOException, MalformedURLException
	{
		URL connURL;
		if(secureFlag) {
			connURL = new URL(HTTPS, hostname, port, resourceName);
		}else {
			connURL = new URL(HTTP, hostname, port, resourceName);
		}
		HttpURLConnection httpConn = null;
		if(secureFlag)
		{
			// Loads the keystore file and wraps its trust manager, so the TLS context below trusts
			// what that keystore trusts; reloadKeyStore throws IllegalStateException if the file
			// cannot be loaded.
			KeyStore keyStore = SSLConnection.reloadKeyStore();
			SSLConnection.CustomTrustManager tm = (SSLConnection.CustomTrustManager)SSLConnection.reloadTM(keyStore);
			SSLSocket socket = null;
			try
			{
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] {tm}, null);
				SSLSocketFactory factory = sslContext.getSocketFactory();
				// Sets the default factory for every HttpsURLConnection created afterwards in this
				// JVM, including the one opened below, so this is JVM-wide state shared with any
				// other HTTPS code.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());					
				System.out.println("Opening connection to " + hostname + ":" + port + "...");
				// A probe socket that is opened and closed at once. Any exception here or in the
				// context setup above is only printed, and the method goes on to open the real
				// connection.
				socket = (SSLSocket) factory.createSocket(hostname, port);
				socket.setSoTimeout(10000);
				socket.close();
			}catch(Exception e)
			{
				System.out.println("exception " + e.getMessage());
			}
			
			// Opening does not contact the server yet; the caller's connect() or getOutputStream()
			// does.
			httpConn = (HttpsURLConnection)connURL.openConnection();
			httpConn.setRequestMethod( "POST" );
			httpConn.setAllowUserInteraction(false);
			// The callers pass query.length(), so this header carries the character count of the
			// query.
			httpConn.setRequestProperty("Content-Length",Integer.toString(dataLength));
			httpConn.setDoOutput( true ); 
			// Only the connect phase is bounded; no read timeout is set on this connection.
			httpConn.setConnectTimeout(timeout);
			((HttpsURLConnection)httpConn).setHostnameVerifier(new HostnameVerifier() {
				// asked only when the host name does not match the server's certificate
				public boolean verify(String hostname, SSLSession session) {
					return false;
				}
			});
		}
		else
		{
			// Same settings as the HTTPS branch, without the socket factory and hostname verifier.
			httpConn = (HttpURLConnection)connURL.openConnection();
			httpConn.setRequestMethod( "POST" );
			httpConn.setAllowUserInteraction(false);
			httpConn.setRequestProperty("Content-Length",Integer.toString(dataLength));
			httpConn.setDoOutput( true ); 
			httpConn.setConnectTimeout(timeout);
		}
		return httpConn;
	}

	/**
	 * Process the inputStream obtained from the connection
	 * @param httpInputStream The input stream from the connection
	 * 
	 * @return the response as a single string
	 * @throws IOException 
	 */
	public String streamData(InputStream httpInputStream) throws IOException
	{
		// Decodes the reply with the platform default charset.
		BufferedReader httpInputReader = new BufferedReader(new InputStreamReader(httpInputStream));
		String responseString = "";
		String tempStr;
		
		// readLine strips line terminators, so lines are joined with no separator;
		// "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
		while((tempStr=httpInputReader.readLine())!=null)
			responseString = responseString + tempStr;
		
		return responseString;
	}

	/**
	 * Executes the post query on the server
	 * @param query
	 * 
	 * @return the input stream to be read by the streamData() method
	 * @throws Exception
	 */
	public InputStream executePost(final String query) throws Exception
	{
		HttpURLConnection httpConn = setupConnection(query.length());
		
			httpConn.connect();
			OutputStream httpOutputStream = httpConn.getOutputStream();
			// The body is encoded with the platform default charset.
			httpOutputStream.write(query.getBytes());
			httpOutputStream.close();

			// The empty default matters: if reading the status fails, the empty string fails the
			// "OK" check, and the caller gets "Response from server : " with no phrase.
			String responseCode = "";
			try
			{
				//This throws an exception when necessary
				responseCode = httpConn.getResponseMessage();
			}catch(Exception e){
			}
			// Compares the reason phrase, not the numeric status, ignoring case; a 200 sent with
			// another phrase is rejected.
			if(!responseCode.equalsIgnoreCase("OK"))
			{
				throw new IOException("Response from server : " + responseCode);
			}
			// The caller owns the returned stream and must close it; sendPostQuery does so after
			// streamData.
			InputStream stream = httpConn.getInputStream();
			return stream;		
	}

	private int getNewPort(String location) {
		String[] splitLocation = location.split(":");
		System.out.println("location is "+location);
		System.out.println("length is "+splitLocation.length);
		if(splitLocation.length==2)
		{
			//Use the default SSL port
			return DEFAULT_SSL_PORT;
		} else {
			// The port text runs up to the first '/', so a non-numeric port throws
			// NumberFormatException.
			String[] portAndPath = splitLocation[2].split("/");
			return Integer.parseInt(portAndPath[0]);
		}
	}

	/**
	 * 
	 * Obtains server response and returns it if the response looks like XML
	 * 
	 * @param query
	 * 
	 * @return the trimmed response
	 * @throws IOException
	 */
	public String sendPostQuery(String query) throws IOException, NotValidXMLException
	{
		InputStream httpInputStream = null;
		try {
			httpInputStream = executePost(query);
		} catch (Exception e) {
			// Wraps any non-IOException from executePost, so callers see only IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		String responseStr = streamData(httpInputStream);
		httpInputStream.close();

		// Trimming lets a reply with surrounding spaces or a final newline still pass the pattern.
		responseStr = responseStr.trim();
		
		Matcher matcher = validXML.matcher(responseStr);
		
	      if( matcher.matches() ){
	    	  
	      }else{
	    	  String errorMsg = "Not a valid XML Response : " + responseStr;
	         // A reply that fails the check is reported as an IOException carrying the reply text.
	         throw new IOException(errorMsg);
	      }

		return responseStr;
	}
	/**
	 * Repeats executePost's request but treats a "Found" reply as a redirect that reveals the
	 * port, not as a failure; it reads no body.
	 */
	public int getPort(final String query) throws IOException, NotValidXMLException, SocketTimeoutException {
		HttpURLConnection httpConn = setupConnection(query.length());
		
			httpConn.connect();
			OutputStream httpOutputStream = httpConn.getOutputStream();
			httpOutputStream.write(query.getBytes());
			httpOutputStream.close();

			String responseCode = "";
			try
			{
				//This throws an exception when necessary
				responseCode = httpConn.getResponseMessage();
			}catch(Exception e){
			}
			
			if(!responseCode.equalsIgnoreCase("OK"))
			{
				// "Found" is the reason phrase of status 302.
				if(responseCode.equalsIgnoreCase("Found"))
				{
					//get Redirected location
					String location = httpConn.getHeaderField("Location");
					// Changes this sender, so sendPostQuery calls made afterwards on this object
					// go to HTTPS and the redirected port.
					secureFlag = true;
					port = getNewPort(location);
					return port;
				}
				else
				{
					throw new IOException("Response from server : " + responseCode);
				}
			}
			else
			{
				// An "OK" reply keeps the current port, which is -1 for the three-argument
				// constructor.
				return port;
			}
	}
}
