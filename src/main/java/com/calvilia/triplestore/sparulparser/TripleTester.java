/*
 * Tests the triple layer in three ways. Triple.parse turns a space-separated subject, predicate
 * and object string into Jena nodes. Triple.getSparqlQueryForTriples builds query text from
 * triples and a set of graphs. PropertyType maps wiki type codes to its constants. Parse tests
 * create a TestDriver before parsing, and they turn a WrongTripleException into a test failure
 * after printing its stack trace. The assertions check node kinds (URI, literal, variable) and,
 * for literals, the datatype or language tag.
 */
package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.sparulmapper.WrongTripleException;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Node_Literal;
import com.hp.hpl.jena.graph.Node_URI;
import com.hp.hpl.jena.graph.Node_Variable;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class TripleTester {

	@Test
	public void testTripleParserFromString() {

		Triple t1;
		Triple t2;
		Triple t3;

		try {
			// The TestDriver instance is not kept, so only what its constructor does matters
			// before Triple.parse runs.
			new TestDriver();

			// Three bare IRIs give three URI nodes.
			t1 = Triple.parse("http://wikitest#inst1 http://wikitest#pred1 http://wikitest#obj1");
			// A quoted object becomes a literal, while the two IRIs stay URI nodes.
			t2 = Triple.parse("http://wikitest#inst1 http://wikitest#pred1 \"literal\"");
			// A leading question mark makes the subject a variable node.
			t3 = Triple.parse("?x http://wikitest#pred1 \"literal\"");

			Assert.assertTrue(t1.getSubject() instanceof Node_URI);
			Assert.assertTrue(t1.getPredicate() instanceof Node_URI);
			Assert.assertTrue(t1.getObject() instanceof Node_URI);

			Assert.assertTrue(t1.getSubject().getNameSpace().equals(
					"http://wikitest#"));
			Assert.assertTrue(t1.getPredicate().getNameSpace().equals(
					"http://wikitest#"));
			Assert.assertTrue(t1.getObject().getNameSpace().equals(
					"http://wikitest#"));

			Assert.assertTrue(t1.getSubject().getLocalName().equals("inst1"));
			Assert.assertTrue(t1.getPredicate().getLocalName().equals("pred1"));
			Assert.assertTrue(t1.getObject().getLocalName().equals("obj1"));

			Assert.assertTrue(t2.getSubject() instanceof Node_URI);
			Assert.assertTrue(t2.getPredicate() instanceof Node_URI);
			Assert.assertTrue(t2.getObject() instanceof Node_Literal);
			Assert.assertTrue(t2.getObject().isLiteral());

			Assert.assertTrue(t3.getSubject() instanceof Node_Variable);
			Assert.assertTrue(t3.getPredicate() instanceof Node_URI);
			Assert.assertTrue(t3.getObject() instanceof Node_Literal);
			Assert.assertTrue(t3.getObject().isLiteral());

		} catch (WrongTripleException e) {
			// A WrongTripleException is printed, and a string that fails to parse fails the test.
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

	@Test
	public void testTripleParserFromString2() {

		Triple t1;

		try {
			new TestDriver();
			// The datatype IRI is built by appending string to Namespace.XSD_NS, and the literal's
			// datatype must then equal Jena's XSDstring.
			t1 = Triple
					.parse("http://halowiki/help#Semantic_Forms http://halowiki/property#Content_title \"Help:Semantic Forms\"^^<"
							+ Namespace.XSD_NS + "string>");

			Assert.assertTrue(t1.getSubject() instanceof Node_URI);
			Assert.assertTrue(t1.getPredicate() instanceof Node_URI);
			Assert.assertTrue(t1.getObject() instanceof Node_Literal);
			Assert.assertTrue(t1.getObject().isLiteral());
			Assert.assertEquals(XSDDatatype.XSDstring, t1.getObject()
					.getLiteralDatatype());

		} catch (WrongTripleException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

	@Test
	public void testTripleParserFromString3() {

		Triple t1;

		try {
			new TestDriver();
			// This repeats the check with the prefixed form xsd:string, which must resolve to the
			// same datatype as the full IRI in the previous test; the apostrophe inside the quoted
			// text must not end the literal.
			t1 = Triple.parse("http://example.com/HitchhickersGuide http://example.com/title \"The Hitchhiker's Guide to the Galaxy\"^^xsd:string");

			Assert.assertTrue(t1.getSubject() instanceof Node_URI);
			Assert.assertTrue(t1.getPredicate() instanceof Node_URI);
			Assert.assertTrue(t1.getObject() instanceof Node_Literal);
			Assert.assertTrue(t1.getObject().isLiteral());
			Assert.assertEquals(XSDDatatype.XSDstring, t1.getObject()
					.getLiteralDatatype());

			System.out.println(t1.getSubject().toString());

		} catch (WrongTripleException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

	@Test
	public void testTripleParserFromString4() {

		Triple t1;

		try {
			new TestDriver();
			// A language tag follows the closing quote; only the tag en is checked, not the
			// datatype.
			t1 = Triple
					.parse("http://example.com/HitchhickersGuide http://example.com/title \"The Hitchhiker's Guide to the Galaxy\"@en");

			Assert.assertTrue(t1.getSubject() instanceof Node_URI);
			Assert.assertTrue(t1.getPredicate() instanceof Node_URI);
			Assert.assertTrue(t1.getObject() instanceof Node_Literal);
			Assert.assertTrue(t1.getObject().isLiteral());
			Assert.assertEquals("en", t1.getObject().getLiteralLanguage());

			System.out.println(t1.getSubject().toString());

		} catch (WrongTripleException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}

	@Test
	public void testQueryForTriplesOfAFromGraph() {
		// A triple of a graph that the query reads as FROM is matched in the default graph, not
		// under GRAPH, which would need that graph as a named graph.
		Node g = Node.createURI("http://g");
		// The fourth argument places the triple in graph g, the same graph later passed as the set
		// of FROM graphs.
		Triple t = Triple.create(Node.createVariable("s"), Node.createURI("http://p"), Node.createURI("http://o"), g);
		String query = Triple.getSparqlQueryForTriples(Collections.singletonList(t), Collections.singleton(g));
		Assert.assertTrue(query, query.contains("FROM  <http://g>") && !query.contains("GRAPH"));
	}

	@Test
	public void testWikiTypeCodes() {
		// Each wiki type code string maps to the PropertyType constant that has the same name.
		Assert.assertEquals(PropertyType._num, PropertyType.getPropertyFromWikiType("_num"));
		Assert.assertEquals(PropertyType._wpg, PropertyType.getPropertyFromWikiType("_wpg"));
	}
}
