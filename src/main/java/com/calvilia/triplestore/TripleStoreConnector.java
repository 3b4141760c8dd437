/*
 * Launches the triple store connector. main configures log4j with a versioned log file and gathers
 * options into one map, first from config/tsc.properties and then from the command line. It then
 * either sends a shutdown request to an instance that is already running or starts an
 * SMWSyncStoreJava with those options. With msgbroker=embedded, an ActiveMQ broker is started
 * before the connector's start, run and stop calls and stopped after them. A JVM shutdown hook
 * stops the connector unless the static running flag has been cleared through stop().
 */
package com.calvilia.triplestore;

import static com.calvilia.triplestore.TripleStoreParameters.*;

import com.calvilia.triplestore.management.ManagementEndpointInterface;
import com.calvilia.triplestore.management.ManagementException;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.util.ProxyAuthenticator;
import com.calvilia.triplestore.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Authenticator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@Version(major = 1, minor = 72, year = 2012, patchlevel = 0)
public class TripleStoreConnector{

	/**
	 * Read by the shutdown hook on its own thread, hence volatile; once stop() sets it to false,
	 * the hook no longer touches the connector.
	 */
	private static volatile boolean running = true;

	/**
	 * Assigned in main before start() is called; the shutdown hook stops the connector through
	 * this field.
	 */
	private static SMWSyncStoreJava _tripleStoreConnector;

	public static void main(String[] args) {
		final Class<?> clazz = TripleStoreConnector.class;
		// The @Version annotation is retained at runtime, so getAnnotation on this class returns
		// its values.
		int majorVersion = clazz.getAnnotation(Version.class).major();
		int minorVersion = clazz.getAnnotation(Version.class).minor();
		int patchlevel   = clazz.getAnnotation(Version.class).patchlevel();
		/* read the build number from the jar 'Implementation-Version' */
		String buildNumber = clazz.getPackage().getImplementationVersion();

		// Example: version 1.72, patch 0 and build 123 give tsc-1.72_0-B123.log; with no
		// Implementation-Version in the jar manifest, the build part reads Bnull.
		String logFileName = "tsc-" + majorVersion + "." + minorVersion + "_" + patchlevel + "-B" + buildNumber + ".log";
		String logDir = System.getenv("TSC_LOG_DIR");
		if (logDir != null) {
			// Backslashes become slashes and one trailing slash is cut off, so C:\logs\ ends up as
			// C:/logs before "/" and the file name are appended.
			logDir = logDir.replace('\\', '/').trim();
			if (logDir.endsWith("/") || logDir.endsWith("\\"))
				logDir = logDir.substring(0, logDir.length()-1);
		}
		String logFile = logDir == null ? Util.getModifiableFileLocation(logFileName) : logDir + "/" + logFileName; 

		// Make the log file location available as system property ${log.file}
		System.setProperty("log.file",logFile);
		// log4j is configured only after log.file is set, so its properties can resolve
		// ${log.file}; in the reverse order the value would be unset.
		String logConfFile = Util.getModifiableFileLocation("log4j.properties");
		PropertyConfigurator.configure(logConfFile);
		System.out.println("Using log configuration file at: " + (new File(logConfFile)).getAbsolutePath());
		System.out.println("Writing log file at: " + logFile);

		Logger _log = Logger.getLogger(clazz);
		_log.info("TSC version " + majorVersion + "." + minorVersion + " Patchlevel " + patchlevel + " [B" + clazz.getPackage().getImplementationVersion() + "] launching...");

		// List of Supported command line parameters
		Set<String> availableParams = new HashSet<String>();
		// Only these names are accepted from the command line; keys read from the config file are
		// not checked against this set.
		availableParams.add(PARAM_NOWIKI);
		availableParams.add(PARAM_CLIENT_ID);
		availableParams.add(PARAM_CONSOLE);
		availableParams.add(PARAM_DRIVER);
		availableParams.add(PARAM_MESSAGEBROKER);
		availableParams.add(PARAM_HOST);
		availableParams.add(PARAM_LOADCOMMAND);
		availableParams.add(PARAM_PASSWORD);
		availableParams.add(PARAM_REASONER);
		availableParams.add(PARAM_REMOTECONSOLE);
		availableParams.add(PARAM_RUNSPARUL);
		availableParams.add(PARAM_STOP);
		availableParams.add(PARAM_USER);
		availableParams.add(PARAM_WSHOST);
		availableParams.add(PARAM_WSPORT);
		availableParams.add(PARAM_NOLODREWRITERS);
		availableParams.add(PARAM_NOWIKISYNC);

		Map<String, String> params = new HashMap<String, String>(); // list of command line parameters
		/* startup options may also be given in config/tsc.properties */

		Properties cmdLineParams = new Properties();
		String configFilePath = Util.getModifiableFileLocation("config/tsc.properties");
		File cmdLineParamsFile = new File(configFilePath);
		if (cmdLineParamsFile.exists()) {
			try {
				_log.info(configFilePath+" config file detected. Reading startup options from this file.");
				// try-with-resources closes the reader even when load throws.
				try (FileReader cmdLineParamsReader = new FileReader(cmdLineParamsFile)) {
					cmdLineParams.load(cmdLineParamsReader);
				}
				for (Object o : cmdLineParams.keySet()) {
					String option = (String) o;
					// Values are trimmed, so trailing spaces in the properties file do not reach
					// the option values.
					params.put(option, cmdLineParams.getProperty(option).trim());
				}
			} catch (FileNotFoundException e1) {
				_log.error("Error reading cmdLineParams :" + e1);
			} catch (IOException e1) {
				_log.error("Error reading cmdLineParams :" + e1);
			}
		}
		else _log.warn("No config file 'tsc.properties' detected: "+configFilePath);

		// command line arguments override options from the config file
		for (String arg : args) {
			// A bare flag such as nowiki becomes nowiki=true; an argument with two or more '='
			// splits into three or more parts and is dropped without a warning, although its key
			// is known.
			String[] keyValue = arg.split("=");

			if (!availableParams.contains(keyValue[0]))
				_log.warn("Ignore unknown option: " + arg);
			else if (keyValue.length == 2)
				params.put(keyValue[0], keyValue[1]);
			else if (keyValue.length == 1)
				params.put(keyValue[0], "true");
		}
		// Values for password, TSC.WikiPassword and TSC.WikiDBCredentials are logged as ****;
		// every other option value is logged as given.
		for (String option : params.keySet())
			_log.info("Option detected: " + option + "=" + (PARAM_PASSWORD.equals(option) || "TSC.WikiPassword".equals(option)
					|| "TSC.WikiDBCredentials".equals(option) ? "****" : params.get(option)));

		// stop is handled before the driver check, so stopping a running instance needs no driver
		// option; the process exits right after the request is sent.
		if (params.containsKey(PARAM_STOP)) {
			sendWebserviceStopCommand(params);
			System.exit(0);
		}

		// A bare 'driver' argument is stored as "true", which counts as missing here, just as an
		// absent key does.
		if (!params.containsKey(PARAM_DRIVER) || params.get(PARAM_DRIVER).equals("true")) {
			_log.fatal("Required option 'driver' is missing. Set driver=<class name> or use a shortcut.");
			System.err.println("Required option 'driver' is missing.");
			System.err.println("Set driver=<class name> or use a shortcut.");
			System.exit(-1);
		}

		// Setting the proxy authentication.
		String httpProxyUser = System.getProperty("http.proxyUser");
		String httpProxyPassword = System.getProperty("http.proxyPassword");
		// A default Authenticator for proxy credentials is installed only when both system
		// properties are set.
		if (httpProxyUser != null && httpProxyPassword != null){
			Authenticator.setDefault(new ProxyAuthenticator(httpProxyUser, httpProxyPassword));
			_log.info("Set proxy user: " + httpProxyUser);
			_log.info("Set proxy password: ****");
		}

		String clientID = params.get(PARAM_CLIENT_ID);
		// The warning is skipped only when msgbroker is explicitly "none" in any case; an absent
		// msgbroker still warns.
		if (clientID == null && !"none".equalsIgnoreCase(params.get(PARAM_MESSAGEBROKER)))
			_log.warn("You should specify a unique clientID. Using default so long: TS_DEFAULT_ID");

		// The hook runs on JVM shutdown, including the System.exit calls below; it checks the
		// running flag first and returns if stop() has cleared it.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (!TripleStoreConnector.isRunning())
					return;
				_log.info("Shutting down by user request...");
				_tripleStoreConnector.stop();
			}
		});

		// host sets the address used in the embedded broker's connector URIs; it is localhost when
		// not given.
		String defaultHost = "localhost";
		if (params.containsKey(PARAM_HOST))
			defaultHost = params.get(PARAM_HOST);

		try{
			_tripleStoreConnector = new SMWSyncStoreJava();
			String msgbroker = params.get(PARAM_MESSAGEBROKER);
			// No msgbroker option means "none", which takes the else branch without a broker.
			if (msgbroker == null)
				msgbroker = "none";
			if (msgbroker.equalsIgnoreCase("embedded")) {
				BrokerService broker = new BrokerService( );
				broker.setDataDirectory(Util.getModifiableFileLocation("activemq-data"));
				// With the broker's own shutdown hook off, the explicit stop() below shuts it
				// down, and only after the connector has stopped.
				broker.setUseShutdownHook(false);
				broker.setUseLoggingForShutdownErrors(true);
				ManagementContext mcontext = new ManagementContext();
				mcontext.setConnectorPort(11099);
				mcontext.setRmiServerPort(11098);
				broker.setManagementContext(mcontext);
				broker.setUseJmx(true);
				broker.addConnector("stomp://" + defaultHost + ":61613");
				broker.addConnector("tcp://" + defaultHost + ":61616");
				_log.info("Starting Broker...");
				broker.start();
				_log.info("Broker started.");
				// start, run and stop are called in that order between broker start and broker
				// stop, so the broker is up for all three.
				_tripleStoreConnector.start(params);
				_tripleStoreConnector.run();
				_tripleStoreConnector.stop();
				_log.info("Stopping Broker...");
				broker.stop( );
				_log.info("Broker stopped.");
			} else {
				_tripleStoreConnector.start(params);
				_tripleStoreConnector.run();
				_tripleStoreConnector.stop();
			}
		} catch(Exception e ) {
			// Any exception from start, run or stop is logged with its stack trace and ends the
			// process with status -1.
			_log.error("Error running the triple store connector", e);
			System.exit(-1);
		}

		// System.exit ends the JVM even if non-daemon threads are still alive, and the registered
		// shutdown hook runs as part of it.
		System.exit(0);
	}

	private static void sendWebserviceStopCommand(Map<String, String> params) {
		String defaultHost = "localhost";
		if (params.containsKey(PARAM_WSHOST))
			defaultHost = params.get(PARAM_WSHOST);
		String defaultPort = "8080";
		if (params.containsKey(PARAM_WSPORT))
			defaultPort = params.get(PARAM_WSPORT);
		try {
			ManagementEndpointInterface store = JAXRSClientFactory.create("http://" + defaultHost + ":" + defaultPort + "/", ManagementEndpointInterface.class);
			store.sendCommand("shutdown");
			System.out.println("shutdown now...");
		} catch (ManagementException e) {
			System.err.println(e.getMessage());
		}
	}

	@Deprecated
	private static void sendMsgBrokerStopCommand(Map<String, String> params) {
        Connection connection = null;
		try {
			String DEFAULT_AMQ_URL = "tcp://{{host}}:61616?wireFormat.maxInactivityDuration=0";
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					params.get(PARAM_USER) != null ? params.get(PARAM_USER) : ActiveMQConnection.DEFAULT_USER,
					params.get(PARAM_PASSWORD) != null ? params.get(PARAM_PASSWORD) : ActiveMQConnection.DEFAULT_PASSWORD,
					params.get(PARAM_HOST) != null ? DEFAULT_AMQ_URL.replace("{{host}}", params.get(PARAM_HOST))
							                       : DEFAULT_AMQ_URL.replace("{{host}}", "localhost"));


			// Connection
			connection = connectionFactory.createConnection();
            String clientID = "TS_TERMINATOR"; // set unique client id
            connection.setClientID(clientID);
			connection.start();

			// Create a Session
			Session session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);

			// Create the destination topic
			
			String topic = "WIKI.TS.MANAGE";
			Topic destination = session.createTopic(topic);

			// Create a MessageProducer from the Session to the Topic
			MessageProducer producer = session.createProducer(destination);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			String clientIDToTerminate = params.get(PARAM_STOP);
			// Create a message
			TextMessage message = session.createTextMessage("MANAGE: QUIT "+clientIDToTerminate);

			// Tell the producer to send the message
			String msg = message.getText();
			if (msg.length() > 50) msg = msg.substring(0, 50) + "...";
			System.out.println("Sending message: " + msg);
			producer.send(message);
			session.commit();
			System.out.println("Done.");
		}
		catch (JMSException e) { System.out.println(e); }
		finally {
            try { if (connection != null) connection.close(); }
            catch (Throwable ignore) {}
		}
	}

	/**
	 * Only clears the flag that the shutdown hook checks; the connector itself is not stopped
	 * here.
	 */
	public static void stop() {
		running = false;
	}

	public static boolean isRunning() {
		return running;
	}
}
