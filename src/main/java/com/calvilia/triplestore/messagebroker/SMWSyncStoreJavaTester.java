package com.calvilia.triplestore.messagebroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.calvilia.triplestore.util.Util;

/**
 * Starts the service as TripleStoreConnector.main does and uses it over REST, JMS and the
 * management console.
 */
public class SMWSyncStoreJavaTester {

	private static final String TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";

	/**
	 * The msgbroker value is "none" for the HTTP-only tests and "embedded" for the JMS test, which
	 * starts its own broker first.
	 */
	private static SMWSyncStoreJava start(String port, String msgbroker) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("driver", "jena");
		params.put("msgbroker", msgbroker);
		params.put("wsport", port);
		params.put("nowiki", "true");
		params.put("TSC.Defaultgraph", "http://wiki");
		SMWSyncStoreJava store = new SMWSyncStoreJava();
		store.start(params);
		return store;
	}

	/**
	 * Returns the status code, a space, and the body decoded as UTF-8, so callers can assert both
	 * with one string. A body is sent as a URL-encoded form only when form is non-null.
	 */
	private static String http(String method, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// For codes of 400 and up the body is read from the error stream, since getInputStream
		// throws on those, so a rejection's message can still be checked.
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	public void testRestAndConsole() throws Exception {
		SMWSyncStoreJava store = start("8281", "none");
		try {
			String base = "http://localhost:8281/";
			// One request carries two commands separated by "|||", and the graph is created before
			// the insert that targets it.
			assertEquals("200 ok", http("POST", base + "sparul", "command=" + enc("CREATE SILENT GRAPH <http://wiki> ||| "
					+ "INSERT DATA INTO <http://wiki> { <http://wiki/a/Bob> " + TYPE + " <http://wiki/category/Person> . }")));
			// A triple without an object must be answered with status 400, not 200.
			assertTrue(http("POST", base + "sparul", "command=" + enc("INSERT DATA { <http://a> . }")).startsWith("400 "));

			String select = http("GET", base + "sparql?query=" + enc("SELECT ?s WHERE { ?s ?p ?o }"), null);
			assertTrue(select, select.contains("<uri>http://wiki/a/Bob</uri>"));

			String console = http("GET", base + "management/sendCommandRemote?command=" + enc("set base uri http://wiki, http://wiki"), null);
			assertTrue(console, console.contains("<out>Set base URI"));
			// The category-style query only finds Bob once the console command has set the base
			// URI.
			String ask = http("GET", base + "sparql?query=" + enc("[[Category:Person]]"), null);
			assertTrue(ask, ask.contains("<uri>http://wiki/a/Bob</uri>"));

			// The literal holds non-ASCII characters, so the later check shows that they survive
			// the UTF-8 round trip through insert and export.
			assertEquals("200 ok", http("POST", base + "sparul", "command=" + enc("INSERT DATA INTO <http://wiki> { <http://wiki/z> <http://wiki/name> \"Z\u00fcrich \u2013 \u00c5ngstr\u00f6m\" . }")));
			String triples = http("GET", base + "management/getAllTriples?graph=" + enc("http://wiki"), null);
			assertTrue(triples, triples.contains("\"Z\u00fcrich \u2013 \u00c5ngstr\u00f6m\""));

			// With a rule stored, saving RDF to a file is expected to also write the rules beside
			// it, under the export path plus ".rules".
			assertEquals("200 ok", http("POST", base + "sparul", "command=" + enc("INSERT RULE <http://wiki/rule1> INTO <http://wiki> : \"(?a <http://wiki/p> ?c) <- (?a <http://wiki/q> ?c)\"")));
			File export = File.createTempFile("tsc", ".rdf");
			File rules = new File(export.getPath() + ".rules");
			http("GET", base + "management/sendCommandRemote?command=" + enc("save rdf, " + export.getAbsolutePath()), null);
			assertTrue(rules.exists());
			export.delete();
			rules.delete();

			// GET exportData takes the format as POST does: n-triple, not the RDF/XML default.
			String files = http("GET", base + "management/exportData?format=n-triple", null).substring(4);
			// substring(4) drops the "200 " prefix, and the first comma-separated name is the
			// dump. The loop waits for it up to 50 times 100 ms.
			File dump = new File(Util.getTemporaryDirectory() + "/tsc_temp_files/" + files.split(",")[0]);
			for (int i = 0; i < 50 && !dump.exists(); i++)
				Thread.sleep(100);
			String dumped = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
			assertTrue(dumped, dumped.contains("<http://wiki/a/Bob> " + TYPE));
			dump.delete();
		} finally {
			store.stop();
		}
	}

	@Test
	public void testStartFailsWhenPortIsTaken() throws Exception {
		SMWSyncStoreJava store = start("8283", "none");
		try {
			// A second store on the same port must throw rather than keep running without
			// endpoints.
			start("8283", "none");
			fail("a second store started on a taken port");
		} catch (RuntimeException e) {
			// expected: the connector does not run on without its endpoints
		} finally {
			store.stop();
		}
	}

	@Test
	public void testUpdateOverJMS() throws Exception {
		// A non-persistent broker without JMX keeps the test free of files and of JMX setup.
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:61616");
		broker.start();
		SMWSyncStoreJava store = start("8282", "embedded");
		try {
			Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The message holds three commands, and the first has a triple without an object; the
			// test still expects the later insert to be applied.
			session.createProducer(session.createTopic("WIKI.TS.UPDATE")).send(session.createTextMessage(
					"INSERT DATA { <http://a> . }|||CREATE SILENT GRAPH <http://wiki>|||INSERT DATA INTO <http://wiki> { <http://wiki/a/Ann> " + TYPE + " <http://wiki/category/Person> . }"));
			connection.close();
			String select = "";
			// Delivery over the topic is asynchronous, so the query is repeated up to 50 times,
			// 100 ms apart, until Ann appears.
			for (int i = 0; i < 50 && !select.contains("Ann"); i++) {
				Thread.sleep(100);
				select = http("GET", "http://localhost:8282/sparql?query=" + enc("SELECT ?s WHERE { ?s ?p ?o }"), null);
			}
			assertTrue(select, select.contains("<uri>http://wiki/a/Ann</uri>"));
		} finally {
			// The store is stopped before the broker it uses.
			store.stop();
			broker.stop();
		}
	}
}
