/*
 * Interactive command-line client for a server's management endpoint. main prints a banner, sets
 * logging to ERROR, parses key=value arguments and passes host, port, credentials and console
 * encoding to runConsole. runConsole connects over JAX-RS and asks for credentials when the
 * server's global status says authentication is required. It then sends each typed line as a
 * command and prints the XML reply. A failure or the 'open' command sends it back to connect again
 * with new parameters. All XML parsing shares the static DocumentBuilder built in the static
 * block, which also chooses between native and pure-Java readline.
 */
package com.calvilia.triplestore.remoteconsole;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.management.ManagementEndpointInterface;
import com.calvilia.triplestore.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.log4j.PropertyConfigurator;
import org.gnu.readline.Readline;
import org.gnu.readline.ReadlineLibrary;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The Version annotation is read back in main to build the banner text.
 */
@Version(major = 0, minor = 52, patchlevel = 0, year = 2011)
public class TSRemoteConsole {

	/**
	 * Shared by parseAndPrintResult and checkAuthentication; it stays null if the parser
	 * configuration fails.
	 */
	private static DocumentBuilder db;
	private static final int DEFAULTPORT = 8080;

	static {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			db = factory.newDocumentBuilder();
			// never resolve external entities from server responses
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
		} catch (ParserConfigurationException e) {
			System.err.println(e.getMessage());
		}

		// Load the native GNU readline library
		try {
			Readline.load(ReadlineLibrary.GnuReadline);
			Readline.initReadline("tsrc");
		} catch (UnsatisfiedLinkError e) {
			// fall back to pure Java implementation
			System.out
					.println("Note: libJavaReadline.so not found. Use pure Java impl.");
			Readline.load(ReadlineLibrary.PureJava);
		}
	}

	public static void main(String[] args) throws FileNotFoundException,
			IOException {

		Version v = TSRemoteConsole.class.getAnnotation(Version.class);
		String ver = v.major() + "." + v.minor();
		// The patch level is shown only when it is non-zero: 0.52 with patch level 0 prints v0.52,
		// and with patch level 3 prints v0.52_3.
		String patchlevel = v.patchlevel() == 0 ? "" : "_" + v.patchlevel();
		System.out.println("-------------------------------------------------");
		System.out.println(" TSC remote console v" + ver + patchlevel + " ("
				+ v.year() + ")");
		System.out.println("-------------------------------------------------");
		System.out.println("Default port for local access is " + DEFAULTPORT
				+ ".");
		System.out
				.println("Use 'encoding' switch to configure charset on startup.");
		System.out.println();

		// Load logging config
		String logConfFile = Util.getModifiableFileLocation("log4j.properties");
		Properties logConf = new Properties();
		try (FileReader logConfReader = new FileReader(logConfFile)) {
			logConf.load(logConfReader);
		}
		// These settings override whatever the file says, so only errors from the application and
		// from CXF reach the console.
		logConf.setProperty("log4j.rootLogger", "ERROR, A1");
		logConf.setProperty("log4j.logger.org.apache.cxf", "ERROR, A1");
		PropertyConfigurator.configure(logConf);

		// parse command line parameters
		Map<String, String> params = new HashMap<String, String>();

		for (String arg : args) {
			// Only "key=value" and bare "key" arguments are kept. A bare key counts as "true", and
			// an argument such as "a=b=c" splits into three parts and is ignored.
			String[] keyValue = arg.split("=");
			if (keyValue.length == 2) {
				params.put(keyValue[0], keyValue[1]);
			} else if (keyValue.length == 1) {
				params.put(keyValue[0], "true");
			}
		}

		// check host, port, user, password
		String host = null;
		String user = null;
		String password = null;
		if (params.containsKey("host")) {
			host = params.get("host");
		}
		if (params.containsKey("user")) {
			user = params.get("user");
		}
		if (params.containsKey("password")) {
			password = params.get("password");
		}
		int port;
		if (params.containsKey("port")) {
			// A non-numeric port throws NumberFormatException out of main before any connection
			// attempt.
			port = Integer.parseInt(params.get("port"));
		} else {
			port = DEFAULTPORT;
		}
		// determine input encoding. Windows commandline uses CP850 as default.
		String encoding = null;
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			encoding = "Cp850"; // Windows commandline
		} else {
			encoding = Charset.defaultCharset().name(); // for others: use
			// default
		}
		// An explicit encoding argument overrides the OS-based default.
		if (params.containsKey("encoding")) {
			encoding = params.get("encoding");
		}

		runConsole(host, port, user, password, encoding);
	}

	private static void runConsole(String host, int port, String user,
			String password, String encoding) {

		// try to connect to the server with a management interface. If this
		// fails, display error message, ask for a connection parameter, and try
		// again
		boolean open;
		// Each pass connects once; open is set to true whenever the loop should run again with a
		// new host, and "quit" leaves it false.
		do {
			open = false;
			if (host == null) {
				try {
					String line = readline("Host:>", encoding);
					// "db:9000" gives host db and port 9000; "db" alone gives port 8080. A
					// non-numeric port throws NumberFormatException, which escapes here because
					// only IOException is caught.
					String[] hostAndPort = line.trim().split(":");
					host = hostAndPort[0];
					port = hostAndPort.length > 1 ? Integer
							.parseInt(hostAndPort[1]) : DEFAULTPORT;
				} catch (IOException e) {
					System.err.println(e.getMessage());
					System.exit(0);
				}
			}

			try {
				ManagementEndpointInterface store;
				// Creating the proxy does not contact the server. The getGlobalStatus call below
				// is the first request, so an unreachable host shows up there as one of the
				// exceptions caught at the end.
				store = JAXRSClientFactory.create("http://" + host + ":" + port
						+ "/", ManagementEndpointInterface.class);

				// if authentication is required ask for user and password as
				// well
				String globalStatus = store.getGlobalStatus();
				if (checkAuthentication(globalStatus)) {
					if (user == null)
						user = readline("User:>", encoding);
					if (password == null)
						password = readline("Password:>", encoding);
					// The proxy is rebuilt with credentials, and the "ver" command checks them at
					// once. A rejected login throws and is handled like a failed connection, which
					// clears host, user and password.
					store = JAXRSClientFactory.create("http://" + host + ":"
							+ port + "/", ManagementEndpointInterface.class,
							user, password, null);
					// make a call to see if permission is ok
					store.sendCommand("ver");
				}
				System.out
						.println("Connected to: "
								+ host
								+ ":"
								+ port
								+ ". Type 'open <host[:port]>' to switch the host.\nType 'quit' to exit.");
				String input;
				while (true) {
					input = readline("command:>", encoding);
					// readline also returns "" on EOF, so Ctrl-D just shows the prompt again.
					if (input.isEmpty()) {
						continue;
					}
					if (input.equalsIgnoreCase("quit")) {
						System.out.println("bye.");
						break;
					} else if (input.toLowerCase().startsWith("open")) {
						// open new connection
						open = true;
						// For "open db:9000", substring(4) leaves " db:9000", which gives host db
						// and port 9000. A bare "open" sets host to null, so the next pass asks
						// for it. Any port is ignored unless the split gives exactly two parts.
						String[] hostAndPort = input.substring(4).trim().split(
								":");
						host = hostAndPort[0].length() == 0 ? null
								: hostAndPort[0];
						port = hostAndPort.length == 2 ? Integer
								.parseInt(hostAndPort[1]) : DEFAULTPORT;
						break;
					}
					// Every other line, including "ver", is sent to the server as is.
					String ret = store.sendCommand(input);
					parseAndPrintResult(ret, encoding);
				}
			} catch (Fault e1) {
				// All three handlers reset host, user and password and set open, so the loop asks
				// for a new host instead of exiting. An exception thrown during the command loop
				// is handled the same way.
				System.err.println("Can not connect to " + host + ":" + port
						+ ". Check the hostname and port.");
				open = true;
				host = null;
				user = null;
				password = null;
			} catch (WebApplicationException e) {
				// The error body from the server is printed as the reason.
				System.err.println("Can not connect to " + host + ":" + port
						+ ". Reason: " + getContentFromResponse(e));
				open = true;
				host = null;
				user = null;
				password = null;
			} catch (Exception e1) {
				System.err.println("Can not connect to " + host + ":" + port
						+ ". Check the hostname and port.");
				open = true;
				host = null;
				user = null;
				password = null;
			}
		} while (open);
	}

	private static String readline(String prompt, String encoding)
			throws EOFException, UnsupportedEncodingException, IOException {
		String input = Readline.readline(prompt, true);
		if (input == null)
			return ""; // EOF-case (ctrl-d)
		// The line is re-encoded to bytes with the platform charset and decoded with the console
		// encoding, so for example Cp850 input on Windows turns into the right characters.
		String decodedString = encoding == null ? input : new String(input
				.getBytes(), encoding);
		decodedString = decodedString.trim();
		return decodedString;
	}

	/**
	 * Reads the error body, sized by Content-Length when present (else read to the end of the
	 * stream), and decoded with the platform default charset.
	 * Returns null on a read error.
	 */
	private static String getContentFromResponse(WebApplicationException e) {
		InputStream is = (InputStream) e.getResponse().getEntity();
		try {
			String header = (String) e.getResponse().getMetadata().getFirst(
					"Content-Length");
			int length = header == null ? -1 : Integer.parseInt(header);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b;
			// The size check comes before read, so at most Content-Length bytes are consumed: with
			// a header of 5, reading stops after 5 bytes even if the stream holds more.
			while ((length < 0 || buffer.size() < length)
					&& (b = is.read()) != -1) {
				buffer.write(b);
			}
			return new String(buffer.toByteArray());
		} catch (IOException e1) {
			return null;
		}
	}

	private static void parseAndPrintResult(String ret, String encoding) {
		try {
			Document doc;
			// The reply is parsed from its UTF-8 bytes, so the parser does not depend on the
			// platform charset.
			doc = db.parse(new ByteArrayInputStream(ret.getBytes("UTF-8")));
			NodeList l = doc.getElementsByTagName("out");
			// All "out" elements go to stdout before any "err" element goes to stderr, whatever
			// their order in the document.
			for (int i = 0; i < l.getLength(); i++) {
				// Each writer is flushed but not closed, because closing it would also close
				// System.out.
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						System.out, encoding));
				pw.println(l.item(i).getTextContent());
				pw.flush();
			}
			l = doc.getElementsByTagName("err");
			for (int i = 0; i < l.getLength(); i++) {
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						System.err, encoding));
				pw.println(l.item(i).getTextContent());
				pw.flush();
			}
		} catch (SAXException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	private static boolean checkAuthentication(String globalStatus) {
		try {
			Document doc = db.parse(new ByteArrayInputStream(globalStatus
					.getBytes("UTF-8")));
			NodeList l = doc.getElementsByTagName("authentication");
			// Only the text of the first "authentication" element is read.
			String authRequired = l.item(0).getFirstChild().getNodeValue();
			// The comparison ignores case, so "TRUE" and "True" also require credentials.
			return authRequired.equalsIgnoreCase("true");
		} catch (UnsupportedEncodingException e) {
			System.err.println(e.getMessage());
			// If the status cannot be parsed, the result is false and the console connects without
			// asking for credentials.
			return false;
		} catch (SAXException e) {
			System.err.println(e.getMessage());
			return false;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

}
