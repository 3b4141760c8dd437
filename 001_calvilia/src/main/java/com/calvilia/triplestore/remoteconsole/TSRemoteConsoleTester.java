package com.calvilia.triplestore.remoteconsole;

import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the remote console from the run folder dist/ against a server started here and reads a
 * command's output from the console.
 */
public class TSRemoteConsoleTester {

	@Test
	public void testPrintsCommandOutput() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("driver", "jena");
		params.put("msgbroker", "none");
		params.put("wsport", "" + port);
		params.put("nowiki", "true");
		SMWSyncStoreJava server = new SMWSyncStoreJava();
		server.start(params);
		try {
			Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), TSRemoteConsole.class.getName(), "host=localhost",
					"port=" + port).directory(new File("dist")).redirectErrorStream(true).start();
			console.getOutputStream().write("ver\nquit\n".getBytes());
			console.getOutputStream().close();
			String out = new String(console.getInputStream().readAllBytes());
			Assert.assertTrue(out, out.contains("Driver loaded: JenaDriver"));
			Assert.assertTrue(out, out.contains("bye."));
		} finally {
			server.stop();
		}
	}
}
