/*
 * Imports one ontology into another through the driver. parse resolves a source and a destination
 * IRI from the node's two children, and execute passes them to importOntology and logs the pair.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.SimpleNode;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * load/import command
 * 
 */
public class ImportOntologyCommand extends SparulCommand {

	private Logger _log = Logger.getLogger(ImportOntologyCommand.class);
	private String _dest;
	private String _source;

	public ImportOntologyCommand(String source, String dest) {
		_source = source;
		_dest = dest;
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		driver.importOntology(_source, _dest);
		_log.info("Imported <" + _source + "> INTO <" + _dest + ">");
	}

	public static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		SimpleNode n;
		String source = null;
		String dest = null;

		// Child 0 is the source and child 1 the destination. With any other child count both stay
		// null, the command is still built, and execute passes the nulls to the driver.
		if (node.jjtGetNumChildren() == 2) {
			// source and destination are given
			n = (SimpleNode) node.jjtGetChild(0);
			source = getIRIOrPrefix(prefixes, n);

			n = (SimpleNode) node.jjtGetChild(1);
			dest = getIRIOrPrefix(prefixes, n);
		}
		return new ImportOntologyCommand(source, dest);

	}
}
