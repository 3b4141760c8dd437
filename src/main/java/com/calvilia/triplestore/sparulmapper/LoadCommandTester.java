package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import wiki.WikiStandIn;

/**
 * LOAD <file:...>, <http://...> and <smw://...> sent over /sparul to a server with driver=jena. The SMW
 * database is the MariaDB server that .ci/with-mariadb starts (tsctest on 127.0.0.1:13306); the wiki
 * stand-in gives the status its sync command.
 */
public class LoadCommandTester {

	private static final String SERVER = "http://localhost:18480";
	private static final String SMW = "smw://tsctest:tsctest@127.0.0.1:13306/tsctest?mysql_useSSL=false";

	@Test
	public void testLoadFileHttpAndSMW() throws Exception {
		File dir = Files.createTempDirectory("tsc-load").toFile();
		Files.writeString(new File(dir, "test.nt").toPath(), "<http://a> <http://b> <http://c> .\n");
		Files.writeString(new File(dir, "synccommands.txt").toPath(), "LOAD <" + SMW + "> INTO <http://smw>");
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", ex -> {
			File f = new File(dir, ex.getRequestURI().getPath());
			byte[] body = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(f.exists() ? 200 : 404, f.exists() ? body.length : -1);
			ex.getResponseBody().write(body);
			ex.close();
		});
		files.start();
		try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:13306/tsctest?useSSL=false", "tsctest", "tsctest")) {
			String[] tables = { "smw_ids (smw_id INT, smw_namespace INT, smw_title VARCHAR(255), smw_iw VARCHAR(32))",
					"smw_rels2 (s_id INT, p_id INT, o_id INT)", "smw_atts2 (s_id INT, p_id INT, value_xsd VARCHAR(255), value_num DOUBLE)",
					"smw_spec2 (s_id INT, p_id INT, value_string VARCHAR(255))", "smw_urimapping (smw_id INT, smw_uri VARCHAR(255))" };
			for (String t : tables)
				con.createStatement().execute("CREATE OR REPLACE TABLE " + t);
			Object[][] ids = { { 1, 0, "Jane", "" }, { 2, 102, "Knows", "" }, { 3, 0, "John", "" }, { 4, 102, "Age", "" } };
			insert(con, "smw_ids VALUES (?, ?, ?, ?)", ids);
			insert(con, "smw_rels2 VALUES (?, ?, ?)", new Object[][] { { 1, 2, 3 } });
			insert(con, "smw_atts2 VALUES (?, ?, ?, ?)", new Object[][] { { 1, 4, "42", 42 } });
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("driver", "jena");
		params.put("msgbroker", "none");
		params.put("wsport", "18480");
		params.put("nowiki", "true");
		params.put("nosync", "true");
		params.put("TSC.WikiURL", "http://localhost:18490");
		params.put("TSC.WikiDBCredentials", "tsctest:tsctest:tsctest");
		SMWSyncStoreJava tsc = new SMWSyncStoreJava();
		tsc.start(params);
		// the wiki stand-in starts after the server, which so keeps its built-in namespaces and property names
		WikiStandIn wiki = new WikiStandIn(dir);
		wiki.start(18490);
		try {
			post("/sparul", "command", "LOAD <file://" + new File(dir, "test.nt").getPath() + "?format=nt> INTO <http://f>|||"
					+ "LOAD <http://127.0.0.1:" + files.getAddress().getPort() + "/test.nt?format=nt> INTO <http://h>|||"
					+ "CREATE GRAPH <http://smw>|||LOAD <" + SMW + "> INTO <http://smw>");
			Assert.assertTrue(post("/management/getAllTriples", "graph", "http://f").contains("http://a http://b http://c"));
			Assert.assertTrue(post("/management/getAllTriples", "graph", "http://h").contains("http://a http://b http://c"));
			// a missing file, a format that the store rejects and a failed download make the LOAD fail
			for (String load : new String[] { "file://" + new File(dir, "none.nt").getPath(),
					"file://" + new File(dir, "test.nt").getPath() + "?format=xyz", "http://127.0.0.1:" + files.getAddress().getPort() + "/none.nt" }) {
				try {
					post("/sparul", "command", "LOAD <" + load + "> INTO <http://f>");
					Assert.fail(load);
				} catch (IOException e) {
					Assert.assertTrue(e.getMessage(), e.getMessage().contains("response code: 500"));
				}
			}
			String smw = post("/management/getAllTriples", "graph", "http://smw");
			Assert.assertTrue(smw.contains("http://smw/a/Jane http://smw/property/Knows http://smw/a/John"));
			Assert.assertTrue(smw.contains("http://smw/a/Jane http://smw/property/Age \"42\""));
			String status = post("/management/getTripleStoreStatus", "graph", "http://smw");
			Assert.assertTrue(status.contains("<mysqlDriver>installed</mysqlDriver>"));
			Assert.assertTrue(status.contains("<mysqlCredentials>valid</mysqlCredentials>"));
		} finally {
			tsc.stop();
			wiki.stop();
			files.stop(0);
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	@Test
	public void testLoadSMWWithTablePrefix() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:13306/tsctest?useSSL=false", "tsctest", "tsctest")) {
			String[] tables = { "smw_ids (smw_id INT, smw_namespace INT, smw_title VARCHAR(255), smw_iw VARCHAR(32))",
					"smw_rels2 (s_id INT, p_id INT, o_id INT)", "smw_atts2 (s_id INT, p_id INT, value_xsd VARCHAR(255), value_num DOUBLE)",
					"smw_spec2 (s_id INT, p_id INT, value_string VARCHAR(255))", "smw_urimapping (smw_id INT, smw_uri VARCHAR(255))" };
			for (String t : tables)
				con.createStatement().execute("CREATE OR REPLACE TABLE mw_" + t);
			Object[][] ids = { { 1, 0, "Jane", "" }, { 2, 102, "Knows", "" }, { 3, 0, "John", "" }, { 4, 102, "Rate_in_%", "" },
					{ 5, 102, "Has_max_card", "" }, { 6, 102, "Rec", "" }, { 7, 0, "R1", "" }, { 8, 0, "R2", "" } };
			insert(con, "mw_smw_ids VALUES (?, ?, ?, ?)", ids);
			// records: Jane Rec (Knows John), John Rec (Knows Jane)
			insert(con, "mw_smw_rels2 VALUES (?, ?, ?)", new Object[][] { { 1, 6, 7 }, { 7, 2, 3 }, { 3, 6, 8 }, { 8, 2, 1 } });
			insert(con, "mw_smw_atts2 VALUES (?, ?, ?, ?)", new Object[][] { { 2, 5, "1", 1 } });
			// each property gets a type, so that each page of one property gives schema triples
			insert(con, "mw_smw_spec2 VALUES (?, ?, ?)", new Object[][] { { 6, 28, "_wpg;_wpg" }, { 4, 12, "1 %,percent" }, { 4, 1, "_num" },
					{ 5, 1, "_num" }, { 6, 1, "_num" } });
			insert(con, "mw_smw_urimapping VALUES (?, ?)", new Object[][] { { 4, "http://x/rate" } });
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("driver", "jena");
		params.put("msgbroker", "none");
		params.put("wsport", "18480");
		params.put("nowiki", "true");
		params.put("nosync", "true");
		params.put("LOADLIMIT", "1");
		SMWSyncStoreJava tsc = new SMWSyncStoreJava();
		tsc.start(params);
		try {
			post("/sparul", "command", "CREATE GRAPH <http://smwp>|||LOAD <" + SMW + "#mw_> INTO <http://smwp>");
			String smw = post("/management/getAllTriples", "graph", "http://smwp");
			// the first page's record, cut off where the next record starts, gets a unique blank node too
			Assert.assertTrue(smw.contains("http://smwp/a/Jane http://smwp/property/Rec 1"));
			Assert.assertFalse(smw.contains("http://smwp/a/Jane http://smwp/property/Rec 1\n"));
			Assert.assertTrue(smw.contains("http://smwp/property/Knows http://www.w3.org/2002/07/owl#maxCardinality \"1"));
			Assert.assertTrue(smw.contains("http://x/rate http://smwp/property/Corresponds_to \"1 percent\""));
		} finally {
			tsc.stop();
		}
	}

	private static void insert(Connection con, String into, Object[][] rows) throws Exception {
		PreparedStatement s = con.prepareStatement("INSERT INTO " + into);
		for (Object[] row : rows) {
			for (int i = 0; i < row.length; i++)
				s.setObject(i + 1, row[i]);
			s.executeUpdate();
		}
	}

	private static String post(String path, String field, String value) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((field + "=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
