/*
 * Loads an RDF file from the local file system into a named graph. The URI held by the base
 * LoadCommand is turned into a file path and its optional format query parameter is read. The
 * opened file stream is then passed to the driver. The static block registers the class under the
 * "file" scheme with the LoadCommand factory, so the class must be loaded before that scheme can
 * be resolved. Every caught failure is logged and surfaces as a TripleStoreException.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileLoadCommand extends LoadCommand {

	private static final Logger _log = Logger.getLogger(FileLoadCommand.class);

	static {
		// Register with the factory.
		LoadCommand.addLoadCommand("file", FileLoadCommand.class);
	}

	public FileLoadCommand(String graph, String _uri) {
		super(graph, _uri);
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		try {
			URI uri = new URI(_uri);
			final String path;
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				// windows
				path = (uri.getAuthority() != null) ? uri.getAuthority() + uri.getPath() : new File(new URI("file", null, uri.getPath(), null)).getPath() ;
			} else {
				// other
				path = (uri.getAuthority() != null) ? uri.getAuthority() + uri.getPath() : uri.getPath();
			}
			String query = uri.getQuery();
			String[] queryParams = (query != null) ? query.split("&") : new String[0];
			Map<String,String> queryParamMap = new HashMap<String,String>();
			for (String p : queryParams) {
				// A pair without exactly one '=' is dropped, such as "format" or "a=b=c", and a
				// repeated key keeps its last value.
				String[] keyValue = p.split("=");
				if (keyValue.length == 2) queryParamMap.put(keyValue[0], keyValue[1]);
			}
			// The format is upper-cased, so format=turtle gives "TURTLE". Null is passed to the
			// driver when the parameter is absent.
			String format = (queryParamMap.containsKey("format")) ? queryParamMap.get("format").toUpperCase() : null; 
			long start = System.currentTimeMillis();
			// try-with-resources closes the file even when loadOntology throws.
			try (FileInputStream in = new FileInputStream(new File(path))) {
				driver.loadOntology(_namedGraph, in, format);
			}
			long end = System.currentTimeMillis();
			double dtime = (double) (end - start) / 1000;
			_log.info("File imported: " + uri.toString());
			_log.info("LOAD duration: " + dtime + " s");
		} catch (URISyntaxException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INVALID_URI, e.getMessage());
		} catch (FileNotFoundException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} catch (TripleStoreException e) {
			// Driver errors keep their own code and are rethrown unchanged after logging.
			_log.error(e);
			throw e;
		} catch (IOException e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		}

	}

}
