/*
 * Downloads an RDF document over HTTP and loads it into a named graph. execute rebuilds a plain
 * http URL from the host, port and path of the stored URI and sends any user info as Basic
 * authorization. For authmode=ntlm it also installs a per-connection Authenticator built from the
 * domain, userName and password query parameters. The whole body is read into memory, gunzipped
 * when the server says so and decoded with the charset charsetOf finds in Content-Type. It is then
 * re-encoded as UTF-8 and handed to the driver with the optional format. The static block
 * registers the class for the "http" scheme with the LoadCommand factory.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import java.util.Base64;

public class HTTPLoadCommand extends LoadCommand {

	private static final Logger _log = Logger.getLogger(HTTPLoadCommand.class);

	static {
		// Register with the factory.
		LoadCommand.addLoadCommand("http", HTTPLoadCommand.class);
	}

	public HTTPLoadCommand(String graph, String _uri) {
		super(graph, _uri);
	}

	/**
	 * Scans the ';'-separated Content-Type parameters for "charset", matched case-insensitively
	 * with quotes stripped from the value. For example, "text/turtle; charset=\"ISO-8859-1\""
	 * yields ISO-8859-1. A null header, a missing charset parameter or every name Charset.forName
	 * rejects falls back to the platform default, and each rejected name is logged as a warning.
	 */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				// The limit of 2 keeps any further '=' inside the value.
				String[] keyValue = param.trim().split("=", 2);
				if (keyValue.length == 2 && keyValue[0].trim().equalsIgnoreCase("charset")) {
					try {
						return Charset.forName(keyValue[1].trim().replace("\"", ""));
					} catch (IllegalArgumentException e) {
						_log.warn("Unsupported charset: " + keyValue[1]);
					}
				}
			}
		}
		return Charset.defaultCharset();
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		try {
			URI uri = new URI(_uri);
			// The query and user info are not carried into this URL. A port of -1, from a URI
			// without one, makes URL use the http default.
			URL downloadFrom = new URL("http", uri.getHost(), uri.getPort(), uri.getPath());
			URLConnection conn = downloadFrom.openConnection();
			conn.setDoInput(true);
			String authority = uri.getAuthority();
			// User info is everything before the last '@', so "user:pw@host:8080" gives
			// credentials "user:pw". getBytes() encodes them with the platform default charset
			// before Base64.
			if (authority.lastIndexOf('@') > -1) {
				String credentials = authority.substring(0, authority.lastIndexOf('@'));
				final String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
				conn.setRequestProperty ("Authorization", authorization);
			}
			String query = uri.getQuery();
			String[] queryParams = (query != null) ? query.split("&") : new String[0];
			Map<String,String> queryParamMap = new HashMap<String,String>();
			for (String p : queryParams) {
				// A pair without exactly one '=' is dropped, and a repeated key keeps its last
				// value.
				String[] keyValue = p.split("=");
				if (keyValue.length == 2) queryParamMap.put(keyValue[0], keyValue[1]);
			}
			
			// Only the exact lower-case value "ntlm" enables this branch. The checks below run in
			// order, so only the first missing parameter is reported.
			if (queryParamMap.containsKey("authmode") && queryParamMap.get("authmode").equals("ntlm")) {
				// authentication for ntlm mode
				final String domain = queryParamMap.get("domain");
				final String userName = queryParamMap.get("userName");
				final String password = queryParamMap.get("password");
				// check if domain, username and password have been provided
				if (domain == null) {
					_log.error("'domain' parameter is missing");
					throw new TripleStoreException(TripleStoreException.INVALID_URI, "'domain' parameter is missing");
				} else if (userName == null) {
					_log.error("'userName' parameter is missing");
					throw new TripleStoreException(TripleStoreException.INVALID_URI, "'userName' parameter is missing");
				} else if (password == null) {
					_log.error("'password' parameter is missing");
					throw new TripleStoreException(TripleStoreException.INVALID_URI, "'password' parameter is missing");
				}
				final String host = uri.getHost();
				// Set on this connection only; a proxy that asks is answered by the default
				// authenticator, as for every other connection.
				((HttpURLConnection) conn).setAuthenticator(new Authenticator() {
				    @Override
				    public PasswordAuthentication getPasswordAuthentication() {
				        if (getRequestorType() == RequestorType.PROXY) {
				            return Authenticator.requestPasswordAuthentication(null, getRequestingHost(), getRequestingSite(),
				                    getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
				                    getRequestingURL(), RequestorType.PROXY);
				        }
				        // Credentials go only to the host named in the URI, compared
				        // case-insensitively. A challenge from any other host gets null, meaning
				        // no credentials.
				        if (host == null || !host.equalsIgnoreCase(getRequestingHost())) {
				            return null;
				        }
				        return new PasswordAuthentication(domain + "\\" + userName, password.toCharArray());
				    }
				});
			}
			conn.connect();
			// HttpURLConnection throws FileNotFoundException for a 404 or 410 response, and that
			// is mapped to INTERNAL_ERROR below.
			InputStream is = conn.getInputStream();
			String result;
			try {
				String contentEncoding = conn.getContentEncoding();
				// Only gzip is unwrapped; any other content encoding is read as sent.
				if ("gzip".equalsIgnoreCase(contentEncoding)) {
					is = new GZIPInputStream(is);
				}
				// the URI may carry credentials, so only the plain download URL is logged
				_log.info("Download from " + downloadFrom.toString());
				// The whole body is held in memory as one String before any loading starts.
				result = new String(is.readAllBytes(), charsetOf(conn.getContentType()));
			} finally {
				// Closing the outer stream also closes the connection stream it wraps when gzip
				// applies.
				is.close();
			}
			_log.info("Download finished.");
			String format = (queryParamMap.containsKey("format")) ? queryParamMap.get("format").toUpperCase() : null; 
			long start = System.currentTimeMillis();
			// Text decoded with the server's charset is re-encoded as UTF-8 here, so the driver
			// receives UTF-8 bytes whatever the source encoding.
			driver.loadOntology(_namedGraph, new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8"))), format);
			long end = System.currentTimeMillis();
			double dtime = (double) (end - start) / 1000;
			_log.info("File imported: " + downloadFrom.toString());
			_log.info("LOAD duration: " + dtime + " s");
		} catch (URISyntaxException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INVALID_URI, e.getMessage());
		} catch (FileNotFoundException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} catch (TripleStoreException e) {
			_log.error(e);
			throw e;
		} catch (MalformedURLException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INVALID_URI, e.getMessage());
		} catch (IOException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} 
	}
	
}
