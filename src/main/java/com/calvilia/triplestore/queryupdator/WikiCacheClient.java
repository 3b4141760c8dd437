/*
 * Calls two wiki AJAX functions through a JAX-RS proxy of WikiAjaxInterface, sending the arguments
 * as a JSON string and parsing the JSON reply. getQueryIDs fetches a page of query IDs;
 * updateQuery asks the wiki to refresh one query and returns the reply's success flag.
 */
package com.calvilia.triplestore.queryupdator;

import com.calvilia.triplestore.util.WikiAjaxInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiCacheClient {

	private WikiAjaxInterface _store;

	public WikiCacheClient(String host, String username, String password) {
		// The username and password go to the proxy factory, so every call made through _store
		// carries them.
		_store = JAXRSClientFactory
				.create(host, WikiAjaxInterface.class, username, password, null);
	}

	public List<QueryCacheEntry> getQueryIDs(int limit, int offset)
			throws IOException, JSONException {

		JSONObject params = new JSONObject();
		// With limit 30 and offset 0, the argument string is {"limit":30,"offset":0}.
		params.put("limit", limit);
		params.put("offset", offset);

		Response r = _store.callWiki("ajax", "smwf_qc_getQueryIds", params
				.toString());

		List<QueryCacheEntry> result = new ArrayList<QueryCacheEntry>();
		String json = IOUtils.toString((InputStream) r.getEntity());
		System.out.println(json);
		JSONObject res = new JSONObject(json);
		// The reply must contain a "queryIds" array of integers. A missing key or a non-numeric
		// entry throws JSONException to the caller instead of returning an empty list.
		JSONArray a = res.getJSONArray("queryIds");
		for (int i = 0; i < a.length(); i++) {
			result.add(new QueryCacheEntry(a.getInt(i)));
		}

		return result;
	}

	public boolean updateQuery(QueryCacheEntry e) throws IOException,
			JSONException {

		boolean result = false;

		JSONObject params = new JSONObject();
		params.put("queryId", e.get_qid());

		Response r = _store.callWiki("ajax", "smwf_qc_updateQuery", params
				.toString());

		String json = IOUtils.toString((InputStream) r.getEntity());
		JSONObject res = new JSONObject(json);
		// A reply without a boolean "success" throws JSONException rather than returning false.
		result = res.getBoolean("success");

		return result;
	}
}
