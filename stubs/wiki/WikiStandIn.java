/*
 * Stand-in for the semantic wiki's web server (index.php?action=ajax&rs=...), which can't be had
 * here. It answers the AJAX calls the triple store connector and the query updator make, from data
 * files in a folder it is given, and records the updates asked of it.
 */
package wiki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Data folder files (each optional): namespaces.txt ("name=index,..."), specialproperties.txt
 * ("KEY=Local name,..."), synccommands.txt (one SPARUL command a line), queryids.txt (one id a
 * line). Every smwf_qc_updateQuery call appends its query id to updates.txt.
 * 
 * Usage: WikiStandIn port=8090 data=folder
 */
public class WikiStandIn {

	private final File _data;
	private HttpServer _server;

	public WikiStandIn(File data) {
		_data = data;
	}

	public void start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		_server.createContext("/index.php", this::handle);
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String rs = params.getOrDefault("rs", "");
		String answer;
		int status = 200;
		switch (rs) {
		case "smwf_ts_getWikiNamespaces":
			answer = read("namespaces.txt").trim();
			break;
		case "smwf_ts_getWikiSpecialProperties":
			answer = read("specialproperties.txt").trim();
			break;
		case "smwf_ts_getSyncCommands":
			answer = read("synccommands.txt").trim();
			break;
		case "smwf_ts_triggerAsynchronousLoading":
			answer = new JSONObject().put("components", new JSONArray()).put("errors", new JSONArray()).toString();
			break;
		case "smwf_qc_getQueryIds": {
			JSONObject args = new JSONObject(params.get("rsargs"));
			String[] lines = read("queryids.txt").trim().split("\\s+");
			JSONArray ids = new JSONArray();
			int offset = args.optInt("offset", 0), limit = args.optInt("limit", lines.length);
			for (int i = offset; i < lines.length && i < offset + limit; i++)
				if (!lines[i].isEmpty())
					ids.put(Long.parseLong(lines[i]));
			answer = new JSONObject().put("queryIds", ids).toString();
			break;
		}
		case "smwf_qc_updateQuery": {
			long id = new JSONObject(params.get("rsargs")).getLong("queryId");
			try (FileWriter w = new FileWriter(new File(_data, "updates.txt"), true)) {
				w.write(id + "\n");
			}
			answer = new JSONObject().put("success", true).toString();
			break;
		}
		default:
			status = 404;
			answer = "unknown function: " + rs;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private String read(String name) throws IOException {
		File f = new File(_data, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> result = new HashMap<String, String>();
		if (query == null)
			return result;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	public static void main(String[] args) throws IOException {
		int port = 8090;
		File data = new File(".");
		for (String arg : args) {
			if (arg.startsWith("port="))
				port = Integer.parseInt(arg.substring(5));
			else if (arg.startsWith("data="))
				data = new File(arg.substring(5));
		}
		new WikiStandIn(data).start(port);
		System.out.println("Wiki stand-in on localhost:" + port + " with data from " + data.getAbsolutePath());
	}
}
