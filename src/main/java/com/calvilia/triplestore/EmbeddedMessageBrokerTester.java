/*
 * Starts the broker in its own JVM, then a server set to use it, publishes one update to the
 * topic, and polls the server's management HTTP endpoint until the inserted triple shows up.
 * Shutdown runs in order: the server stops first, then the broker gets "quit" on its stdin. The
 * broker's log file carries the start and stop markers that gate each phase.
 */
package com.calvilia.triplestore;

import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the standalone broker, has a server with msgbroker=dedicated take a SPARUL message from
 * topic WIKI.TS.UPDATE into its store, and stops the broker with quit. The broker's ports are
 * fixed, so the test waits while another broker holds them.
 */
public class EmbeddedMessageBrokerTester {

	@Test
	public void testSparulMessageReachesStore() throws Exception {
		// Waits up to 120 seconds while something still accepts connections on 61616, so a broker
		// left from another run can release the fixed port.
		for (int i = 0; i < 120 && listening(61616); i++)
			Thread.sleep(1000);
		File dir = new File("target/test-broker");
		dir.mkdirs();
		File log = new File(dir, "broker.out");
		// The child uses the same Java binary and classpath, and writes both output streams into
		// broker.out.
		Process broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), EmbeddedMessageBroker.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(log).start();
		SMWSyncStoreJava server = new SMWSyncStoreJava();
		int port;
		// Binding to port 0 lets the OS pick a free port, which the server then gets as wsport.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try {
			// Polls for up to 30 seconds (60 × 500 ms); if the marker never appears, the test
			// carries on anyway.
			for (int i = 0; i < 60 && !new String(Files.readAllBytes(log.toPath())).contains("Broker started."); i++)
				Thread.sleep(500);
			Map<String, String> params = new HashMap<String, String>();
			params.put("driver", "jena");
			params.put("msgbroker", "dedicated");
			params.put("clientID", "testbroker");
			params.put("wsport", "" + port);
			params.put("nowiki", "true");
			server.start(params);

			Connection c = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The body carries two statements joined by "|||": create the graph, then insert the
			// triple.
			s.createProducer(s.createTopic("WIKI.TS.UPDATE")).send(s.createTextMessage(
					"CREATE SILENT GRAPH <http://testbroker>|||INSERT INTO <http://testbroker> { <http://a> <http://p> \"sent\" . }"));
			c.close();
			String triples = "";
			// Polls for up to 10 seconds; a failed request leaves triples unchanged for the next
			// try.
			for (int i = 0; i < 40 && !triples.contains("sent"); i++) {
				Thread.sleep(250);
				try (InputStream in = new URL("http://localhost:" + port + "/management/getAllTriples?graph=http://testbroker").openStream()) {
					triples = new String(in.readAllBytes());
				} catch (IOException e) {
					// the graph is there once the message is taken
				}
			}
			Assert.assertEquals("http://a http://p \"sent\"^^null", triples.trim());
		} finally {
			server.stop();
			broker.getOutputStream().write("quit\n".getBytes());
			broker.getOutputStream().flush();
			Assert.assertTrue(broker.waitFor(60, TimeUnit.SECONDS));
		}
		// Only reached when the body and shutdown both passed.
		Assert.assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Broker stopped."));
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
