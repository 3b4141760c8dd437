/*
 * Checks the command class that SparulCommand.parse picks for a parse tree, the graph set a WHERE
 * clause collects, and the rejection of a prefix that no PREFIX declares.
 */
package com.calvilia.triplestore.sparulparser;

import java.util.Set;

import com.calvilia.triplestore.sparulmapper.DeleteCommand;
import com.calvilia.triplestore.sparulmapper.InsertRuleCommand;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;

import org.junit.Assert;
import org.junit.Test;

/**
 * Maps parse trees to commands.
 */
public class SparulMapperTester {

	@Test
	public void testCommandClasses() throws Exception {
		// DELETE DATA maps to the same DeleteCommand class, not to a separate data class.
		Assert.assertTrue(SparulCommand.parse(SparulParser.parse(
				"DELETE DATA FROM <http://g> { <http://s> ?p ?o . }")) instanceof DeleteCommand);
		Assert.assertTrue(SparulCommand.parse(SparulParser.parse(
				"INSERT RULE <http://r> INTO <http://g> :\"(?X <http://p> ?Y) <- (?Y <http://p> ?X)\"")) instanceof InsertRuleCommand);
	}

	@Test
	public void testWhereGraphs() throws Exception {
		ASTSparul ast = SparulParser.parse("PREFIX ex:<http://ex/> DELETE FROM <http://g> { ?s ?p ?o } "
				+ "WHERE { ?s ?p ?o . OPTIONAL { GRAPH ex:h { ?s ?p ?o } } GRAPH ?v { ?s ?p ?o } }");
		// With one PREFIX before it, the command is child 1 of the root, and its third child is
		// taken as the WHERE clause.
		ASTWhereClause where = (ASTWhereClause) ast.jjtGetChild(1).jjtGetChild(2);
		Set<com.hp.hpl.jena.graph.Node> graphs = where.getGraphs(
				java.util.Collections.singletonMap("ex", new com.calvilia.triplestore.sparulmapper.Prefix("ex", "http://ex/")),
				"http://g");
		// The set has three entries, though only two of them are checked below.
		Assert.assertEquals(3, graphs.size());
		Assert.assertTrue(graphs.contains(com.hp.hpl.jena.graph.Node.createURI("http://ex/h")));
		Assert.assertTrue(graphs.contains(com.hp.hpl.jena.graph.Node.createVariable("v")));
	}

	/**
	 * The test passes only if WrongSparulCommand is thrown, because ex is declared by no PREFIX
	 * here.
	 */
	@Test(expected = WrongSparulCommand.class)
	public void testUndeclaredPrefix() throws Exception {
		SparulCommand.parse(SparulParser.parse("DELETE FROM <http://g> { ?s ?p ?o } WHERE { GRAPH ex:h { ?s ?p ?o } }"));
	}
}
