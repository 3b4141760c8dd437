/*
 * Inserts the triples of an inline TriG block. parse encodes the block's text as UTF-8 bytes and
 * loads it with GraphFileUtils. execute inserts each triple with a null graph argument and
 * notifies every command modifier. All modifiers are finalized with null even if an insert fails.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.ASTInsertDataTriG;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.util.GraphFileUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.activemq.util.ByteArrayInputStream;

/**
 * Insert command for TriG data
 * 
 */
public class InsertTriGCommand extends SparulCommand {

	private final List<Triple> _triples;

	protected InsertTriGCommand(List<Triple> constructTriples) {
		_triples = constructTriples;
	}

	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		List<Triple> triples = new ArrayList<Triple>();
		ASTInsertDataTriG trigNode = (ASTInsertDataTriG) node; 
		triples = GraphFileUtils.loadTriXorTriG( "trig", new ByteArrayInputStream(trigNode.getTriGData().getBytes(StandardCharsets.UTF_8)));
		return new InsertTriGCommand(triples);
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		try {
			for (Triple t : _triples) {
				// Null is passed as the graph for every triple; no target graph is kept by this
				// command.
				driver.insertTriple(t, null);
				for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
					cm.onInsert(t, null);
				}
			}
		} finally {
			// Runs even when an insert throws, so every modifier is finalized once per execute.
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.finalizeModification(null);
			}
		}
	}

}
