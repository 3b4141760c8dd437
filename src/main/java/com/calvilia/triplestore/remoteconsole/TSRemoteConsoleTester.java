package com.calvilia.triplestore.remoteconsole;

import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the remote console from the run folder dist/ against a server started here and reads
 * commands' output from the console.
 */
public class TSRemoteConsoleTester {

	private static String runConsole(String input, String... args) throws Exception {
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
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), TSRemoteConsole.class.getName(), "host=localhost", "port=" + port));
			command.addAll(Arrays.asList(args));
			Process console = new ProcessBuilder(command).directory(new File("dist")).redirectErrorStream(true).start();
			console.getOutputStream().write(input.replace("PORT", "" + port).getBytes());
			console.getOutputStream().close();
			return new String(console.getInputStream().readAllBytes());
		} finally {
			server.stop();
		}
	}

	@Test
	public void testPrintsCommandOutput() throws Exception {
		String out = runConsole("ver\nnonsense\nquit\n");
		Assert.assertTrue(out, out.contains("Driver loaded: JenaDriver"));
		Assert.assertTrue(out, out.contains("Unknown command. Try HELP."));
		Assert.assertTrue(out, out.contains("bye."));
	}

	/** The server reads config/authentication from its working directory, here the project's root. */
	@Test
	public void testRefusesWrongPassword() throws Exception {
		File dir = new File("config");
		boolean madeDir = dir.mkdir();
		File auth = new File(dir, "authentication");
		Files.write(auth.toPath(), "admin=secret\n".getBytes());
		try {
			String out = runConsole("localhost:PORT\nadmin\nsecret\nver\nquit\n", "user=admin", "password=wrong");
			Assert.assertTrue(out, out.contains("Reason: Failed authorization."));
			Assert.assertTrue(out, out.contains("Driver loaded: JenaDriver"));
			Assert.assertTrue(out, out.contains("bye."));
		} finally {
			auth.delete();
			if (madeDir) dir.delete();
		}
	}
}
