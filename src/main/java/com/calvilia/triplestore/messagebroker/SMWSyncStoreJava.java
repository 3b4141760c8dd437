/*
 * Runs the triple store connector process. start reads the startup parameters, optionally
 * subscribes to two durable JMS topics on an ActiveMQ broker, and loads the configured
 * ITripleStoreDriver by reflection; it then publishes REST endpoints through CXF plus a Jetty
 * download server and registers SPARQL rewriters. The driver reaches endpoints, rewriters, the
 * dumper and this object through DriverUpdateManager, a static listener list that fireDriverUpdate
 * walks. SPARUL text from update messages, sync commands and a startup script is parsed and
 * executed against the current driver, and autoload files are loaded into it. run then either
 * drives an interactive console feeding processCommand or waits while the connector runs, and stop
 * shuts the driver, broker connection, servers, dumper and download server down.
 */
package com.calvilia.triplestore.messagebroker;

import com.calvilia.triplestore.TripleStoreConnector;
import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ConceptCache;
import com.calvilia.triplestore.drivers.DriverFeature;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.TripleStoreUnitCache;
import com.calvilia.triplestore.management.AbstractManagementEndpoint;
import com.calvilia.triplestore.management.ConsoleCommandInterface;
import com.calvilia.triplestore.management.ConsoleCommands;
import com.calvilia.triplestore.management.ManagementRESTEndpoint;
import com.calvilia.triplestore.rule.AbstractRuleParsingEndpoint;
import com.calvilia.triplestore.rule.RuleParsingRESTEndpoint;
import com.calvilia.triplestore.sparqlendpoint.AbstractSparqlEndpoint;
import com.calvilia.triplestore.sparqlendpoint.RDFDumper;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparqlendpoint.SparqlRESTEndpoint;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDataspaceRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLGraphRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLLocalServiceRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLMeasureRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLMetadataRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLOptionsRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLSourceRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLURIMappingRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLWikiGraphRewriter;
import com.calvilia.triplestore.sparulendpoint.AbstractSparulEndpoint;
import com.calvilia.triplestore.sparulendpoint.SparulRESTEndpoint;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.sparulparser.TokenMgrError;
import com.calvilia.triplestore.util.SMWLanguageConstants;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.log4j.Logger;
import org.gnu.readline.Readline;
import org.gnu.readline.ReadlineLibrary;

/**
 * 
 * Connects the triple store with a message broker such as Active MQ. This
 * allows the store to listen to updates.
 * 
 * 
 */
public class SMWSyncStoreJava implements ConsoleCommandInterface,
		DriverUpdateListener {

	/**
	 * The JMS objects below are set only by initializeMessageBroker, so they stay null when
	 * msgbroker is neither embedded nor dedicated.
	 */
	private ActiveMQConnectionFactory connectionFactory;
	private UpdateHandler updateHandler;
	private ManageHandler manageHandler;
	private Session session;
	private Destination updateTopic;
	private Destination manageTopic;
	private MessageConsumer updateConsumer;
	private MessageConsumer manageConsumer;
	private Connection connection;
	/**
	 * Topic names the broker side publishes to; CONSUMER_NAME names the durable update
	 * subscription, and the manage subscription uses it with an _MANAGE suffix so the two names
	 * differ under one client ID.
	 */
	private final String UPDATE_TOPIC = "WIKI.TS.UPDATE";
	private final String MANAGE_TOPIC = "WIKI.TS.MANAGE";
	private final String CONSUMER_NAME = "TS";

	/**
	 * Replaced through updateDriver whenever DriverUpdateManager fires, so each use reads whatever
	 * driver was pushed last.
	 */
	private ITripleStoreDriver _driver;
	/**
	 * _remoteServer carries the remote console on wsport+1 and _internalServer carries the
	 * internal REST endpoints on wsport; stop stops and destroys both.
	 */
	Server _remoteServer;
	Server _internalServer;
	private AbstractSparqlEndpoint _sparqlEndpointHandler;
	private AbstractSparulEndpoint _sparulEndpointHandler;
	private AbstractRuleParsingEndpoint _ruleParsingEndpoint;
	private AbstractManagementEndpoint _managementEndpointHandler;
	private AbstractManagementEndpoint _remoteConsoleEndpointHandler;
	/**
	 * Pause in milliseconds that UpdateHandler applies after each message when positive; at 0 no
	 * pause happens.
	 */
	private long sleepTime = 0;
	/**
	 * Set in stop once the broker connection has been closed and cleared by
	 * initializeMessageBroker; while true, processCommand drops every command.
	 */
	private boolean closed;

	/**
	 * Sink for processCommand when a null writer is given; it is reset after each executed command
	 * so discarded output does not pile up.
	 */
	private final ByteArrayOutputStream dummyBuffer = new ByteArrayOutputStream();
	private final PrintWriter dummyPrinter = new PrintWriter(dummyBuffer);

	private final Logger log = Logger.getLogger(SMWSyncStoreJava.class);
	/**
	 * The startup map given to start; run, doAutoSync, initializeSparqlRewriters and ManageHandler
	 * read it, so start must run first.
	 */
	private Map<String, String> _params;

	/**
	 * "none" when unset; "embedded" or "dedicated" opens the JMS connection, and only "none"
	 * publishes the SPARUL REST endpoint.
	 */
	private String _msgbroker;

	private RDFDumper _rdfDumper;

	/**
	 * a jetty server for file downloads, started on port+2. If the wsport
	 * parameter is not set, the default port is 8080.
	 */
	private org.mortbay.jetty.Server _downloadServer;

	/**
	 * Rebuilt on every initializeWebservices call; it collects the resource classes and providers
	 * of the internal server.
	 */
	private JAXRSServerFactoryBean _sf;

	/**
	 * number of currently running asynchronous or update tasks.
	 */
	private volatile static int asyncOrUpdateTasks = 0;

	/**
	 * Both counter methods synchronize on the class because ++ and -- are not atomic even on a
	 * volatile field; callers pair each add with a remove in a finally block, as doAutoSync does.
	 */
	public static synchronized void addAsyncOrUpdateTask() {
		asyncOrUpdateTasks++;
	}

	public static synchronized void removeAsyncOrUpdateTask() {
		asyncOrUpdateTasks--;
	}
	
	/**
	 * Reads without locking; volatile makes the latest count visible to other threads.
	 */
	public static int getNumberOfAsyncOrUpdateTask(){
		return asyncOrUpdateTasks;
	}
	
	/**
	 * Starts the parts in a fixed order: the broker first, then the driver, because the reasoner,
	 * web services, rewriters and wiki lookups all read _driver. Any exception is logged and
	 * rethrown as RuntimeException, and parts already started are not stopped here.
	 */
	public void start(Map<String, String> params) {
		try {
			_params = params;
			_msgbroker = params.get("msgbroker");

			if (_msgbroker == null)
				_msgbroker = "none";

			if (!params.containsKey("TSC.WikiURL") && !params.containsKey("nowiki")) {
				System.out
						.println("TSC.WikiURL is missing in config/tsc.properties. It is STRONGLY recommended to set the wiki URL. Auto-sync won't work without.");
				log.warn("TSC.WikiURL is missing in config/tsc.properties. It is STRONGLY recommended to set the wiki URL. Auto-sync won't work without.");
			}

			// Case is ignored, so "Embedded" also opens the broker connection.
			if (_msgbroker.equalsIgnoreCase("embedded")
					|| _msgbroker.equalsIgnoreCase("dedicated"))
				initializeMessageBroker(params);
			loadTripleStoreDriver(params);
			setReasoner(params);
			initializeWebservices(params);
			initializeDownloadEndpoint(params);
			// Pushes the loaded driver to every listener registered so far, including the
			// endpoints created in initializeWebservices; rewriters added afterwards get the
			// driver through their constructor.
			DriverUpdateManager.getInstance().fireDriverUpdate(_driver);
			initializeSparqlRewriters();

			// The nowiki key only needs to be present, its value is ignored; it keeps the unit and
			// concept caches out of the SPARUL command modifiers.
			boolean cleanSemantics = params.containsKey("nowiki");
			if(cleanSemantics)
				log.info("Clean semantics active. Special wiki semantics de-activated.");
			
			if(!cleanSemantics){
				SparulCommand.addCommandModifier(TripleStoreUnitCache
						.getInstance());
				SparulCommand.addCommandModifier(ConceptCache.getInstance());
			}

			// loadcommand is a comma-separated list of class names; Class.forName only loads and
			// initializes each class, so any effect comes from its static initialization. Unknown
			// names are logged and skipped.
			if (params.containsKey("loadcommand")) {
				String[] classes = params.get("loadcommand").split(",");
				for (String clazz : classes) {
					try {
						Class.forName(clazz);
						log.info("User defined load command added: " + clazz);
					} catch (ClassNotFoundException e) {
						log.warn(e);
					}
				}
			}

			// read namespaces from wiki
			String wikiURL = _driver.getConfig().getProperty("TSC.WikiURL");
			// Credentials are passed as user:password only when both are set, otherwise null; a
			// blank wiki URL skips both namespace and language constant loading.
			if (wikiURL != null && !wikiURL.trim().isEmpty()) {
				String user = _driver.getConfig().getProperty("TSC.WikiUser");
				String password = _driver.getConfig().getProperty(
						"TSC.WikiPassword");
				WikiNamespace.readNamespacesFromWiki(wikiURL, user != null
						&& password != null ? user + ":" + password : null);
				SMWLanguageConstants.readLanguageConstantsFromWiki(wikiURL, user != null
						&& password != null ? user + ":" + password : null);
			}

			// Autoload files are loaded before the sync commands run, and the run script executes
			// after both.
			readAutoloadFolder(); // read autoload folder
			doAutoSync(null, null);

			// import SPARUL file if set
			if (params.containsKey("run")) {
				String scriptFilePath = null;
				String scriptParam = params.get("run");
				// The run value is resolved through Util.getModifiableFileLocation before opening,
				// so a relative name is looked up the same way as the autoload folder.
				scriptFilePath = Util.getModifiableFileLocation(scriptParam);

				log.info("Run SPARUL file: " + scriptFilePath);
				importSparulFile(new File(scriptFilePath));
			}

			// The dumper is registered as a driver listener before it starts dumping; an
			// IllegalArgumentException from either step is logged without aborting startup.
			if (params.containsKey("TSC.RDFDumpPath")) {
				try {
					_rdfDumper = new RDFDumper(params, _driver);
					DriverUpdateManager.getInstance().addDriverUpdateListener(
							_rdfDumper);
					_rdfDumper.initializeDump();
				} catch (IllegalArgumentException e) {
					log.error(e);
				}
			}

			log.info("Triple store connector is up and running!");
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Entry point when the triple store should run in a console mode.
	 */
	public void run() throws UnsupportedEncodingException {
		// Console mode only needs the console key; consoleencoding may be null and each console
		// method chooses its own default.
		if (_params.containsKey("console")) {
			System.out.println("Type HELP for a command overview.");

			// determine console encoding
			String encoding = _params.get("consoleencoding");
			// windows needs an alternate way to handle the command line
			if (System.getProperty("os.name", "windows").toLowerCase()
					.contains("windows"))
				runWindowsConsole(encoding);
			else
				runLinuxConsole(encoding);

		} else { // no console mode. just wait during the triple store runs.
			// Polls every 500 ms until the connector reports it has stopped; interrupts are
			// swallowed so the wait continues.
			while (TripleStoreConnector.isRunning()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	}

	private void runLinuxConsole(String encoding)
			throws UnsupportedEncodingException {
		try {
			// Tries the native GNU Readline library for editing and history; if it cannot be
			// linked, the pure Java implementation is loaded instead.
			Readline.load(ReadlineLibrary.GnuReadline);
			Readline.initReadline("tsc");
		} catch (UnsatisfiedLinkError e) {
			System.out
					.println("Note: libJavaReadline.so not found. Use pure Java impl.");
			Readline.load(ReadlineLibrary.PureJava);
		}
		
		// Without consoleencoding the JVM default charset is used for both writers.
		if(encoding == null)
			encoding = Charset.defaultCharset().name();
		
		PrintWriter pwOut = new PrintWriter(new OutputStreamWriter(System.out,
				encoding));
		PrintWriter pwErr = new PrintWriter(new OutputStreamWriter(System.err,
				encoding));

		// The loop ends when the connector stops or the input is quit in any case; the quit line
		// itself is still passed to processCommand first.
		String input;
		do {
			input = null;
			try {
				input = Readline.readline("command:>", true);
				// A null from readline skips to the loop condition, and since null input does not
				// end the loop, reading starts again while the connector runs.
				if (input == null)
					continue;

				input = input.trim();
			} catch (IOException e1) {
				// intentionally left blank
			}

			if (input != null) {
				processCommand(input.trim(), pwOut, pwErr);
				pwOut.flush();
				pwErr.flush();
			}
		} while (TripleStoreConnector.isRunning()
				&& (input == null || !input.trim().toLowerCase().equals("quit")));
	}

	private void runWindowsConsole(String encoding)
			throws UnsupportedEncodingException {
		// Uses a background reader because a blocking read on System.in would keep the loop from
		// noticing that the connector has stopped.
		System.out.print("command:>");

		NonblockingBufferedReader reader = new NonblockingBufferedReader(
				System.in);

		// Cp850 is the default when no consoleencoding is given.
		if (encoding == null)
			// default encoding for windows XP console
			encoding = "Cp850";

		PrintWriter pwOut = new PrintWriter(new OutputStreamWriter(System.out,
				encoding));
		PrintWriter pwErr = new PrintWriter(new OutputStreamWriter(System.err,
				encoding));

		String input;
		do {
			input = null;
			try {

				// Returns null after 500 ms without input; a line that arrives is re-decoded by
				// taking its bytes in the platform charset and decoding them with the console
				// encoding.
				input = reader.readLine();
				if (input != null)
					if (encoding == null)
						// default encoding for windows XP console
						input = new String(input.getBytes(), "Cp850");
					else
						input = new String(input.getBytes(), encoding);
			} catch (IOException e1) {
				// ignore
			}
			if (input != null) {
				processCommand(input.trim(), pwOut, pwErr);
				pwOut.flush();
				pwErr.flush();
				// The prompt is printed again only after a processed line, not after a timeout
				// with no input.
				System.out.print("command:>");
			}
		} while (TripleStoreConnector.isRunning()
				&& (input == null || !input.trim().toLowerCase().equals("quit")));

		// Interrupts the background reader; a read already blocked on System.in is not released by
		// this.
		reader.close();
	}

	/**
	 * executes the console command on the triple store. Before, the command is
	 * parsed.
	 * 
	 * @param command
	 *            command text to be parsed
	 * @param out
	 *            output stream
	 * @param err
	 *            error stream. All possible error messages go to this stream.
	 */
	@Override
	public void processCommand(String command, PrintWriter out, PrintWriter err) {
		// Commands arriving after stop closed the broker connection, for example from the
		// management endpoint, are ignored.
		if (closed)
			return;
		if (command == null)
			return;
		// Null writers are replaced by the dummy printer so commands can always write output.
		if (out == null)
			out = dummyPrinter;
		if (err == null)
			err = dummyPrinter;

		String lowerCaseCommand = command.toLowerCase();

		boolean knownCommand = false;
		// Commands match by prefix against the lowercased input in the enum's declaration order,
		// and the first match wins; parameters are cut from the original text, so they keep their
		// case.
		for (ConsoleCommands c : ConsoleCommands.values()) {
			if (lowerCaseCommand.indexOf(c.getCommandText()) == 0) {
				knownCommand = true;
				String parameterString = command.substring(
						c.getCommandText().length()).trim();
				// Everything after the command text is split on commas and trimmed; for a command
				// text cmd, the input "CMD x, y" gives the parameters "x" and "y", while an empty
				// rest gives zero parameters rather than one empty string.
				String[] parameters = parameterString.equals("") ? new String[0]
						: parameterString.split(",");

				// trim parameters
				for (int i = 0; i < parameters.length; i++)
					parameters[i] = parameters[i].trim();

				// number of parameters ok?
				if (parameters.length >= c.getMinArgs()
						&& parameters.length <= c.getMaxArgs()) {
					c.execute(this, _driver, parameters, out, err);
					out.flush();
					err.flush();
					// Clears whatever the dummy printer collected, whether or not it was used for
					// this command.
					dummyBuffer.reset();
				} else
					err.println("Wrong parameters. Try HELP.");

				break;
			}
		}
		if (!knownCommand)
			err.println("Unknown command. Try HELP.");

	}

	/**
	 * Can run before start completes, as loadTripleStoreDriver does on a failed load, because each
	 * part is checked for null. The broker part runs once, since closed is set after closing; if
	 * closing throws JMSException, closed stays false and a later stop tries again.
	 */
	public void stop() {
		if (_driver != null)
			_driver.shutDown();
		if (!closed
				&& (_msgbroker.equalsIgnoreCase("embedded") || _msgbroker
						.equalsIgnoreCase("dedicated")))
			try {

				if (updateConsumer != null)
					updateConsumer.close();
				if (session != null)
					session.close();
				if (connection != null)
					connection.close();
				closed = true;
				log.info("Messagebroker connection closed.");
			} catch (JMSException e) {
				log.error(e);
			}

		if (_remoteServer != null) {
			_remoteServer.stop();
			_remoteServer.destroy();
		}
		if (_internalServer != null) {
			_internalServer.stop();
			_internalServer.destroy();
		}
		if (_rdfDumper != null)
			_rdfDumper.stopDump();

		if (_downloadServer != null)
			try {
				_downloadServer.stop();
			} catch (Exception e) {
				log.error(e);
			}

		log.info("Webservice endpoints stopped.");
		log.info("Triple store connector has shut down! Have a nice day.");

	}

	/**
	 * Called by DriverUpdateManager, because loadTripleStoreDriver registers this object as a
	 * listener.
	 */
	@Override
	public void updateDriver(ITripleStoreDriver driver) {
		_driver = driver;
	}

	/**
	 * Runs initializeWebservices again with the startup parameters, which stops and replaces the
	 * running internal server.
	 */
	@Override
	public void reinitializeWebservices() throws InstantiationException,
			IllegalAccessException {
		initializeWebservices(_params);

	}

	/**
	 * Returns the startup map itself, so changes through it are seen by every reader of _params.
	 */
	@Override
	public Map<String, String> getCmdParameters() {
		return _params;
	}

	@Override
	public AbstractSparqlEndpoint getSPARQLEndpointHandler() {
		return _sparqlEndpointHandler;
	}

	@Override
	public AbstractSparulEndpoint getSPARULEndpointHandler() {
		return _sparulEndpointHandler;
	}
	@Override
	public AbstractManagementEndpoint getManagementEndpointHandler() {
		return _managementEndpointHandler;
	}
	@Override
	public AbstractRuleParsingEndpoint getRuleParsingEndpointHandler() {
		return _ruleParsingEndpoint;
	}
	
	/**
	 * Imports a SPARUL file to the triple store
	 * 
	 * @param file
	 *            the file to be imported
	 */
	private void importSparulFile(File file) {
		// A missing file is logged and the import skipped; the reader is closed in finally whether
		// the import succeeded or not.
		SparulImporter si = null;
		try {
			si = new SparulImporter(file);
			si.importCommands(_driver);
		} catch (FileNotFoundException e) {
			log.error(e);
		} finally {
			try {
				if (si != null)
					si.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Sets a reasoner. See {@link ITripleStoreDriver#setReasoner(String)}
	 * 
	 * @param params
	 *            parameters passed to the connector when started.
	 */
	private void setReasoner(Map<String, String> params) {
		// A driver without reasoner support throws UnsupportedOperationException, which is logged
		// as a warning so startup continues.
		if (params.get("reasoner") != null) {
			String reasoner = params.get("reasoner");
			log.info("Set reasoner: " + reasoner);
			// TODO: check support of reasoner...
			try {
				_driver.setReasoner(reasoner);
			} catch (UnsupportedOperationException e) {
				log.warn(e);
			}
		}
	}

	/**
	 * Starts triple store with driver specified in given parameters
	 * 
	 * @param params
	 *            parameters passed to the connector when started.
	 */
	private void loadTripleStoreDriver(Map<String, String> params) {

		// Registers this object before the driver exists so that later fireDriverUpdate calls also
		// update _driver here.
		DriverUpdateManager.getInstance().addDriverUpdateListener(this);

		String driverName = params.containsKey("driver") ? params.get("driver")
				: null;
		// Short names map to fully qualified driver classes, any other value is used as a class
		// name as given, and a missing driver parameter selects the test driver.
		if (driverName == null)
			driverName = "com.calvilia.triplestore.drivers.TestDriver";
		else if (driverName.equals("jena"))
			driverName = "com.calvilia.triplestore.drivers.jena.JenaDriver";
		else if (driverName.equals("jena-grasp"))
			driverName = "com.calvilia.triplestore.drivers.jena.JenaGraspDriver";
		else if (driverName.equals("jena-quad"))
			driverName = "com.calvilia.triplestore.drivers.jena.JenaQuadDriver";
		else if (driverName.equals("jena-tdb"))
			driverName = "com.calvilia.triplestore.drivers.jena.JenaTDBDriver";
		else if (driverName.equals("jena-tdb-grasp"))
			driverName = "com.calvilia.triplestore.drivers.jena.JenaTDBGraspDriver";
		else if (driverName.equals("virtuoso"))
			driverName = "com.calvilia.triplestore.drivers.virtuoso.VirtuosoDriver";

		try {
			Class<ITripleStoreDriver> driverClass = (Class<ITripleStoreDriver>) Class
					.forName(driverName);
			// newInstance needs an accessible no-argument constructor; every startup parameter is
			// then copied into the driver config, which later supplies TSC.WikiURL and the wiki
			// credentials.
			_driver = driverClass.newInstance();
			for (String key : params.keySet())
				_driver.getConfig().put(key, params.get(key));
			log.info("Driver loaded: " + driverName);
		} catch (ClassNotFoundException e) {
			// A driver that cannot be loaded stops what was started and ends the JVM with exit
			// code -1.
			log.fatal(e, e);
			stop();
			System.exit(-1);
		} catch (InstantiationException e) {
			log.fatal(e, e);
			stop();
			System.exit(-1);
		} catch (IllegalAccessException e) {
			log.fatal(e, e);
			stop();
			System.exit(-1);
		}
	}

	/**
	 * Initializes the message broker connection
	 * 
	 * @param params
	 *            Parameters passed to the program. AMQ host can be set, which
	 *            yields a URL like:
	 *            tcp://amqhost.example:61616?wireFormat.maxInactivityDuration
	 *            =0
	 * @throws JMSException
	 *             in case of a connection failure.
	 */
	private void initializeMessageBroker(Map<String, String> params)
			throws JMSException {

		// Create connection to AMQ server
		String DEFAULT_AMQ_URL = "tcp://{{host}}:61616?wireFormat.maxInactivityDuration=0";

		// user may have specified another host, user or password
		connectionFactory = new ActiveMQConnectionFactory(
				params.get("user") != null ? params.get("user")
						: ActiveMQConnection.DEFAULT_USER,
				params.get("password") != null ? params.get("password")
						: ActiveMQConnection.DEFAULT_PASSWORD,
				params.get("host") != null ? DEFAULT_AMQ_URL.replace("{{host}}",
						params.get("host")) : DEFAULT_AMQ_URL.replace(
						"{{host}}", "localhost"));

		connection = connectionFactory.createConnection();
		// Client ID plus subscription name identify each durable subscription, so messages
		// published while the store was down are delivered when it reconnects with the same ID;
		// ManageHandler also compares QUIT targets against this same value.
		String clientID = (params.get("clientID") != null ? params
				.get("clientID") : "TS_DEFAULT_ID");
		connection.setClientID(clientID);

		updateHandler = new UpdateHandler();
		manageHandler = new ManageHandler();
		// Connection-level errors go to UpdateHandler.onException, which only logs them.
		connection.setExceptionListener(updateHandler);
		connection.start();

		// Create a Session. 
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// The session is non-transacted with automatic acknowledgement, so a message counts as
		// consumed once onMessage returns, even if its commands failed and were only logged.
		updateTopic = session.createTopic(UPDATE_TOPIC);
		manageTopic = session.createTopic(MANAGE_TOPIC);

		// create a durable subscription
		updateConsumer = session.createDurableSubscriber(
				(Topic) updateTopic, CONSUMER_NAME);
		manageConsumer = session.createDurableSubscriber(
				(Topic) manageTopic, CONSUMER_NAME + "_MANAGE");

		// and attach it to the listener
		updateConsumer.setMessageListener(updateHandler);
		// Both listeners belong to one session, and JMS delivers a session's messages one at a
		// time, so update and manage messages never run concurrently.
		manageConsumer.setMessageListener(manageHandler);
		closed = false;
	}

	/**
	 * Initializes and starts the file download endpoint.
	 * 
	 * This is a jetty server which serves files from a temporary directory.
	 * 
	 * @param params
	 *            additional parameters passed to the program
	 */
	private void initializeDownloadEndpoint(Map<String, String> params) {
		// Port example: wsport unset or 8080 gives a download port of 8082, wsport 9000 gives
		// 9002; a non-numeric wsport throws NumberFormatException before the try block.
		int defaultPort = 8080;
		if (params.containsKey("wsport"))
			defaultPort = Integer.parseInt(params.get("wsport"));

		try {
			_downloadServer = new org.mortbay.jetty.Server();

			org.mortbay.jetty.nio.SelectChannelConnector connector = new org.mortbay.jetty.nio.SelectChannelConnector();
			// port number is two above the endpoint webservice
			connector.setPort(defaultPort + 2);
			_downloadServer.addConnector(connector);

			org.mortbay.jetty.handler.ResourceHandler resource_handler = new org.mortbay.jetty.handler.ResourceHandler();

			// Files are served from tsc_temp_files under the temporary directory; if it cannot be
			// created, the IllegalAccessError is only logged and the server is left unstarted.
			String tempdir = Util.getTemporaryDirectory();
			String basedir = tempdir + "/tsc_temp_files";

			if (!new File(basedir).exists()) {
				if (new File(basedir).mkdirs())
					log.info("'" + basedir
							+ "' did not exist. Created it.");
				else
					throw new IllegalAccessError(
							"Could not create temporary directory: " + basedir);
			}

			resource_handler.setResourceBase(basedir);

			// ResourceHandler answers for existing files first; DefaultHandler takes every other
			// request.
			org.mortbay.jetty.handler.HandlerList handlers = new org.mortbay.jetty.handler.HandlerList();
			handlers.setHandlers(new org.mortbay.jetty.Handler[] {
					resource_handler,
					new org.mortbay.jetty.handler.DefaultHandler() });
			_downloadServer.setHandler(handlers);
			_downloadServer.start();

			log.info("Started download endpoint. Exported directory: " + basedir);
		} catch (InterruptedException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		} catch (IllegalAccessError e) {
			log.error(e);
		}
	}

	/**
	 * Initializes all web services endpoints
	 * 
	 * @param params
	 *            additional parameters passed to the program
	 * @throws InstantiationException
	 *             something went wrong during instantiation
	 * @throws IllegalAccessException
	 *             something went wrong during instantiation
	 */
	private void initializeWebservices(Map<String, String> params)
			throws InstantiationException, IllegalAccessException {
		// Defaults are localhost and 8080; wshost only changes the address the internal server
		// binds to and the logged text.
		String defaultHost = "localhost";
		if (params.containsKey("wshost"))
			defaultHost = params.get("wshost");

		int defaultPort = 8080;
		if (params.containsKey("wsport"))
			defaultPort = Integer.parseInt(params.get("wsport"));

		_sf = new JAXRSServerFactoryBean();

		// Each handler is created only on the first call, so nowiki and TSC.Defaultgraph are read
		// only then.
		if (_sparqlEndpointHandler == null) {
			boolean cleanSemantics = params.containsKey("nowiki");
			
			_sparqlEndpointHandler = new SparqlRESTEndpoint();
			_sparqlEndpointHandler.setCleanSemantics(cleanSemantics);
			if(params.containsKey("TSC.Defaultgraph"))
				_sparqlEndpointHandler.setDefaultGraph(params.get("TSC.Defaultgraph"));
			
			DriverUpdateManager.getInstance().addDriverUpdateListener(
					_sparqlEndpointHandler);
			_sf.setResourceClasses(new Class[] { SparqlRESTEndpoint.class });
			_sf.setResourceProvider(new SingletonResourceProvider(
					_sparqlEndpointHandler));
			log.info("SPARQL endpoint started on " + defaultHost + ":"
					+ defaultPort + " (REST-ful).");

		}
		// The SPARUL endpoint exists only without a broker; with a broker, updates arrive through
		// the update topic instead.
		if (_sparulEndpointHandler == null
				&& _msgbroker.equalsIgnoreCase("none")) {
			_sparulEndpointHandler = new SparulRESTEndpoint();
			DriverUpdateManager.getInstance().addDriverUpdateListener(
					_sparulEndpointHandler);
			_sf.setResourceClasses(new Class[] { SparulRESTEndpoint.class });
			_sf.setResourceProvider(new SingletonResourceProvider(
					_sparulEndpointHandler));
			log.info("SPARUL endpoint started on " + defaultHost + ":"
					+ defaultPort + " (REST-ful).");
		}
		
		// Created only when the driver lists RULECONVERSION among its features, so _driver must
		// already be loaded.
		if (_ruleParsingEndpoint == null
				&& _driver.getDriverFeatures().contains(DriverFeature.RULECONVERSION)) {
			_ruleParsingEndpoint = new RuleParsingRESTEndpoint();
			DriverUpdateManager.getInstance().addDriverUpdateListener(
					_ruleParsingEndpoint);
			_sf.setResourceClasses(new Class[] { RuleParsingRESTEndpoint.class });
			_sf.setResourceProvider(new SingletonResourceProvider(
					_ruleParsingEndpoint));
			log.info("Rule parsing endpoint started on " + defaultHost + ":"
					+ defaultPort + " (REST-ful).");
		}

		if (_managementEndpointHandler == null) {
			// The key's presence enables the remote console; its value is the public host,
			// described below.
			boolean useRemoteConsole = params.containsKey("remoteconsole");
			if (useRemoteConsole)
				log.warn("Remote console is active. Possible security lack!");

			try {
				_managementEndpointHandler = new ManagementRESTEndpoint();
				_sf.setResourceClasses(new Class[] { ManagementRESTEndpoint.class });
				_sf.setResourceProvider(new SingletonResourceProvider(
						_managementEndpointHandler));
				log.info("Management endpoint started on " + defaultHost + ":"
						+ defaultPort + " (REST-ful).");
				DriverUpdateManager.getInstance().addDriverUpdateListener(
						_managementEndpointHandler);
				_managementEndpointHandler.setConsoleCommandInterface(this);

				// start remote console if requested in start parameters
				if (_remoteConsoleEndpointHandler == null
						&& params.containsKey("remoteconsole")) {
					// The value true binds to the local address from InetAddress.getLocalHost; any
					// other value is used as host name or address. If the local address cannot be
					// resolved, the remote console is skipped with a warning, while the management
					// endpoint created above remains.
					String publicHost = params.get("remoteconsole");
					if ("true".equals(publicHost)) {
						publicHost = InetAddress.getLocalHost()
								.getHostAddress();
					}
					_remoteConsoleEndpointHandler = new ManagementRESTEndpoint();
					DriverUpdateManager.getInstance().addDriverUpdateListener(
							_remoteConsoleEndpointHandler);
					_remoteConsoleEndpointHandler
							.setConsoleCommandInterface(this);

					JAXRSServerFactoryBean sf_external = new JAXRSServerFactoryBean();
					sf_external
							.setResourceClasses(new Class[] { ManagementRESTEndpoint.class });
					sf_external
							.setResourceProvider(new SingletonResourceProvider(
									_remoteConsoleEndpointHandler));

					// listens on the public host, one port above the internal endpoints.
					sf_external.setAddress("http://" + publicHost + ":"
							+ (defaultPort + 1) + "/");
					// Port example: wsport 8080 puts the remote console on 8081, between the
					// internal endpoints on 8080 and downloads on 8082.
					_remoteServer = sf_external.create();
					_remoteServer.start();
					log.info("Remote console listening on " + publicHost + ":"
							+ (defaultPort + 1) + ".");
				}
			} catch (UnknownHostException e) {
				log.warn("Could not register management endpoint on public IP");
			}
		}

		_sf.setAddress("http://" + defaultHost + ":" + defaultPort + "/");
		// On a repeated call the old internal server is stopped and destroyed before the new one
		// binds the same host and port.
		if (_internalServer != null) {
			_internalServer.stop();
			_internalServer.destroy();
		}
		_internalServer = _sf.create();
		_internalServer.start();

	}

	/**
	 * The method creates all SPARQL rewriters and adds them to the rewriter
	 * manager instance.
	 */
	private void initializeSparqlRewriters() {
		// Quad mode follows the driver's named graph support unless nolodrewriters is present; it
		// is set on the manager before any rewriter is added, so addSPARQLRewriters activates each
		// one accordingly.
		boolean quadMode = _driver.supportsNamedGraphs();
		if (_params.containsKey("nolodrewriters"))
			quadMode = false;
		SPARQLRewriterManager srm = SPARQLRewriterManager.getInstance();
		srm.setQuadMode(quadMode);

		// TODO: load the classes from directory, package, jar, ...
		List<Class<? extends SPARQLRewriter>> rewriters = new ArrayList<Class<? extends SPARQLRewriter>>();
		// Order matters: fireRewriteQuery applies rewriters in this order and fireRewriteResult in
		// reverse.
		rewriters.add(SPARQLGraphRewriter.class);
		rewriters.add(SPARQLSourceRewriter.class);
		rewriters.add(SPARQLDataspaceRewriter.class);
		rewriters.add(SPARQLMetadataRewriter.class);
		rewriters.add(SPARQLOptionsRewriter.class);
		rewriters.add(SPARQLMeasureRewriter.class);
		rewriters.add(SPARQLURIMappingRewriter.class);
		rewriters.add(SPARQLWikiGraphRewriter.class);
		rewriters.add(SPARQLLocalServiceRewriter.class);
		for (Class<? extends SPARQLRewriter> rclass : rewriters)
			try {
				// Each rewriter class needs a public constructor taking ITripleStoreDriver;
				// without one, NoSuchMethodException is logged and that rewriter is skipped.
				SPARQLRewriter r = rclass.getConstructor(
						ITripleStoreDriver.class).newInstance(_driver);
				srm.addSPARQLRewriters(r);
				// A TSC.Rewriter.<SimpleName> parameter overrides activation: "on" in any case
				// turns it on, any other value off, so TSC.Rewriter.SPARQLGraphRewriter=off
				// disables it even in quad mode. A later setQuadMode call resets this override.
				if (_params.containsKey("TSC.Rewriter."
						+ rclass.getSimpleName())) {
					boolean on = _params
							.get("TSC.Rewriter." + rclass.getSimpleName())
							.equalsIgnoreCase("on");
					r.setActive(on);
					log.info("Rewriter [" + rclass.getSimpleName() + "] set to: " + (on?"ON":"OFF"));
				}

			} catch (IllegalArgumentException e) {
				log.error(e);
			} catch (SecurityException e) {
				log.error(e);
			} catch (InstantiationException e) {
				log.error(e);
			} catch (IllegalAccessException e) {
				log.error(e);
			} catch (InvocationTargetException e) {
				log.error(e);
			} catch (NoSuchMethodException e) {
				log.error(e);
			}
	}

	/**
	 * The content of the autoload folder is read. Each file in "autoload"
	 * (not subfolders) is loaded into the triple store, using its file
	 * extension as format hint.
	 */
	private void readAutoloadFolder() {
		String autoloadPath = Util.getModifiableFileLocation("autoload");
		File autoloadFolder = new File(autoloadPath);
		// A missing autoload folder, or a plain file with that name, is silently skipped.
		if (autoloadFolder.exists() && autoloadFolder.isDirectory()) {
			log.info("Autoload folder found at " + autoloadPath);
			File[] files = autoloadFolder.listFiles();
			for (File f : files) {
				if (f.isFile()) {
					// The extension is the text after the last dot: "data.nt" gives "nt",
					// "a.b.rdf" gives "rdf", a name without a dot gives null, and a name ending in
					// a dot gives an empty string.
					int extension_separator = f.getName().lastIndexOf('.');
					String extension = extension_separator == -1 ? null : f
							.getName().substring(extension_separator + 1);
					try {
						// A file that fails to load is logged and the remaining files are still
						// tried.
						_driver.loadOntology(null, f, extension);
					} catch (FileNotFoundException e) {
						log.error(e);
					} catch (TripleStoreException e) {
						log.error(e);
					} catch (IOException e) {
						log.error(e);
					}
				}
			}
		}

	}

	/**
	 * If the auto-sync is active and set in management endpoint, the last list
	 * of sync commands are executed.
	 * 
	 * @param out
	 *            output stream of the commands
	 * @param err
	 *            error stream of the commands
	 * 
	 */
	@Override
	public void doAutoSync(PrintWriter out, PrintWriter err) {
		// nosync only needs to be present. The task counter is raised only when there are
		// commands, and finally lowers it only if it was raised, keeping the count balanced.
		if (_params.containsKey("nosync"))
			return;
		if (out != null)
			out.println("\n");
		boolean taskAdded = false;
		try {
			// Needs _managementEndpointHandler, so initializeWebservices must have run first;
			// start calls it earlier.
			String[] commands = _managementEndpointHandler.getSyncCommands();
			if (commands.length == 0)
				return;
			SMWSyncStoreJava.addAsyncOrUpdateTask();
			taskAdded = true;
			log.info("Starting auto-sync process");
			// The catch blocks sit outside the loop, so the first command that fails to parse or
			// execute ends the whole sync while commands before it stay applied; blank commands
			// are skipped.
			for (String command : commands) {
				if (!command.trim().isEmpty()) {
					log.debug("Execute: " + command);
					ASTSparul ast = SparulParser.parse(command);
					SparulCommand c = SparulCommand.parse(ast);
					c.execute(_driver);

					if (out != null)
						out.println(command);
				}
			}

		} catch (ParseException e) {
			log.error(e);
			if (err != null)
				err.println(e);
		} catch (TokenMgrError e) {
			log.error(e);
			if (err != null)
				err.println(e);
		} catch (UnknownSparulCommand e) {
			log.error(e);
			if (err != null)
				err.println(e);
		} catch (WrongSparulCommand e) {
			log.error(e);
			if (err != null)
				err.println(e);
		} catch (TripleStoreException e) {
			log.error(e);
			if (err != null)
				err.println(e);
		} finally {
			if (taskAdded)
				SMWSyncStoreJava.removeAsyncOrUpdateTask();
		}
		// Logged after a failure too, but not when nosync or an empty command list returned early.
		log.info("End auto-sync process");
		if (out != null)
			out.println("\n");
	}

	/**
	 * Listens on the manage topic for text like "MANAGE: QUIT <clientID>" and stops the connector
	 * only when the ID equals this store's client ID, so several stores can share the topic.
	 */
	private class ManageHandler implements MessageListener, ExceptionListener {
		private final Logger log = Logger.getLogger(ManageHandler.class);

		@Override
		public void onException(JMSException e) {
			log.error(e);
		}

		@Override
		public void onMessage(Message message) {
			if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;
				try {
					if (!txtMsg.getText().startsWith("MANAGE:"))
						return;
					// substring(8) drops the seven-character prefix and one more character;
					// "MANAGE: QUIT TS_DEFAULT_ID" yields "QUIT TS_DEFAULT_ID", which splits into
					// two parts.
					String command = txtMsg.getText().substring(8).trim();

					// Commands: QUIT
					String[] parts = command.trim().split("\\s+");
					// Fewer than two words is logged as invalid; words after the ID are ignored,
					// and a two-word command other than QUIT does nothing.
					if (parts.length >= 2) {
						// Uses the same default client ID as initializeMessageBroker, so an unset
						// clientID still matches.
						String clientID = (_params.get("clientID") != null ? _params
								.get("clientID") : "TS_DEFAULT_ID");
						if (parts[0].trim().equalsIgnoreCase("quit")
								&& clientID.equals(parts[1].trim()))
							TripleStoreConnector.stop();
					} else {
						log.warn("Invalid manage command");
					}

				} catch (JMSException e) {
					log.error(e);
				}
			} else {
				log.error("No TextMessage.");
			}
		}
	}

	private class UpdateHandler implements MessageListener, ExceptionListener {

		private final Logger log = Logger.getLogger(UpdateHandler.class);

		public void onMessage(Message message) {
			try {
				if (message instanceof TextMessage) {
					TextMessage txtMsg = (TextMessage) message;

					// within one message several SPARUL commands can be
					// received if they are separated by the special delimiter
					// |||
					String[] sparulCommands = txtMsg.getText().split("\\|\\|\\|");
					// Each command is handled on its own: a failure is logged and the next one
					// still runs, so "A|||B" executes B even when A fails.
					for (String comm : sparulCommands) {
						try {
							log.info(comm);
							// Literal line feeds and carriage returns become the two-character
							// text sequences backslash-n and backslash-r before parsing.
							comm = replaceControlSeq(comm);
							ASTSparul ast = SparulParser.parse(comm);
							SparulCommand c = SparulCommand.parse(ast);
							c.execute(_driver);
						} catch (ParseException e) {
							log.error(e);
						} catch (TokenMgrError e) {
							log.error(e);
						} catch (UnknownSparulCommand e) {
							log.error(e);
						} catch (WrongSparulCommand e) {
							log.error(e);
						} catch (TripleStoreException e) {
							log.error(e);
						}
					}
				} else {
					log.info("Non-TextMessage received. Ignored.");
				}
			} catch (JMSException e) {
				log.error(e);
			} finally {
				// The pause sits in finally, so it also follows failed and non-text messages, and
				// with one-at-a-time delivery it spaces out every message.
				if (SMWSyncStoreJava.this.sleepTime > 0) {
					try {
						Thread.sleep(SMWSyncStoreJava.this.sleepTime);
					} catch (InterruptedException e) {
						log.info(e);
					}
				}
			}
		}

		// escapes line breaks as \n and \r sequences
		private String replaceControlSeq(String c) {
			// The regex \n matches a line feed and the replacement \\n writes a literal backslash
			// followed by n; for example "a", line feed, "b" becomes the text a\nb.
			c = c.replaceAll("\\n", "\\\\n");
			c = c.replaceAll("\\r", "\\\\r");
			return c;
		}

		public void onException(JMSException e) {
			log.error(e);
		}

	}

	/**
	 * Changes to the driver are broadcasted to registered listeners. Thus
	 * listeners can adjust their driver instance if it has changed.
	 */
	public static class DriverUpdateManager {
		/**
		 * Listeners are kept in registration order with duplicates; a listener added twice is
		 * updated twice, and no method removes one.
		 */
		private List<DriverUpdateListener> listeners = new ArrayList<DriverUpdateListener>();
		private static DriverUpdateManager _dum;

		/**
		 * Created on first use and shared by every caller in this class loader.
		 */
		public static DriverUpdateManager getInstance() {
			if (_dum == null)
				_dum = new DriverUpdateManager();
			return _dum;
		}

		public void addDriverUpdateListener(DriverUpdateListener... ls) {
			for (DriverUpdateListener l : ls)
				listeners.add(l);
		}

		/**
		 * Listeners get the driver in registration order, this connector first, since
		 * loadTripleStoreDriver registers it before any endpoint.
		 */
		public void fireDriverUpdate(ITripleStoreDriver driver) {
			for (DriverUpdateListener l : listeners)
				l.updateDriver(driver);
		}
	}

	/**
	 * The SPARQL Rewriter manager distributes query and result cleaning events to a set of rewriters.
	 */
	public static class SPARQLRewriterManager {
		private static final Logger _log = Logger
				.getLogger(SPARQLRewriterManager.class);
		/**
		 * listeners holds rewriters in registration order for queries; listeners_reversed holds
		 * the same rewriters newest first for results, so the last query rewriter is the first to
		 * see results.
		 */
		private List<SPARQLRewriter> listeners = new ArrayList<SPARQLRewriter>();
		private List<SPARQLRewriter> listeners_reversed = new ArrayList<SPARQLRewriter>();
		private static SPARQLRewriterManager _srm;
		private boolean quadMode;

		/**
		 * A new manager starts in graph mode until initializeSparqlRewriters sets the driver's
		 * mode.
		 */
		public static SPARQLRewriterManager getInstance() {
			if (_srm == null) {
				_srm = new SPARQLRewriterManager();
				_srm.setQuadMode(false);
			}
			return _srm;
		}

		/**
		 * Returns the internal list itself, not a copy.
		 */
		public List<SPARQLRewriter> getListeners() {
			return listeners;
		}

		/**
		 * Distributes a query mode update to all listeners. The mode defines
		 * whether the connector is in quad mode (TRUE) or graph mode (FALSE).
		 * Rewriters which only work in quad mode are deactivated otherwise.
		 * 
		 * @param quadMode
		 *            TRUE to activate quad mode.
		 */
		public void setQuadMode(boolean quadMode) {
			// A rewriter is active if it does not need quad mode or quad mode is on; with quadMode
			// false, quad-only rewriters are turned off and all others on, overriding earlier
			// setActive calls.
			this.quadMode = quadMode;
			for (SPARQLRewriter l : listeners)
				l.setActive(!l.onlyInQuadMode() || quadMode);
		}

		public void addSPARQLRewriters(SPARQLRewriter l) {
			_log.info("Added SPARQL rewriter [" + l.getClass().getSimpleName()
					+ "]");
			// Each rewriter also becomes a driver listener so it follows later driver changes.
			DriverUpdateManager.getInstance().addDriverUpdateListener(l);
			listeners.add(l);
			// Inserting at index 0 keeps this list the exact reverse of listeners.
			listeners_reversed.add(0, l);
			l.setActive(!l.onlyInQuadMode() || quadMode);
		}

		public void clearAll() {
			listeners.clear();
			listeners_reversed.clear();
		}

		public Query fireRewriteQuery(Query query, AskParams askParams,
				String wikiGraph) throws QueryException {
			_log.debug("Query before rewriting:" + query);
			// A null askParams becomes the result of parsing an empty parameter list, so rewriters
			// never receive null.
			if (askParams == null)
				askParams = AskParams.parseParams(new ArrayList<String>());
			// Each active rewriter receives the previous one's output, so the final query reflects
			// the whole chain.
			for (SPARQLRewriter l : listeners)
				if (l.isActive())
					query = l.rewriteQuery(query, askParams, wikiGraph);
			_log.debug("Query after rewriting:" + query);
			return query;
		}

		public SPARQLResult[][] fireRewriteResult(SPARQLResult[][] sparqlResult,
				AskParams askParams, String wikiGraph) {
			// Results pass through the active rewriters newest first, each receiving the previous
			// output.
			for (SPARQLRewriter l : listeners_reversed)
				if (l.isActive())
					sparqlResult = l.rewriteResult(sparqlResult, askParams,
							wikiGraph);
			return sparqlResult;
		}
	}

	/**
	 * This helper class reads lines in a background daemon thread into a
	 * buffer. The method readLine pops a line from the buffer, waiting at most
	 * 500 ms, and returns null if no line is available.
	 * 
	 */
	private class NonblockingBufferedReader {
		/**
		 * Holds lines read by the background thread; the unbounded queue grows if input arrives
		 * faster than readLine polls.
		 */
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		/**
		 * Set by the background thread when input ends or fails; readLine then returns null at
		 * once on an empty queue instead of waiting.
		 */
		private boolean closed = false;
		Thread backgroundReaderThread = null;

		public NonblockingBufferedReader(final InputStream input) {
			this(new InputStreamReader(input));
		}

		public NonblockingBufferedReader(final Reader reader) {
			backgroundReaderThread = new Thread(new Runnable() {

				public void run() {

					BufferedReader bfrdReader = null;
					try {
						bfrdReader = reader instanceof BufferedReader ? (BufferedReader) reader
								: new BufferedReader(reader);
						String line;
						// Stops when interrupted or at end of input; the interrupt is seen only
						// between lines, since readLine on the stream blocks.
						while (!Thread.interrupted()) {
							line = bfrdReader.readLine();

							if (line == null)
								break;

							lines.add(line);
						}
					} catch (
					IOException e) {
						// An IOException ends the thread with a RuntimeException, and closed is
						// still set in finally so readLine reports end of input.
						throw new RuntimeException(e);
					} finally {
						closed = true;
						if (bfrdReader != null)
							try {
								bfrdReader.close();
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
					}
				}
			});
			// A daemon thread does not keep the JVM alive while blocked on System.in.
			this.backgroundReaderThread.setDaemon(true);
			this.backgroundReaderThread.start();
		}

		public String readLine() throws IOException {
			try {
				// Returns null either at once when input has ended and nothing is queued, or after
				// 500 ms without a line; the console loop treats both as no input.
				return closed && lines.size() == 0 ? null : lines.poll(500,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new IOException(
						"The BackgroundReaderThread was interrupted!");
			}
		}

		public void close() {
			if (backgroundReaderThread != null) {
				backgroundReaderThread.interrupt();
				backgroundReaderThread = null;
			}
		}
	}

	/**
	 * Importer to import a text file containing text commands to the triple
	 * store.
	 */
	public static class SparulImporter {
		private BufferedReader _br;
		private final int IMPORT_PACKAGE_SIZE = 1000;
		private static final Logger _log = Logger
				.getLogger(SparulImporter.class);

		/**
		 * Creates an instance of the importer. Requires file as input.
		 * 
		 * @param file
		 *            file with text commands
		 * @throws FileNotFoundException
		 *             if the file cannot be found.
		 */
		public SparulImporter(File file) throws FileNotFoundException {
			// FileReader decodes the file with the platform default charset.
			_br = new BufferedReader(new FileReader(file));
		}

		/**
		 * Reads a list of commands from the buffered reader.
		 * 
		 * @param limit
		 *            maximum number of commands to be read.
		 * @return list of strings with single text commands.
		 */
		private List<String> readCommands(int limit) {
			// Lines are trimmed and joined while they end in a backslash, which is removed: "a \"
			// then "b" gives "a b", while "a\" then "b" gives "ab". The continuation test uses the
			// untrimmed line, so a backslash followed by spaces is removed but does not join the
			// next line.
			List<String> commands = new ArrayList<String>();
			String line = "";
			String nextLine;
			boolean eof = false;
			do {
				try {
					nextLine = null;
					do {
						nextLine = _br.readLine();
						if (nextLine == null) {
							eof = true;
							break;
						}
						line += nextLine.trim();
						if (line.endsWith("\\"))
							line = line.substring(0, line.length() - 1);
					} while (nextLine.endsWith("\\"));

					// After joining, lines starting with # and blank lines are skipped and do not
					// count toward the limit.
					if (!line.startsWith("#") && !line.equals("")) {
						commands.add(line);
						limit--;
					}
					if (eof)
						return commands;
				} catch (IOException e) {
					_log.error(e);
					// A read error also counts against the limit, so repeated failures end the
					// batch.
					limit--;
				}
				line = "";
			} while (line != null && limit > 0);
			return commands;
		}

		/**
		 * Imports all commands from the buffered reader to the triple store in
		 * batches of packages.
		 * 
		 * @param driver
		 *            driver for update commands.
		 */
		public void importCommands(ITripleStoreDriver driver) {
			// Reads batches of up to IMPORT_PACKAGE_SIZE commands and stops after a batch with
			// fewer; 2500 commands run as 1000, 1000 and 500, and exactly 2000 run as 1000, 1000
			// and a final empty batch.
			List<String> commands = new ArrayList<String>();
			do {
				commands = readCommands(IMPORT_PACKAGE_SIZE);
				// A failing command, any Exception or TokenMgrError, is logged and the next
				// command runs, so one bad line does not stop the import.
				for (String command : commands) {
					try {
						_log.debug("Execute: " + command);

						ASTSparul ast = SparulParser.parse(command);
						SparulCommand c = SparulCommand.parse(ast);
						c.execute(driver);
					} catch (ParseException e) {
						_log.error(e);
					} catch (UnknownSparulCommand e) {
						_log.error(e);
					} catch (WrongSparulCommand e) {
						_log.error(e);
					} catch (TripleStoreException e) {
						_log.error(e);
					} catch (UnsupportedOperationException e) {
						_log.error(e);
					} catch (TokenMgrError e) {
						_log.error(e);
					} catch (Exception e) {
						_log.error(e);
					}
				}
			} while (commands.size() == IMPORT_PACKAGE_SIZE);

		}

		/**
		 * Closes the underlying file reader; the importer cannot read after this.
		 */
		public void close() throws IOException {
			_br.close();
		}
	}
}
