/*
 * Reads semantic wiki data from a MySQL database named by a URI and writes it as triples, rules
 * and concepts into a named graph of a triple store driver. execute takes host, port, database,
 * table prefix, credentials and options from the URI, lets driver configuration override host and
 * credentials, and opens a JDBC connection. It then records the SQL types of several string
 * columns, notifies the command modifiers, clears the graph and calls loadTriples. loadTriples
 * fills the per-load fields, picks a LoadSQLStore and runs each loader in turn, each paging
 * through rows _loadlimit at a time. Afterwards execute tags the graph with language and base URI
 * and asks the wiki to start its asynchronous jobs.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.ask2sparql.AskConcept;
import com.calvilia.triplestore.drivers.ConceptCache;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.TripleStoreRuleDriver;
import com.calvilia.triplestore.drivers.TripleStoreUnitCache;
import com.calvilia.triplestore.rule.JenaRuleUtil;
import com.calvilia.triplestore.util.Constant;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiAjaxInterface;
import com.hp.hpl.jena.graph.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySQLLoadCommand extends LoadCommand {
	private static final Logger _log = Logger
			.getLogger(LoadCommand.class);	
	/**
	 * Per-load settings, written by loadTriples from the query parameters and driver config before
	 * any loader runs, then read by every loader.
	 */
	private String _langCode;
	private String _smwstore;
	private int _smwnsindex;
	private int _loadlimit;
	private boolean _onlySpecials;
	/**
	 * Reader for the chosen wiki store layout; every loader fetches its pages through it.
	 */
	private LoadSQLStore _lsStorage;	
	/**
	 * SQL type (a java.sql.Types code) of selected string columns, keyed by prefix + table +
	 * column with no separator, e.g. prefix "mw_" gives "mw_pagepage_title". Filled in execute and
	 * handed to each LoadSQLStore call.
	 */
	private Map<String,Integer> stringTypeMapping = new HashMap<String, Integer>();
	
	protected MySQLLoadCommand(String graph, String uri_) {
		super(graph, uri_);
	}	
	
	/**
	 * Turns "db1:user1:pass1;db2:user2:pass2" into a map from database name to "user:pass".
	 * Entries with fewer than three ':'-separated parts are skipped, parts after the third are
	 * dropped ("wiki:bob:a:b" maps wiki to "bob:a"), and a repeated database name keeps its last
	 * entry.
	 */
	private Map<String,String> getMySQLCredentials(String credentialList) {
		Map<String,String> result = new HashMap<String, String>();
		String[] credentials = credentialList.split(";");
		for (String entry: credentials) {
			String[] userpass = entry.split(":");
			if (userpass.length < 3) continue;
			result.put(userpass[0], userpass[1]+":"+userpass[2]);
		}
		return result;
	}

	/**
	 * Errors are logged and not rethrown, so a caller sees a normal return even when nothing was
	 * loaded. The early returns for a bad URI happen inside the try, so the finally block still
	 * runs for them.
	 */
	@Override
	public void execute(ITripleStoreDriver driver)  {
		Connection con=null;
		try {
			URI uri = new URI(_uri);
			String host = uri.getHost();
			if (host == null) {
				_log.error("Host is null. Abort. Check URI: " + _uri);
				return;
	        }
			
			// getPort returns -1 when the URI has no port, so the MySQL default is used.
			String port = Integer.toString(uri.getPort() != -1 ? uri.getPort() : Constant.MYSQL_DEFAULT_PORT);
			String query = uri.getQuery();
			if (query == null) query = "";
			// The path gives the database: "/wiki" becomes "wiki"; an empty path aborts the load.
			String database = uri.getPath().isEmpty() ? "" : uri.getPath().substring(1);	
			if (database == null || database.isEmpty()) {
				_log.error("Database is invalid. Abort. Check URI: " + _uri);
				return;
			}	
			// The fragment is the table prefix, e.g. "#mw_" makes the loaders read "mw_smw_ids";
			// without one the tables are read unprefixed.
			String prefix = uri.getFragment();
			if (prefix == null) prefix = "";
						 
			String authority = uri.getAuthority();
			if (authority.lastIndexOf('@') == -1) {
				_log.error("Invalid credentials. Check URI: " + _uri);
				return;
			}
			
			// Credentials are everything before the last '@' of the authority, so the host part is
			// what follows it.
			String credentials = authority.substring(0, authority.lastIndexOf('@'));
			// replaces escape characters from URI delimiters
			credentials = URLDecoder.decode(credentials, "UTF-8");
			// parts is either user and password, or the marker "_mysqldb_" followed by the key to
			// look up in TSC.WikiDBCredentials.
			String[] parts = credentials.split(":");
			
			String[] userPass;
			// TSC.WikiDBHost, given as "host" or "host:port", replaces the host and, if present,
			// the port taken from the URI.
			if (driver.getConfig().containsKey("TSC.WikiDBHost")) {
				String hostValue = driver.getConfig().getProperty("TSC.WikiDBHost");
				String[] hostParts = hostValue.split(":");
				host = hostParts[0].trim();
				if (hostParts.length > 1) {
					port = hostParts[1].trim();
				}
			}
			
			// With the "_mysqldb_" marker the real user and password come from configuration. If
			// TSC.WikiDBCredentials is absent, the decoded URI credentials themselves are parsed
			// as the list; "_mysqldb_:wiki" has only two parts, the map stays empty and the code
			// falls back to parts, so "_mysqldb_" is used as the user name.
			if (parts[0].equals("_mysqldb_")) {
				if (driver.getConfig().containsKey("TSC.WikiDBCredentials")) {
					credentials = driver.getConfig().getProperty("TSC.WikiDBCredentials");
				} else {
					_log.warn("You probably forgot to set the database credentials. Please set option TSC.WikiDBCredentials=<wiki db>:<user>:<password>");
				}
				Map<String,String> credMap = getMySQLCredentials(credentials);
				if (!credMap.containsKey(parts[1])) {
					_log.warn("You probably forgot to set the database credentials for '"+parts[1]+"'. Please set option TSC.WikiDBCredentials=<wiki db>:<user>:<password>");
					userPass = parts;
				} else {
					userPass = credMap.get(parts[1]).split(":");
				}
			} else {
				userPass = parts;
			}
			
			// Only "key=value" pairs with exactly one '=' are kept; "a=b=c" and a bare "a" are
			// ignored. Values are taken as they appear.
			String[] queryParams = query != null ? query.split("&") : new String[] {};
			Map<String,String> queryParamMap = new HashMap<String,String>();
			for (String param : queryParams) {
				String[] keyValue = param.split("=");
				if (keyValue.length == 2) {
					queryParamMap.put(keyValue[0], keyValue[1]);
				}
			}
			
			String langCode = queryParamMap.containsKey("lang") ? queryParamMap.get("lang") : "en";
			
			// When only a user name is given, the password is empty.
			con = initializeConnection(host, port, database, userPass[0], userPass.length == 1 ? "" : userPass[1], queryParamMap);
			
			// Each lookup below first stores VARCHAR as the default, then overwrites it with
			// column 5 of the getColumns result, the JDBC DATA_TYPE code, when the column exists.
			// The LoadSQLStore reads these codes to tell plain strings from large text columns.
			DatabaseMetaData metadata = con.getMetaData();
			ResultSet set = metadata.getColumns(null, database, prefix + "smw_atts2", "value_xsd");
			stringTypeMapping.put(prefix + "smw_atts2value_xsd", Types.VARCHAR);
			// Determine if value field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "smw_atts2value_xsd", set.getInt(5));
			}

			set = metadata.getColumns(null, database, prefix + "smw_ids", "smw_title");
			stringTypeMapping.put(prefix + "smw_idssmw_title", Types.VARCHAR);
			// Determine if smw_title field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "smw_idssmw_title", set.getInt(5));
			}			
			
			set = metadata.getColumns(null, database, prefix + "smw_spec2", "value_string");
			stringTypeMapping.put(prefix + "smw_spec2value_string", Types.VARCHAR);
			// Determine if value field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "smw_spec2value_string", set.getInt(5));
			}
			
			set = metadata.getColumns(null, database, prefix + "page", "page_title");
			stringTypeMapping.put(prefix + "pagepage_title", Types.VARCHAR);
			// Determine if page_title field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "pagepage_title", set.getInt(5));
			}
			
			set = metadata.getColumns(null, database, prefix + "categorylinks", "cl_to");
			stringTypeMapping.put(prefix + "categorylinkscl_to", Types.VARCHAR);
			// Determine if cl_to field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "categorylinkscl_to", set.getInt(5));
			}	
			
			set = metadata.getColumns(null, database, prefix + "redirect", "rd_title");
			stringTypeMapping.put(prefix + "redirectrd_title", Types.VARCHAR);
			// Determine if rd_title field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "redirectrd_title", set.getInt(5));
			}
			
			set = metadata.getColumns(null, database, prefix + "smw_urimappings", "smw_uri");
			stringTypeMapping.put(prefix + "smw_urimappingssmw_uri", Types.VARCHAR);
			// Determine if smw_uri field is a CLOB or not
			if (set.next()) {
				stringTypeMapping.put(prefix + "smw_urimappingssmw_uri", set.getInt(5));
			}

			// Modifiers are told about the load before the graph is cleared; the finally block
			// closes this with finalizeModification.
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.onLoad(this._namedGraph, langCode);
			}
			// Clearing first makes a repeated LOAD replace the graph's content rather than add to
			// it.
			SMWUtil.clearGraphs(driver, this._namedGraph);
			
			long start = System.currentTimeMillis();
			loadTriples(con, prefix, driver, queryParamMap);
			long end = System.currentTimeMillis();
			double dtime = ((double) (end - start)) / 1000;
			_log.info("LOAD duration: " + dtime + " s");
			
			// Language hint and base URI are added after loading, so they survive the earlier
			// graph clearing.
			SMWUtil.addGraphLanguageHint(driver, this._namedGraph, langCode);
			SMWUtil.addBaseURI(driver, this._namedGraph, this._namedGraph);		
			
			// An IOException from the wiki call reaches the catch below; the triples loaded by
			// then stay in the store.
			triggerAsynchronousWikiOperations(driver);
			
			_log.info("LOADING DONE");
		} catch (URISyntaxException e) {
			_log.error("Invalid URI in LOAD command: " + e.toString());		
		} catch (TripleStoreException e) {	
			_log.error(e);
		} catch (IOException e) {
			_log.error(e);
		} catch (SQLException e) {
			_log.error(e);
        } finally {
			// Runs on success, on any caught error and on the early returns, where onLoad was
			// never called; the connection is closed here in every case where one was opened.
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.finalizeModification(_namedGraph);
			}
        	if (con != null) {
        		try {
					con.close();
				} catch (SQLException e) {
					_log.error(e);
				}
        	}
        }
	}	
	
	private Connection initializeConnection(String host, String port, String database, String user, String password, Map<String,String> queryParamMap) throws TripleStoreException {
		try {
			Class.forName("com.mysql.jdbc.Driver");
			String url = "jdbc:mysql://" + host + ":" + port + "/" + database;
			// retrieve all query parameters that start with mysql_ and add them as options to the connection 
			Map<String,String> mysqlOptions = new HashMap<String, String>();
			for (String option : queryParamMap.keySet()) {
				if (option.startsWith("mysql_")) {
					mysqlOptions.put(option.substring(6), URLEncoder.encode(queryParamMap.get(option), "UTF-8"));
				}
			}
			if (mysqlOptions.size() > 0) {
				url += "?" + Util.join(mysqlOptions, "&");
			}
			_log.info("Connecting to MySQL database: " + url);
			Connection con = DriverManager.getConnection(url, user, password);
			return con;
		} catch (ClassNotFoundException e) {
	        _log.error(e,e);
		} catch (SQLException e) {
			_log.error(e,e);
		}catch (UnsupportedEncodingException e) {
			_log.error(e,e);
		}			
		throw new TripleStoreException(TripleStoreException.COULD_NOT_ACCESS_DB, "jdbc:mysql://" + host + ":" + port + "/" + database);
	}
	
	/**
	 * Fills the per-load fields, then runs the loaders in a fixed order and logs the totals. Each
	 * loader's count is the sum of its page sizes.
	 */
	private void loadTriples(Connection con, String prefix, ITripleStoreDriver driver, Map<String,String> queryParamMap) {
		_langCode = queryParamMap.get("lang");	
		_smwstore = queryParamMap.get("smwstore");
		_smwnsindex = queryParamMap.containsKey("smwnsindex") ? Integer.parseInt(queryParamMap.get("smwnsindex")) : Constant.SMW_NS_INDEX;
		_onlySpecials = queryParamMap.containsKey("onlySpecials") ? Boolean.parseBoolean(queryParamMap.get("onlySpecials")) : false;
			
		try {
			// LOADLIMIT from driver configuration sets the page size for every loader; a
			// non-numeric value falls back to the default limit.
			_loadlimit = driver.getConfig().containsKey("LOADLIMIT") ? Integer.parseInt(driver.getConfig().getProperty("LOADLIMIT")) : Constant.LOAD_ROW_DEFAULT_LIMIT;
		} catch (NumberFormatException e) {
			_log.warn("LOADLIMIT option must be an integer number. Using default: 1000");
			_loadlimit = Constant.LOAD_ROW_DEFAULT_LIMIT;
		}
		
		// check query parameters
		// if no lang code has been found, use 'en' as default
		if (_langCode == null) {
			_langCode = "en";
			_log.warn("No language code given. Using 'en'.");
		}					
		
		LoadSQLStore.SMWStoreType smwStoreType;
		// smwstore must match a SMWStoreType constant name exactly, since valueOf is used; without
		// it the SMWHaloStore layout is read.
		if (_smwstore == null) {
			// if no store type has been found, use SMWHaloStore as default
			smwStoreType = LoadSQLStore.SMWStoreType.SMWHaloStore;
		} else {
			smwStoreType = LoadSQLStore.SMWStoreType.valueOf(_smwstore);
		}
		
		_lsStorage = LoadSQLStore.getInstance(smwStoreType, _namedGraph, driver, this);	
		
		int factsnum = 0;
		int rulesnum = 0;
		int mappingsnum = 0;
		int conceptsnum = 0;
		
		// URI mappings go into the TSCURIStore before anything else; loadRules later looks up rule
		// URIs in that store.
		loadURIMappings(con, prefix, driver);

		
		// With onlySpecials=true only special annotations are loaded; rules, concepts, TriG data
		// and the modifier finalization here are skipped.
		if (_onlySpecials) {
			// load only special relations
			factsnum += loadSpecialAnnotations(con, prefix, driver);
		} else {
			// load all other facts, i.e. attribute, category, etc.
			factsnum += loadAttributeAnnotations(con, prefix, driver);		
			// The order below fixes what the store contains when each later step runs; for
			// example, rules and concepts come after all facts and the schema.
			factsnum += loadGeocoords(con, prefix, driver);
			factsnum += loadTextAnnotations(con, prefix, driver);		
			factsnum += loadRelationAnnoations(con, prefix, driver);		
			factsnum += loadNaryAnnotations(con, prefix, driver);		
			factsnum += loadCategoryAnnotations(con, prefix, driver);		
			factsnum += loadSubcategoryAnnotations(con, prefix, driver);		
			factsnum += loadMemberCategoryAnnotations(con, prefix, driver);
			factsnum += loadSchemaAnnotations(con, prefix, driver);	
			factsnum += loadSpecialAnnotations(con, prefix, driver);
			factsnum += loadSubpropertyAnnotations(con, prefix, driver);
			factsnum += loadInverseProperties(con, prefix, driver);
			factsnum += loadTransitiveSymetricalProperties(con, prefix, driver);
			factsnum += loadEquivalents(con, prefix, driver);
			rulesnum += loadRules(con, prefix, driver);
			conceptsnum += loadConcepts(con, prefix, driver);
			factsnum += loadTriGData(con, prefix, driver);

			// Modifiers are finalized here after a full load; execute's finally block calls
			// finalizeModification again.
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.finalizeModification(_namedGraph);
			}
		} 
		
		_log.info("Total number of facts loaded: " + factsnum);
		_log.info("Total number of rules loaded: " + rulesnum);
		_log.info("Total number of mappings loaded: " + mappingsnum);
		_log.info("Total number of concepts loaded: " + conceptsnum);
	}
	
	/**
	 * Pages through the mapping rows: clear the list, fetch the page at offset, insert each pair,
	 * move offset on by _loadlimit and stop at the first empty page. A page that throws before
	 * filling the list also ends the loop. Returns the number of pairs read.
	 */
	private int loadURIMappings(Connection con, String prefix, ITripleStoreDriver driver) {
		int offset = 0;
		int triplesLoaded = 0;
		TSCURIStore store = TSCURIStore.getInstance();
		List<Util.Tuple<Node,Node>> tuples = new ArrayList<Util.Tuple<Node,Node>>();
		do {
			tuples.clear();
			try {
				_lsStorage.loadURIMappings(con, prefix, _loadlimit, offset, _smwnsindex, stringTypeMapping, tuples);
				for (Util.Tuple<Node,Node> t : tuples) {
					// mappings are inserted without a graph
					store.insertMapping(t.getArg0(), t.getArg1(), null);
				}
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += tuples.size();
		} while (!tuples.isEmpty());
		// Logs the smaller of offset and count. With a limit of 1000, a full first page gives
		// min(1000, 1000)=1000; a second page of 250 gives min(2000, 1250)=1250.
		_log.info("URI mappings loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
		return triplesLoaded;
	}
	
	/**
	 * Loads stored TriG rows last. Unlike the other loaders, each triple is inserted on its own
	 * into its own graph when it carries one, else into the loaded graph. An SQLException from the
	 * store ends all paging; MySQL error 1146 is reported as the LinkedData tables being absent.
	 */
	private int loadTriGData(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		try {
			do {
				triples.clear();
				_lsStorage.loadTriGData(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
					// URIs are mapped before insertion, so the stored triples use the mapped form.
					SparulCommand.mapTriples(triples);
					 
				// Insert failures are logged per page; the page still counts toward the total and
				// paging goes on.
				try {
					for (Triple t : triples) {
						driver.insertTriple(t, t.getGraph() != null ? t.getGraph().getURI() : this._namedGraph);
					}
				} catch (TripleStoreException e) {
					_log.error(e);
				} catch (Exception e) {
					_log.error(e);
				}

				offset += _loadlimit;
				triplesLoaded += triples.size();
				if (!triples.isEmpty()) {
					_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
				}

			} while (!triples.isEmpty());
			_log.info("TriG data loaded.");
		} catch (SQLException e) {
			if (e.getErrorCode() == 1146) { // table does not exist
				_log
						.warn("Table '" + prefix
								+ "lod_triple_persistence' does not exist. Assuming LinkedData extension is not installed.");

			} else {
				_log.error(e);
			}
		}
		return triplesLoaded;
	}	
	
	/**
	 * Standard paging loader: fetch a page of attribute values, map the triples' URIs, bulk-load
	 * them into the named graph, add the page size to the count, stop on an empty page. Any
	 * exception is logged; if it leaves the list empty, paging stops there.
	 */
	private int loadAttributeAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadAttributeAnnotations(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples);
				driver.loadGraph(triples, this._namedGraph);				
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Attribute annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Same paging scheme as loadAttributeAnnotations, for text values; the count includes pages
	 * whose load failed after the fetch.
	 */
	private int loadTextAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadTextAnnotations(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);				
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Text annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Same paging scheme, for relations between pages.
	 */
	private int loadRelationAnnoations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadRelationAnnotations(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);				
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Relation annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Same paging scheme, for n-ary annotations; the language code and namespace index are passed
	 * so the store can build values and URIs.
	 */
	private int loadNaryAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadNaryAnnotations(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);				
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("N-ary annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Category rows go through loadTriplesWithSchemaUpdate instead of loadGraph, so the driver can
	 * update schema information along with the triples.
	 */
	private int loadCategoryAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadCategories(con,prefix, _loadlimit, offset, triples, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadTriplesWithSchemaUpdate(triples, this._namedGraph);
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Categories loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Subcategory relations also use loadTriplesWithSchemaUpdate, since they shape the class
	 * hierarchy.
	 */
	private int loadSubcategoryAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadSubcategories(con, prefix, _loadlimit, offset, triples, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadTriplesWithSchemaUpdate(triples, this._namedGraph);
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Subcategory annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Unlike the other fact loaders, these triples are loaded without a mapTriples call, so they
	 * are stored as the LoadSQLStore builds them.
	 */
	private int loadMemberCategoryAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadMemberCategories(con, prefix, _loadlimit, offset, triples, _smwnsindex, stringTypeMapping);
				driver.loadGraph(triples, this._namedGraph);
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Member category annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Gathers every page of schema data in memory before one loadTriplesWithSchemaUpdate call, so
	 * the whole schema is handed over in one call. The loop ends when a page adds no triples,
	 * which is the same stop rule as an empty page. A failed fetch is logged; if it leaves the
	 * page empty, the schema collected so far is loaded.
	 */
	private int loadSchemaAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		List<Triple> total = new ArrayList<Triple>();
		int offset = 0;
		int triplesLoaded = 0;
		int oldTriplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadSchemaData(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			oldTriplesLoaded = triplesLoaded;
			triplesLoaded += triples.size();
			total.addAll(triples);
		} while (oldTriplesLoaded < triplesLoaded);
		
		_log.info("Facts loaded: " + triplesLoaded);
		
		try {
			driver.loadTriplesWithSchemaUpdate(total, this._namedGraph);
			_log.info("Schema annotations loaded.");
		} catch (TripleStoreException e) {
			_log.error(e);
		}
		
		return triplesLoaded;
	}
	
	/**
	 * Same paging scheme; after each page is loaded, every triple is also passed to the unit cache
	 * so unit definitions are available for later lookups. If loadGraph throws, that page's
	 * triples skip the cache.
	 */
	private int loadSpecialAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			TripleStoreUnitCache unitCache = TripleStoreUnitCache.getInstance();
			try {
				_lsStorage.loadSpecialAnnotations(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);
				
				// Cache units if they exist
				for (Triple t: triples) {
					unitCache.onInsert(t, this._namedGraph);
				}
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Special annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Same paging scheme, for subproperty links, loaded with loadGraph.
	 */
	private int loadSubpropertyAnnotations(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadSubproperties(con, prefix, _loadlimit, offset, triples, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Subproperty annotations loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Inverse property declarations use loadTriplesWithSchemaUpdate so the driver's schema view
	 * includes them.
	 */
	private int loadInverseProperties(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadInverseProperties(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadTriplesWithSchemaUpdate(triples, this._namedGraph);
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Inverse properties loaded.");
		return triplesLoaded;
	}

	/**
	 * Same paging scheme, for properties declared transitive or symmetric.
	 */
	private int loadTransitiveSymetricalProperties(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadSymTransProperties(con, prefix, _loadlimit, offset, triples, _langCode, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Transitive/symetrical properties loaded.");
		return triplesLoaded;
	}
	
	/**
	 * Same paging scheme, for equivalence statements; no language code is needed here.
	 */
	private int loadEquivalents(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>(); 
		int offset = 0;
		int triplesLoaded = 0;
		do {
			triples.clear();
			try {
				_lsStorage.loadEquivalents(con, prefix, _loadlimit, offset, triples, _smwnsindex, stringTypeMapping);
				SparulCommand.mapTriples(triples); 
				driver.loadGraph(triples, this._namedGraph);		
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			triplesLoaded += triples.size();
			if (!triples.isEmpty()) {
				_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
			}
		} while (!triples.isEmpty());
		_log.info("Equivalents loaded.");
		return triplesLoaded;		 
	}
	
	/**
	 * Returns 0 when the driver has no rule driver. Rules not yet in native form are parsed from
	 * their wiki text, their URI is swapped for the TSC URI when a mapping exists, and the rule
	 * driver serializes them for the named graph. Only active rules are inserted, but every rule
	 * is added to the rule indexer. A failing rule is logged and skipped; an
	 * UnsupportedOperationException stops rule loading quietly, and MySQL error 1146 means the
	 * rules table is absent.
	 */
	private int loadRules(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Rule> rules = new ArrayList<Rule>(); 
		int offset = 0;
		int rulesLoaded = 0;
		try {
			TripleStoreRuleDriver ruleDriver = driver.getRuleDriver();
			if (ruleDriver == null) return 0; // driver offers no rule driver
			do {
				rules.clear();
				_lsStorage.loadRules(con, prefix, _loadlimit, offset, rules);
				for (Rule r : rules) {
					try {
						if (!r.isNative()) {						
							// rule text in SMW format, so refactor URIs and serialize rule
							com.hp.hpl.jena.reasoner.rulesys.Rule rule = JenaRuleUtil.parseRule(r.getRuleText());
							// The rule URI mapping depends on loadURIMappings having already
							// filled the TSCURIStore.
							Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(r.getRuleURI()));
							if (tscURI != null) {
								r.setRuleURI(tscURI.getURI());
							}
							String transformedRuletext = driver.getRuleDriver().serializeRule(rule, this._namedGraph);
							r.setNativeRuleText(transformedRuletext);
						}
						if (r.isActive()) { // only insert rules that are active
							ruleDriver.insertRule(this._namedGraph, r);
						}
						ruleDriver.getRuleIndexer().addRule(r, this._namedGraph);
					}  catch (TripleStoreException e) {
						_log.error(e);
					}	 catch (Exception e) {
						_log.error(e);
					}
				}
				offset += _loadlimit;
				rulesLoaded += rules.size();
				if (!rules.isEmpty()) {
					_log.info("Facts loaded: " + (offset < rulesLoaded ? offset : rulesLoaded));
				}
			} while (!rules.isEmpty());
			_log.info("Rules loaded.");
		} catch (UnsupportedOperationException e) {
			// ignore
		} catch (SQLException e) {
			if (e.getErrorCode() == 1146) { // table does not exist
				_log.warn("Table '"+prefix+"smw_rules' does not exist. Assuming SemanticRules extension is not installed. Thus, no rules are loaded.");
				
			} else {
				_log.error(e);
			}
		}
		return rulesLoaded;
		 
	}
	
	/**
	 * An SQLException from the store ends the paging; error 1146 means the coordinates table is
	 * absent and is only warned about. Failures during mapping or loading are logged per page and
	 * paging continues.
	 */
	private int loadGeocoords(Connection con, String prefix, ITripleStoreDriver driver) {
		List<Triple> triples = new ArrayList<Triple>();
		int offset = 0;
		int triplesLoaded = 0;
		try {
			do {
				triples.clear();
				_lsStorage.loadGeocoordAnnotations(con, prefix, _loadlimit, offset, triples, _smwnsindex, stringTypeMapping);
					try {
						SparulCommand.mapTriples(triples); 
						driver.loadGraph(triples, this._namedGraph);

					} catch (TripleStoreException e) {
						_log.error(e);
					} catch (Exception e) {
						_log.warn(e);
					}
					offset += _loadlimit;
					triplesLoaded += triples.size();
					if (!triples.isEmpty()) {
						_log.info("Facts loaded: " + (offset < triplesLoaded ? offset : triplesLoaded));
					}
				
			} while (!triples.isEmpty());
			_log.info("Geocoords loaded.");
		} catch (SQLException e) {
			if (e.getErrorCode() == 1146) { // table does not exist
				_log
						.warn("Table '" + prefix
								+ "sm_coords' does not exist. Assuming Geocoordinates are not installed.");

			} else {
				_log.error(e);
			}
		}
		return triplesLoaded;
	}

	
	/**
	 * Needs TSC.WikiURL; user and password are passed to the client as configured and may be null.
	 * The wiki's ajax endpoint is called through a JAX-RS proxy, and the reply must be a JSON
	 * object with "components" and "errors" arrays. Each triggered component is logged, each error
	 * is logged, and success is reported only when the error array is empty. A missing array or
	 * malformed JSON raises a JSONException, which is logged.
	 */
	private void triggerAsynchronousWikiOperations(ITripleStoreDriver driver) throws IOException {
		String wikiURL = driver.getConfig().getProperty("TSC.WikiURL");
		if (wikiURL == null) {
			_log.info("No wiki URL configured, so no asynchronous loading operations possible.");
			return;
		}
		
		String user = driver.getConfig().getProperty("TSC.WikiUser");
		String password = driver.getConfig().getProperty("TSC.WikiPassword");
		_log.info("Trigger asynchronous loading processes in the wiki.");
		WikiAjaxInterface wikiInt = JAXRSClientFactory.create(wikiURL, WikiAjaxInterface.class, user, password, null);	
		Response response = wikiInt.callWiki("ajax", "smwf_ts_triggerAsynchronousLoading", "");
		String json = IOUtils.toString((InputStream) response.getEntity());
		try {
			JSONObject res = new JSONObject(json);
			JSONArray components = res.getJSONArray("components");
			for (int i=0; i < components.length(); i++) {
				_log.info(components.getString(i) + " triggered.");
			}
			JSONArray errors = res.getJSONArray("errors");
			for (int i=0; i < errors.length(); i++) {
				_log.error(errors.getString(i));
			}
			if (errors.length() == 0) {
				_log.info("Asynchronous loading processes successfully started.");
			} else {
				_log.warn("Starting asynchronous loading processes failed.");
			}
		} catch (JSONException e) {
			_log.error(e);
		}
	}
	
	/**
	 * Same paging scheme; each page of concepts goes into the ConceptCache under the named graph
	 * rather than into the triple store.
	 */
	private int loadConcepts(Connection con, String prefix, ITripleStoreDriver driver) {
		List<AskConcept> concepts = new ArrayList<AskConcept>();
		int offset = 0;
		int conceptsLoaded = 0;
		do {
			concepts.clear();
			
			try {
				_lsStorage.loadConcepts(con, prefix, _loadlimit, offset, concepts, stringTypeMapping);
				ConceptCache.getInstance().addAllConcepts(concepts, this._namedGraph);
			} catch (Exception e) {
				_log.error(e);
			}
			offset += _loadlimit;
			conceptsLoaded += concepts.size();
			if (!concepts.isEmpty()) {
				_log.info("Concepts loaded: " + (offset < conceptsLoaded ? offset : conceptsLoaded));
			}
		} while (!concepts.isEmpty());
		_log.info("Concepts loaded.");
		return conceptsLoaded;
	}
}
