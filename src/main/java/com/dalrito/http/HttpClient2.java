/*
 * Sends requests to paths under a fixed base URL over HttpURLConnection and copies each response
 * body into a stream. postText, postJson, getJson and download prepare the body and output, and
 * all of them go through execute. execute builds the connection with buildConnection and
 * openConnection and follows temporary redirects itself. It turns 5xx replies into IOException and
 * other non-2xx replies into ApiException. Subclasses can override execute to wrap this path, and
 * download shares one MessageDigest across calls, resetting it after each one.
 */
package com.dalrito.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient2 {

	/**
	 * Prefix for every request URL; openConnection also uses it to decide which HTTPS connections
	 * get the configured socket factory.
	 */
	private final String m_baseUrl;
	/**
	 * May be null, in which case download returns null instead of a digest.
	 */
	private final MessageDigest m_digest;
	private final TlsConfig m_sslConfig;

	public HttpClient2(String baseUrl, MessageDigest digest, TlsConfig sslConfig) {
		m_baseUrl = baseUrl;
		m_digest = digest;
		m_sslConfig = sslConfig;
	}
	
	/**
	 * Encodes the body as UTF-8, gzips it when asked, and returns the whole reply decoded with the
	 * platform default charset; a null body sends no request body at all.
	 */
	private String postBody(String uri, String body, boolean compressedBody, String contentType) throws ApiException, IOException {
		byte[] bytes = null;
		if (body != null) {
			bytes = body.getBytes("UTF8");
			if (compressedBody) {
            	ByteArrayOutputStream compressedBuffer = new ByteArrayOutputStream();
    			GZIPOutputStream gzipStream = new GZIPOutputStream(compressedBuffer);
    			gzipStream.write(bytes);
    			// Closing the gzip stream writes its trailer; reading the buffer before this would
    			// give an incomplete gzip stream.
    			gzipStream.close();
				bytes = compressedBuffer.toByteArray();
			}
		}

		// Read response
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// compressedBody is passed as acceptGzipped, so a gzipped body goes out with a gzip
		// Content-Encoding header and a plain one asks for an identity response encoding.
		execute(uri, response, bytes, compressedBody, contentType);

		return response.toString();
	}
	
	/**
	 * Both connect and read time out after 60 seconds.
	 */
	private HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		final int kTimeout = 60000;
		conn.setConnectTimeout(kTimeout);
		conn.setReadTimeout(kTimeout);
		
		// Only HTTPS URLs under the base URL get the socket factory built from m_sslConfig; a
		// redirect to another host keeps the platform default.
		if (url.getProtocol().equals("https") && url.toString().startsWith(m_baseUrl)) {
			((HttpsURLConnection)conn).setSSLSocketFactory(SslFactories.socketFactory(m_sslConfig));
		}
		
		return conn;
	}
	
	private boolean isFailureCode(int responseCode) {
		// Any 2xx code gives 2 when divided by 100 and so counts as success, for example
		// 204 / 100 = 2. The value -1, meaning no valid response code, is not treated as a failure.
		return (responseCode != -1) && ((responseCode / 100) != 2);
	}

	private HttpURLConnection buildConnection(String uri) throws IOException {
		// Insert a slash between base URL and URI unless the URI starts with one
		String url = m_baseUrl;
		// An empty URI also gets the slash, so "" maps to the base URL plus "/", and "a" and "/a"
		// give the same URL.
		if (uri.length() == 0 || uri.charAt(0) != '/')
			url += '/';
		url += uri;
		
		// Build connection
		try {
			return openConnection(new URL(url));
		} catch (MalformedURLException e) {
			// A malformed URL is treated as a caller error and surfaces unchecked rather than as
			// IOException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Streams the body straight into outFile and returns the digest of the written bytes, encoded
	 * by Hex.encode, or null when the client has no digest.
	 */
	public String download(String uri, File outFile) throws ApiException, IOException {
		OutputStream out = new FileOutputStream(outFile);
		if (m_digest != null)
			out = new DigestOutputStream(out, m_digest);
		
		// The body is written through the digest stream, so the digest covers exactly the bytes
		// stored in the file.
		execute(uri, out, null, true, null);
		
		try {
			// digest() is taken here, before the finally block resets it.
			return m_digest == null ? null : Hex.encode(m_digest.digest());
		} finally {
			if (out != null) {
				out.flush();
				out.close();
	        }
			
			// Resetting leaves the shared digest ready for the next download.
			if (m_digest != null)
				m_digest.reset();
		}
	}

	public String postText(String uri, String body, boolean gzip) throws ApiException, IOException {
		return postBody(uri, body, gzip, "text/plain; charset=UTF-8");
	}

	/**
	 * The JSON text goes out as application/json; the reply comes back as raw text and is not
	 * parsed.
	 */
	public String postJson(String uri, JSONObject body, boolean gzip) throws ApiException, IOException {
		return postBody(uri, body.toString(), gzip, "application/json");
	}

	/**
	 * Reads the whole reply into memory and parses it; a body that is not one JSON object throws
	 * JSONException.
	 */
	public JSONObject getJson(String uri) throws ApiException, IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		execute(uri, out, null, true, null);
		
		return new JSONObject(out.toString());
	}

	/**
	 * Runs one request, possibly over several connections, and writes a 2xx body to response.
	 * Headers and body are set inside the loop because each redirect opens a fresh connection that
	 * needs them again. Only 302 is followed. A 301, 303 or 307 falls to the default branch, where
	 * 301 / 100 = 3 makes isFailureCode true and throws ApiException(301, ...). A response code of
	 * -1 is read like a success.
	 */
	protected void execute(String uri, OutputStream response, byte[] body, boolean acceptGzipped, String contentType) throws ApiException, IOException {
		// Build and execute connection
		HttpURLConnection connection = buildConnection(uri);
		// Five passes allow at most four followed redirects; a fifth 302 leaves the loop and ends
		// in the 310 error below.
		final int kMaxRedirects = 5;
		int i;
		try {
			for (i = 0; i < kMaxRedirects; i++) {
				// Redirects are turned off so that a 302 lands in the switch below instead of
				// being followed by HttpURLConnection.
				connection.setInstanceFollowRedirects(false);
				
				// Set content type
				if (contentType != null)
					connection.setRequestProperty("Content-Type", contentType);
				
				// Set compression
				if (acceptGzipped)
					connection.setRequestProperty("Content-Encoding", "gzip");
				else
					connection.setRequestProperty("Accept-Encoding", "identity");
				
				// Write body
				if (body != null) {
					connection.setDoOutput(true);
					// Fixed-length streaming sends Content-Length and avoids buffering the body
					// inside the connection.
					connection.setFixedLengthStreamingMode(body.length);
					connection.getOutputStream().write(body);
				}
			    
			    // Follow redirections
				int responseCode = connection.getResponseCode();
				
				switch (responseCode) {
					case HttpURLConnection.HTTP_MOVED_TEMP: {
						String newUrl = connection.getHeaderField("Location");
						if (newUrl == null || newUrl.length() == 0)
							throw new ApiException(HttpURLConnection.HTTP_MOVED_TEMP, "No redirect location");
						connection.disconnect();
						// A relative Location is resolved against the current URL, and the new
						// connection passes through openConnection for timeouts and TLS setup.
						connection = openConnection(new URL(connection.getURL(), newUrl));
						break;
					}
					
					default:
						// Server errors become IOException, which RetryingHttpClient retries;
						// other failures become ApiException, which it does not catch.
						if (500 <= responseCode && responseCode <= 599)
							throw new IOException(connection.getResponseMessage());
						else if (isFailureCode(responseCode)) 
							throw new ApiException(responseCode, connection.getResponseMessage());
						else {
							InputStream in = null;
							try {
								in = connection.getInputStream();
								if (in != null) {
									// Copies the body in 64 KiB chunks until read returns -1 at
									// end of stream.
									byte[] bytes = new byte[65536];
									int length = in.read(bytes);
									while (length > 0) {
										response.write(bytes, 0, length);
										length = in.read(bytes);
									}
							    }
							} finally {
								if (in != null)
									in.close();
							}
							return;
						}
				}
			}
		} finally {
			// Disconnects whichever connection is current, whether the method returns, throws or
			// leaves the loop.
			connection.disconnect();
		}
		
		// Reached only when the loop ran out without returning.
		if (i >= kMaxRedirects)
			throw new ApiException(310, "Too many redirects");
	}

}
