/*
 * Parses a SPARUL import or update-datasource node into a command that holds the datasource URI;
 * execute does nothing. parse takes the URI from the node's IRI-or-prefixed-name children,
 * expanding a prefixed name through the prefix map.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.ASTImportDatasource;
import com.calvilia.triplestore.sparulparser.ASTUpdateDatasource;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;

import java.util.Map;

public class ImportCommand extends SparulCommand {

	/**
	 * Null when the node had no IRI-or-prefixed-name child.
	 */
	private String uri;

	private ImportCommand(String uri, boolean update, boolean async) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		// currently not implemented
	}

	/**
	 * Each IRI child overwrites uri, so when several are present the last one wins. Other child
	 * kinds are ignored.
	 */
	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes, boolean update) throws WrongSparulCommand {
		String uri = null;
		boolean async = false;
		if (node instanceof ASTImportDatasource) {
			async = ((ASTImportDatasource) node).isAsync();
		} else if (node instanceof ASTUpdateDatasource) {
			async = ((ASTUpdateDatasource) node).isAsync();
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			switch (n.getId()) {
			case SparulTreeConstants.JJTIRIORPREFIXEDNAME: // IRI or prefixed name
				uri = ((ASTIRIOrPrefixedName) n).getURI();
				if (uri == null) {
					uri = makeURIFromQName(prefixes,((ASTIRIOrPrefixedName) n).getQName());
				}
			default:
				// do nothing
				break;
			}
		}
		return new ImportCommand(uri, update, async);
	}

}
