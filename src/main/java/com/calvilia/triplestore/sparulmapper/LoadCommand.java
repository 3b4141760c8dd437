/*
 * Turns a parsed LOAD node into a concrete loader command, chosen by the scheme of the source URI.
 * A static registry maps scheme strings to LoadCommand subclasses. It starts with three entries
 * and can be extended through addLoadCommand. parse reads the source URI and the optional target
 * graph from the node, looks up the scheme and builds the matching class with (graph, uri),
 * falling back to MySQLLoadCommand when there is no entry. Subclasses receive both values through
 * the protected constructor and read them from the shared protected fields.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.ASTLoad;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This command loads various types of data to a graph.
 */
public abstract class LoadCommand extends SparulCommand {
	private final static Logger _log = Logger.getLogger(LoadCommand.class);

	protected LoadCommand(String graph, String uri) {
		_namedGraph = graph;
		_uri = uri;
	}
	
	/**
	 * Registering a scheme that is already present replaces its class, so a built-in entry can be
	 * overridden. Every registered class other than MySQLLoadCommand needs a public (String,
	 * String) constructor, because parse finds it through getConstructor.
	 */
	public static void addLoadCommand(String schema, Class<? extends LoadCommand> clazz) {
		_loadimpls.put(schema, clazz);
	}
	
	private static Map<String, Class<? extends LoadCommand>> _loadimpls = new HashMap<String, Class<? extends LoadCommand>>();
	static {
		_loadimpls.put("smw", MySQLLoadCommand.class);
		_loadimpls.put("file", FileLoadCommand.class);
		_loadimpls.put("http", HTTPLoadCommand.class);
	}

	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		String namedgraph = null;
		
		String uri = ((ASTLoad) node).getURI();
		
		// If several IRI children appear, the last one wins; with none, the graph stays null.
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			
			// IRI or prefixed name node: the target graph
			if (n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME) {
				namedgraph = ((ASTIRIOrPrefixedName) n).getURI();
				
				if (namedgraph == null)
					namedgraph = SparulCommand.makeURIFromQName(prefixes, ((ASTIRIOrPrefixedName) n).getQName());
			}
		}
		// pick the load implementation registered for the URI scheme
		try {
			URI uri_o = new URI(uri);
			String schema = uri_o.getScheme();
			// Lookup uses the exact scheme text, so a URI written with scheme "HTTP", or with no
			// scheme (getScheme returns null), finds no entry and takes the default branch below.
			Class<? extends LoadCommand> clazz = _loadimpls.get(schema);
			if (clazz == null) {
				_log.warn("Unknown schema: " + schema + ". Use default implementation (SMW).");
				return new MySQLLoadCommand(namedgraph, uri);
			}
			if (clazz == MySQLLoadCommand.class) {
				return new MySQLLoadCommand(namedgraph, uri);
			} else {
				return clazz.getConstructor(String.class, String.class).newInstance(namedgraph, uri);
			}
		} catch (URISyntaxException e) {
			_log.error("Invalid URI in LOAD command: " + e);
			throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.INVALID_URI, uri);
		} catch (InstantiationException e) {
			_log.error("Cannot instantiate : " + e);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			_log.error("Illegal instantiate : " + e);
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			_log.error("Illegal argument : " + e);
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			_log.error("Security exception : " + e);
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			_log.error("Invocation target : " + e);
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			_log.error("NoSuchMethodException : " + e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Target graph IRI, null when the LOAD named no graph; _uri is the source to load from.
	 */
	protected String _namedGraph;
	protected String _uri;
	
	public String getURI() {
		return _uri;
	}
}
