/*
 * Serves management requests for the triple store connector. It runs console commands and wraps
 * their output in XML, reports connector and triple store status as XML, and exports every graph
 * to files in the background. The driver arrives through updateDriver and the command interface
 * through setConsoleCommandInterface, and most methods dereference these, so both must be set
 * first. The status check fetches sync commands from the wiki's ajax interface and tests the MySQL
 * credentials in the driver config against the LOAD commands among them. TripleInputStream streams
 * a graph's statements as lines of UTF-8 text for callers that return a raw stream.
 */
package com.calvilia.triplestore.management;

import com.calvilia.triplestore.TripleStoreConnector;
import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.messagebroker.DriverUpdateListener;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.sparulmapper.LoadCommand;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.sparulparser.TokenMgrError;
import com.calvilia.triplestore.util.Constant;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiAjaxInterface;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.core.Response;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.log4j.Logger;

/**
 * Simple interface definition for managing the TrieplestoreConnector.
 * 
 */

public abstract class AbstractManagementEndpoint implements DriverUpdateListener {
	
	private Logger _log = Logger.getLogger(AbstractManagementEndpoint.class);

	/**
	 * Runs the console commands for sendCommand and supplies the start parameters shown in both
	 * status reports; it is null until setConsoleCommandInterface is called.
	 */
	protected ConsoleCommandInterface _mi;
	/**
	 * The current driver, replaced on every updateDriver call; it is null until then, and only
	 * getTripleStoreStatus checks for that.
	 */
	protected ITripleStoreDriver _driver;

	/**
	 * True only if config/authentication, resolved against the working directory, existed when
	 * this endpoint was constructed.
	 */
	protected boolean _requireAuth;
	/**
	 * Maps user names to passwords as loaded from that file; it stays empty when auth is off or
	 * loading failed, so no user name is found in that case.
	 */
	protected Properties _authFile;
	
	public void setConsoleCommandInterface(ConsoleCommandInterface mi) {
		_mi = mi;
	}
	
	protected AbstractManagementEndpoint() {
		// Auth is decided once, here; creating or deleting the file later does not change this
		// instance.
		File authFile = new File("config/authentication");
		_requireAuth = authFile.exists();
		_authFile = new Properties();
		if (_requireAuth) {
			try (FileReader reader = new FileReader(authFile)) {
				_authFile.load(reader);
			} catch (FileNotFoundException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			}
		}
	}
	
	@Override
	public void updateDriver(ITripleStoreDriver driver) {
		_driver = driver;
	}
	
	/**
	 * Asks the wiki for its sync commands and returns the response split on newlines. It returns
	 * an empty array when TSC.WikiURL is unset or the call fails, so callers can iterate without a
	 * null check.
	 */
	public String[] getSyncCommands() {
		
		String wikiURL = _driver.getConfig().getProperty("TSC.WikiURL");
		String[] commands = new String[0];
		
		if (wikiURL != null) {
		
			String username = _driver.getConfig().getProperty("TSC.WikiUser");
			String password = _driver.getConfig().getProperty("TSC.WikiPassword");
			
			// Builds a JAX-RS client proxy with the configured wiki user and password; either
			// value is null if it is missing from the config.
			WikiAjaxInterface client = JAXRSClientFactory.create(wikiURL, WikiAjaxInterface.class, username, password, null);
			
			try {
				Response r = client.callWiki("ajax", "smwf_ts_getSyncCommands", "");
				String commandText = IOUtils.toString((InputStream)r.getEntity());
				
				// An empty response body yields a single empty-string command, because split
				// returns the whole string when no newline is found.
				commands = commandText.split("\n");
			}
			catch (SSLHandshakeException e) {
				_log.error("SSL certificate could probably not be verified. Is it privately signed and, thus, must be added to Java keystore?");
				_log.error(e);
			}
			catch (IOException e) {
				_log.error(e);
			}
			catch (Fault e) {
				_log.error(e);
			}
		}
		return commands;
	}
	
    /**
     * Prints the result of the evaluated command in XML format.
     * 
     * @return XML representation of the result messages.
     */
	public String sendCommand(String command) throws ManagementException {
		
		// Output and error text are captured in separate in-memory buffers so they can go into
		// distinct XML elements.
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(outBuffer);
		
		ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
		PrintWriter err = new PrintWriter(errBuffer);

		_mi.processCommand(command, out, err);
		// Flushing must happen before the size checks below, because PrintWriter holds text in its
		// own buffer; without it both buffers could look empty.
		out.flush();
		err.flush();
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			XMLStreamWriter xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer, "UTF-8");
			
			xmlStream.writeStartDocument();
			xmlStream.writeStartElement("ts-management");
			
			// Each element is written only when its stream received text, so a command that prints
			// nothing yields an empty ts-management element.
			if (outBuffer.size() > 0) {
				xmlStream.writeStartElement("out");
				xmlStream.writeCharacters(outBuffer.toString());
				xmlStream.writeEndElement();
			}
			
			if (errBuffer.size() > 0) {
				xmlStream.writeStartElement("err");
				xmlStream.writeCharacters(errBuffer.toString());
				xmlStream.writeEndElement();
			}
			
			xmlStream.writeEndElement();
			xmlStream.writeEndDocument();
			xmlStream.flush();
			
			return buffer.toString();
		}
		catch (XMLStreamException e) {
			_log.error(e);
		} 
		catch (FactoryConfigurationError e) {
			_log.error(e);
		}
		
		// Reached only after an XML failure has been logged, since the try block returns on
		// success.
		throw new ManagementException("Internal error: failed to create management XML result.");
	}
	
	/**
	 * Builds the tsc-status XML for the given graph. When no driver is loaded it returns a
	 * plain-text hint instead of XML.
	 */
	public String getTripleStoreStatus(String graph) throws ManagementException {
		
		if (_driver == null) {
			
			_log.warn("Trying to get triplestore status without driver loaded.");
			return "No driver loaded. Use LOAD DRIVER on command line or start with option 'driver=<classname>'";
		}
		String driverInfo = _driver.getDriverInfo();
		
		// Fetched before writing starts because both the credentials check and the syncCommands
		// element need them.
		String[] commands = getSyncCommands(); 
		
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLStreamWriter xmlStream;
						
			xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer, "UTF-8");
	
			xmlStream.writeStartDocument();
			xmlStream.writeStartElement("tsc-status");

			// component and driver version
			xmlStream.writeStartElement("tscversion");
			Version tscVersion = TripleStoreConnector.class.getAnnotation(Version.class);
			// Formats the version as major.minor [B<build>]; for example, major 1, minor 4 and
			// build 27 give 1.4 [B27]. The build comes from the jar manifest and reads null when
			// the manifest lacks it.
			xmlStream.writeCharacters(tscVersion.major() + "." + tscVersion.minor() + " [B" + TripleStoreConnector.class.getPackage().getImplementationVersion() + "]");
			xmlStream.writeEndElement();

			xmlStream.writeStartElement("driverInfo");
			xmlStream.writeCData(driverInfo);
			xmlStream.writeEndElement();
			
			// is the TripleStore initialized (what does that mean? is the check sufficient?)
			xmlStream.writeStartElement("isInitialized");
			// Reports true when SMWUtil finds a base URI for the graph.
			xmlStream.writeCharacters(new Boolean( SMWUtil.getBaseURI(_driver, graph) != null).toString());
			xmlStream.writeEndElement();
			
			xmlStream.writeStartElement("pendingAsyncOrUpdateTasks");
			// True while SMWSyncStoreJava still counts at least one async or update task.
			xmlStream.writeCharacters(new Boolean( SMWSyncStoreJava.getNumberOfAsyncOrUpdateTask() > 0).toString());
			xmlStream.writeEndElement();
			
			xmlStream.writeStartElement("licenseState");
			xmlStream.writeCharacters(_driver.getLicenseState());
			xmlStream.writeEndElement();
			
			// is the MySQL driver (com.mysql.jdbc.Driver) present?
			xmlStream.writeStartElement("mysqlDriver");

			try {
				// Loading the class by name tests whether the MySQL JDBC driver is on the
				// classpath without a compile-time dependency on it.
				Class.forName("com.mysql.jdbc.Driver");
				xmlStream.writeCharacters("installed");
			} catch (ClassNotFoundException e) {
				xmlStream.writeCharacters("missing");
			}
			xmlStream.writeEndElement();

			// is the config entry for credentials ok?
			xmlStream.writeStartElement("mysqlCredentials");
			String credentials = _driver.getConfig().getProperty("TSC.WikiDBCredentials");
			if (credentials == null) {
				xmlStream.writeCharacters("missing");
			}
			else {
				
				String[] parts = credentials.split(";"); // <db-name>:<user>:<password>;<db-name>:<user>:<password>;...
				
				// Reports valid only if a LOAD command's database matches an entry and a
				// connection with that entry's user and password succeeds.
				boolean valid = checkLoadCredentials(commands, parts);
				
				xmlStream.writeCharacters(valid ? "valid" : "invalid");
			}
			xmlStream.writeEndElement();
						
			xmlStream.writeStartElement("features");
			xmlStream.writeCharacters(Util.join(_driver.getDriverFeatures(), 0, ","));
			xmlStream.writeEndElement();
			
			String[] graphs = _driver.getGraphs();
			
			xmlStream.writeStartElement("loadedGraphs");
			for (String g : graphs) {
				xmlStream.writeStartElement("graph");
				xmlStream.writeAttribute("uri", g);
				xmlStream.writeEndElement();
			}
			xmlStream.writeEndElement();
			
			xmlStream.writeStartElement("autoloadFolder");
			// Writes the absolute path so the reader sees where the autoload location actually
			// resolves.
			String autoloadPath = Util.getModifiableFileLocation("autoload");
			File folder = new File(autoloadPath);
			xmlStream.writeCharacters(folder.getAbsolutePath());
			xmlStream.writeEndElement();

			xmlStream.writeStartElement("startParameters");
			// Each start parameter becomes a param element named by its key.
			for (String p : _mi.getCmdParameters().keySet()) {
				xmlStream.writeStartElement("param");
				xmlStream.writeAttribute("name", p);
				xmlStream.writeCharacters(_mi.getCmdParameters().get(p));
				xmlStream.writeEndElement();
			}
			xmlStream.writeEndElement();
			
			xmlStream.writeStartElement("syncCommands");
			for (String c : commands) {
				xmlStream.writeStartElement("command");
				xmlStream.writeCharacters(c);				
				xmlStream.writeEndElement();
			}
			xmlStream.writeEndElement();
			
			xmlStream.writeEndElement();
			xmlStream.writeEndDocument();
			xmlStream.flush();
			
			// Decoded as UTF-8 to match the encoding the stream writer was created with.
			String xmlResult =  buffer.toString("UTF-8");
						
			return xmlResult;
			
		} catch (XMLStreamException e) {
			// Every failure, including SQL errors from the credentials check, reaches the caller
			// as ManagementException carrying the cause's message.
			throw new ManagementException("Internal error: " + e.getMessage());
		}
		catch (FactoryConfigurationError e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		}
		catch (UnsupportedEncodingException e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		} catch (TripleStoreException e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		} catch (SQLException e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a short tsc-status XML with the auth flag, driver name from the start parameters,
	 * driver info, memory and features. It needs a loaded driver and a console interface.
	 */
	public String getGlobalStatus() throws ManagementException {
	
		try {
			String driverInfo = _driver.getDriverInfo();
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLStreamWriter xmlStream;
			
			xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer, "UTF-8");
	
			xmlStream.writeStartDocument();
			xmlStream.writeStartElement("tsc-status");
	
			// use authentication
			xmlStream.writeStartElement("authentication");
			xmlStream.writeCharacters(new Boolean(_requireAuth).toString());
			xmlStream.writeEndElement();
			
			xmlStream.writeStartElement("driverName");
			xmlStream.writeCharacters(_mi.getCmdParameters().get("driver"));
			xmlStream.writeEndElement();
	
			xmlStream.writeStartElement("driverInfo");
			xmlStream.writeCharacters(driverInfo);
			xmlStream.writeEndElement();
	
			xmlStream.writeStartElement("maxRam");
			// Divides the JVM's current total heap by 1,000,000 using integer division; for
			// example, 268435456 bytes gives 268 MB.
			xmlStream.writeCharacters("" + (Runtime.getRuntime().totalMemory() / 1000000) + " MB");
			xmlStream.writeEndElement();
	
			
			xmlStream.writeStartElement("features");
			xmlStream.writeCharacters(Util.join(_driver.getDriverFeatures(), 0, ","));
			xmlStream.writeEndElement();
			
			xmlStream.writeEndElement();
			xmlStream.writeEndDocument();
			xmlStream.flush();
	
			String xmlResult =  buffer.toString("UTF-8");
	
			return xmlResult;
			
		} catch (XMLStreamException e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		}
		catch (FactoryConfigurationError e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		}
		catch (UnsupportedEncodingException e) {
			throw new ManagementException("Internal error: " + e.getMessage());
		}
	}

	/**
	 * Starts a background export of every graph and returns at once with the comma-joined file
	 * names the export will produce; callers poll isExportReady with those names.
	 */
	public String export(String format) throws ManagementException {
	
		if (format == null) {
			format = "obl";
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date d = Calendar.getInstance().getTime();
		String dateString_pre = df.format(d);
		// Replacing ':' and '-' with '_' keeps the timestamp usable in file names, which then look
		// like yyyy_MM_ddTHH_mm_ss__<local name>.obl.
		dateString_pre = dateString_pre.replace(':', '_');
		dateString_pre = dateString_pre.replace('-', '_');
		final String dateString = dateString_pre;

		final String tempdir = Util.getTemporaryDirectory();
		final String basedir = tempdir + "/tsc_temp_files";
		final String[] graphs = _driver.getGraphs();

		List<String> exportedFiles = new ArrayList<String>();
		for (String g : graphs) {
			Node gNode = Node.createURI(g);
			// These names must match the paths run() builds below. Every file gets the .obl suffix
			// whatever format is chosen.
			exportedFiles.add(dateString + "__" + gNode.getLocalName() + ".obl");
		}
		
		final String usedFormat = format;
		
		// The request returns before any graph is written; run() reads _driver at the time each
		// graph is saved.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				for (String g : graphs) {
					Node gNode = Node.createURI(g);
					
					String filePath = basedir + "/" + dateString + "__" + gNode.getLocalName() + ".obl";
					String tempFilePath = filePath + ".temp";
					// Each graph is written to a .temp file first, and only a successful export is
					// renamed to the announced name.
					File file = new File(tempFilePath);
					
					Writer writer = null;
					boolean exported = false;
					try {
						writer = new FileWriter(file);
						
						_log.info("Export <" + g + "> at " + filePath);
						_driver.saveOntology(g, usedFormat, writer);
						
						writer.flush();
						writer.close();
						// Set only after save and close succeed, so a failed graph keeps its .temp
						// name and never appears under the final name.
						exported = true;
					} 
					catch (IOException e) {
						_log.error(e);
					} 
					catch (TripleStoreException e) {
						_log.error(e);
					}
					finally {
						if (writer != null) {
							try {
								// Closing again after the success path does no harm; this close
								// matters when saving threw.
								writer.close();
							} catch (IOException e) {
								_log.error(e);
							}
						}
						writer = null;
					}
		            
		            // the final file name appears only once the export is complete
		            File destFile = new File(filePath);
		            if (exported) file.renameTo(destFile);
				}
			}
		});
		
		t.start();
		
		return Util.join(exportedFiles, 0, ",");
	}

	/**
	 * Returns true only when every named file exists in the export folder, resolved as export
	 * builds it; an empty list yields true.
	 */
	public boolean isExportReady(List<String> files) {
		boolean exists = true;
		String tempdir = Util.getTemporaryDirectory();
		String basedir = tempdir + "/tsc_temp_files";

		for (String f : files) {
			File file = new File(basedir + "/" + f);
			if (!file.exists()) {
				exists = false;
				break;
			}
		}

		return exists;
	}

	private boolean checkLoadCredentials(String[] commands, String[] credentials) throws SQLException {
		String wikiURL = _driver.getConfig().getProperty("TSC.WikiURL");
		
		if (wikiURL == null) return false;
		
		for (String c : commands) {

			try {
				ASTSparul ast = SparulParser.parse(c);
				SparulCommand command = SparulCommand.parse(ast);
				
				if (command instanceof LoadCommand) {
					LoadCommand l = (LoadCommand)command;
					
					URI uri = new URI(l.getURI());
					if (!uri.getScheme().equals("smw")) {
						continue;
					}
					
					String host = uri.getHost();
					int port    = uri.getPort() != -1 ? uri.getPort() : Constant.MYSQL_DEFAULT_PORT; // as the LOAD takes it
					// An empty path yields an empty database name, which the next check rejects.
					String database = uri.getPath().isEmpty() ? "" : uri.getPath().substring(1); // strip leading "/"
					if (database == null || database.isEmpty()) {
						throw new ManagementException("Database missing" + uri);
					}
					
					for (String s : credentials) {
						// Each entry has the form db:user:password, and parts[1] and parts[2] are
						// read, so an entry needs all three fields.
						String[] parts = s.split(":");
						
						if (parts[0].equals(database)) {
							String url = "jdbc:mysql://" + host + ":" + port + "/" + database;
							Connection con = null;
							
							try {
								con = DriverManager.getConnection(url, parts[1], parts[2]);
							} catch (SQLException e) {
								return false;
							}
							finally {
								// The connection only serves as a test and is closed right away.
								if (con != null) con.close();
							}
							
							return true;
						}
					}
				} 
			} catch (ParseException e) {
				throw new ManagementException("Internal error: " + e.getMessage());
			} catch (TokenMgrError e) {
				throw new ManagementException("Internal error: " + e.getMessage());
			} catch (UnknownSparulCommand e) {
				throw new ManagementException("Internal error: " + e.getMessage());
			} catch (WrongSparulCommand e) {
				throw new ManagementException("Internal error: " + e.getMessage());
			} catch (URISyntaxException e) {
				throw new ManagementException("Internal error: " + e.getMessage());
			}
		}
		
		return false;
	}
	
	/**
	 * Streams all statements of a graph as UTF-8 text, one subject-predicate-object line per
	 * statement. It refills its byte buffer 100 statements at a time, so the whole graph is never
	 * built up at once.
	 */
	class TripleInputStream extends InputStream {

		private StmtIterator stmtIterator;
		private StringBuffer triples;
		private byte[] bytes;
		private int index;

		public TripleInputStream(ITripleStoreDriver driver, String graph) {
			// If the iterator is null, the stream is empty and read returns -1 at once.
			stmtIterator = driver.listStatements(graph);
			createNewStatements();
		}

		private void createNewStatements() {

			if (stmtIterator == null)
				return;

			triples = new StringBuffer();

			int i = 0;
			index = 0;

			// fill the buffer with at most 100 statements
			while (stmtIterator.hasNext() && i < 100) {
				Statement s = stmtIterator.next();

				String subj = s.getSubject().toString();
				String pred = s.getPredicate().toString();
				String obj;

				if (s.getObject().isLiteral()) {
					Literal l = (Literal)s.getObject();
					// A literal is written quoted, with newlines escaped as \n, then ^^ and its
					// datatype URI; for example, lexical form a<newline>b with datatype X gives
					// "a\nb"^^X.
					obj = "\"" + l.getLexicalForm().replace("\n", "\\n") + "\"^^" + l.getDatatypeURI();   
				}
				else {
					obj = s.getObject().toString();
				}

				// write statement
				triples.append(subj + " " + pred + " " + obj + "\n");
				i++;
			}
			// Each refill resets index to 0 and replaces the byte array with the next chunk.
			bytes = triples.toString().getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public int read() throws IOException {

			if (stmtIterator == null) return -1;

			int result;
			if (index < bytes.length) {
				// Masking with 0xFF returns the byte as a value from 0 to 255 (byte -61 reads as
				// 195), so -1 can only mean end of stream.
				result = bytes[index] & 0xFF;

				index++;

				return result;
			}
			else if (stmtIterator.hasNext()) {

				createNewStatements();
				// After a refill, read calls itself to return the first byte of the new chunk.
				return read();
			}
			else {
				
				return -1;
			}
		}
	}
}
