package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaDriver;
import com.calvilia.triplestore.drivers.jena.JenaQuadDriver;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import org.junit.Assert;
import org.junit.Test;

/**
 * Maps update commands and executes them on the in-memory Jena driver.
 */
public class SparulCommandTester {

	@Test
	public void testInsertAndModify() throws Exception {
		// The cast to String picks which constructor receives the null argument.
		JenaDriver driver = new JenaDriver((String) null);
		driver.createGraph("http://g");
		SparulCommand.parse(SparulParser.parse(
				"INSERT DATA INTO <http://g> { <http://a> <http://b> <http://c> . }")).execute(driver);
		Node[][] rows = driver.querySelect("SELECT ?o WHERE { <http://a> <http://b> ?o }", "http://g", false);
		Assert.assertEquals(2, rows.length); // row 0 holds the variable names
		Assert.assertEquals(Node.createURI("http://c"), rows[1][0]);

		SparulCommand.parse(SparulParser.parse("MODIFY <http://g> DELETE { ?s <http://b> ?o } "
				+ "INSERT { ?s <http://b> \"d\"@en } WHERE { ?s <http://b> ?o }")).execute(driver);
		rows = driver.querySelect("SELECT ?o WHERE { <http://a> <http://b> ?o }", "http://g", false);
		Assert.assertEquals(2, rows.length);
		// The arguments are lexical form "d", language tag "en" and false for a plain, non-XML
		// literal.
		Assert.assertEquals(Node.createLiteral("d", "en", false), rows[1][0]);
	}

	@Test
	public void testInsertTriGLiteralWithEscapedBackslash() throws Exception {
		JenaQuadDriver driver = new JenaQuadDriver("testconfig/jena-quad.properties");
		// The TriG text holds "C:\\new", an escaped backslash. Util.quote doubles every backslash
		// and escapes the quotes, so the whole TriG block travels as one string literal.
		SparulCommand.parse(SparulParser.parse("INSERT DATA "
				+ Util.quote("<http://g> { <http://a> <http://b> \"C:\\\\new\" . }"))).execute(driver);
		Node[][] rows = driver.querySelect("SELECT ?o WHERE { <http://a> <http://b> ?o }", "http://g", false);
		// The expected value is one backslash followed by "new", so neither unquoting nor TriG
		// parsing may turn \n into a newline.
		Assert.assertEquals("C:\\new", rows[1][0].getLiteralLexicalForm());
	}

	@Test
	public void testInsertAndDeleteWithRejectedWhereQueryFail() throws Exception {
		JenaDriver driver = new JenaDriver((String) null);
		driver.createGraph("http://g");
		// ex: is declared nowhere, so the store rejects the query built from the WHERE clause.
		for (String command : new String[] { "INSERT INTO <http://g> { ?s <http://e> ?o } WHERE { ?s ex:p ?o }",
				"DELETE FROM <http://g> { ?s <http://e> ?o } WHERE { ?s ex:p ?o }" }) {
			try {
				SparulCommand.parse(SparulParser.parse(command)).execute(driver);
				// Assert.fail throws AssertionError, which is not a TripleStoreException, so the
				// catch below does not hide a command that ran without error.
				Assert.fail(command);
			} catch (TripleStoreException e) {
				// expected
			}
		}
	}

	@Test
	public void testModifyWithUnboundOptionalVariable() throws Exception {
		JenaDriver driver = new JenaDriver((String) null);
		driver.createGraph("http://g");
		SparulCommand.parse(SparulParser.parse(
				"INSERT DATA INTO <http://g> { <http://a> <http://b> <http://c> . }")).execute(driver);
		// ?x stays unbound, so the second DELETE and the first INSERT template give no triple
		SparulCommand.parse(SparulParser.parse("MODIFY <http://g> DELETE { ?s <http://b> ?o . ?s <http://q> ?x . } "
				+ "INSERT { ?s <http://e> ?x . ?s <http://b> <http://d> . } "
				+ "WHERE { ?s <http://b> ?o . OPTIONAL { ?s <http://q> ?x . } }")).execute(driver);
		Node[][] rows = driver.querySelect("SELECT ?o WHERE { <http://a> <http://b> ?o }", "http://g", false);
		Assert.assertEquals(2, rows.length);
		Assert.assertEquals(Node.createURI("http://d"), rows[1][0]);
	}
}
