package com.calvilia.triplestore.queryupdator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

import wiki.WikiStandIn;

/**
 * Runs the query updator against the wiki stand-in, which holds two cached query ids and records
 * each update asked of it.
 */
public class QueryUpdateProcessTester {

	@Test
	public void testUpdatesEachCachedQuery() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File dir = new File("target/test-qupdator");
		new File(dir, "config").mkdirs();
		Files.write(new File(dir, "config/qupdator.properties").toPath(), ("WikiHost=http://localhost:" + port + "/\n").getBytes());
		Files.write(new File(dir, "queryids.txt").toPath(), "3\n5\n".getBytes());
		File updates = new File(dir, "updates.txt");
		updates.delete();
		WikiStandIn wiki = new WikiStandIn(dir);
		wiki.start(port);
		Process updator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), QueryUpdateProcess.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "qupdator.out")).start();
		try {
			for (int i = 0; i < 60 && !(updates.exists() && Files.readString(updates.toPath()).equals("3\n5\n")); i++)
				Thread.sleep(500);
			Assert.assertEquals("3\n5\n", Files.readString(updates.toPath()));
		} finally {
			updator.destroy();
			wiki.stop();
		}
	}
}
