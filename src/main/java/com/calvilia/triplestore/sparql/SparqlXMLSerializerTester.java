/*
 * Checks that query results, given as a grid of Jena nodes, are written out as the expected SPARQL
 * XML result document. Each test builds a Node[][] whose first row holds the variables and whose
 * later rows each hold one solution. It wraps the grid with ResultMerger.encapsulate, serializes
 * it with SparqlXMLSerializer.toSPARQLXML and compares the string with a hand-written expectation.
 * Both strings go through TestUtil.removeWhitespaces before they are compared. Variables with the
 * _meta_ prefix never reach the head; their values are attached to another variable's binding as
 * metadata.
 */
package com.calvilia.triplestore.sparql;

import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparqlendpoint.SparqlXMLSerializer;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.TestUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;

import javax.xml.stream.XMLStreamException;

import org.junit.Assert;
import org.junit.Test;

/**
 * The class holds no fields, so each test builds its own input and the tests can run in any order.
 */
public class SparqlXMLSerializerTester {

	@Test
	public void testSPARQLXML1() {
		try {
			// Row 0 is the header and row 1 the only solution, with x bound to a URI and y to a
			// literal carrying the PropertyType._str datatype, which the expectation shows as
			// XMLSchema#string.
			Node[][] results = new Node[][] { { Node.createVariable("x"), Node.createVariable("y") },
					{ Node.createURI("http://mywiki/a#TestInstance"),
							Node.createLiteral("Halo", null, PropertyType._str.getRDFDatatype()) } };

			// Every test passes false here and hands the resulting SPARQLResult grid straight to
			// the serializer.
			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			// The encoding string given here is expected back in the XML declaration as
			// encoding='UTF-8'.
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			// The head lists x and y in header order, and the URI becomes a uri element while the
			// typed literal becomes a literal element with a datatype attribute.
			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head>"
					+ "<variable name=\"x\" /><variable name=\"y\" /></head><results>"
					+ "<result><binding name=\"x\"><uri>http://mywiki/a#TestInstance</uri></binding><binding name=\"y\"><"
					+ "literal datatype=\"http://www.w3.org/2001/XMLSchema#string\">Halo</literal></binding></result></results></sparql>";

			// Only the normalised forms must match, so the expectation may space its tags freely,
			// as in variable name="x" /, but element and attribute order must agree exactly.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			// An XMLStreamException from the serializer ends the test here with no message and its
			// cause is not reported.
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML2() {
		try {
			// A literal created without a datatype is expected with no datatype attribute, and the
			// blank node with AnonId bnode1 as a bnode element holding that id; results follow row
			// order.
			Node[][] results = new Node[][] { { Node.createVariable("x"), Node.createVariable("y") },
					{ Node.createURI("http://mywiki/a#TestInstance"), Node.createLiteral("Halo") },
					{ Node.createAnon(new AnonId("bnode1")), Node.createLiteral("Halo2") } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head>"
					+ "<variable name=\"x\" /><variable name=\"y\" /></head><results>"
					+ "<result><binding name=\"x\"><uri>http://mywiki/a#TestInstance</uri></binding><binding name=\"y\"><"
					+ "literal>Halo</literal></binding></result><result><binding name=\"x\"><bnode>bnode1</bnode></binding><binding name=\"y\"><literal>Halo2</literal></binding></result>"
					+ "</results></sparql>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML2a() {
		try {
			// Row 1 has null for y, and its expected result holds only the x binding: a null cell
			// drops its binding rather than writing an empty one, while the head still lists y.
			Node[][] results = new Node[][] { { Node.createVariable("x"), Node.createVariable("y") },
					{ Node.createURI("http://mywiki/a#TestInstance"), null },
					{ Node.createAnon(new AnonId("bnode1")), Node.createLiteral("Halo2") } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head>"
					+ "<variable name=\"x\" /><variable name=\"y\" /></head><results>"
					+ "<result><binding name=\"x\"><uri>http://mywiki/a#TestInstance</uri></binding></result>"
					+ "<result><binding name=\"x\"><bnode>bnode1</bnode></binding><binding name=\"y\"><literal>Halo2</literal></binding></result>"
					+ "</results></sparql>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML3() {
		try {
			// The middle column is a metadata variable: _meta_SWP2_AUTHORITY_ID_x is left out of
			// the head, and its value in each row is written as metadata named swp2_authority_id
			// inside the x binding, that is the text between _meta_ and the trailing _x in lower
			// case, attached to the variable named by the suffix.
			Node[][] results = new Node[][] {
					{ Node.createVariable("x"), Node.createVariable("_meta_SWP2_AUTHORITY_ID_x"), Node.createVariable("y") },
					{ Node.createURI("http://mywiki/a#TestInstance"), Node.createLiteral("mysource"), Node.createLiteral("Halo") },
					{ Node.createAnon(new AnonId("bnode1")), Node.createLiteral("mysource"), Node.createLiteral("Halo2") } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			// Both rows carry an authority id, so each result gets a source attribute, yet the
			// closing sources list names mysource only once. The plain-literal value is tagged
			// with the rdf PlainLiteral datatype and nested inside the uri or bnode element after
			// the node text.
			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
					+ "<head><variable name=\"x\"/><variable name=\"y\"/></head><results>"
					+ "<result source=\"mysource\"><binding name=\"x\"><uri>http://mywiki/a#TestInstance"
					+ "<metadata name=\"swp2_authority_id\" datatype=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral\"><value>mysource</value></metadata></uri></binding>"
					+ "<binding name=\"y\"><literal>Halo</literal></binding></result>"
					+ "<result source=\"mysource\"><binding name=\"x\"><bnode>bnode1<metadata name=\"swp2_authority_id\" datatype=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral\"><value>mysource</value></metadata></bnode></binding>"
					+ "<binding name=\"y\"><literal>Halo2</literal></binding></result>"
					+ "</results><sources><source>mysource</source></sources></sparql>";

			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML4() {
		try {
			// The suffixes _x and _y send rating_value to x and rating_user to y. The URI values
			// are expected with no datatype attribute, and with no authority id column there is no
			// source attribute and no sources section.
			Node[][] results = new Node[][] {
					{ Node.createVariable("x"), Node.createVariable("y"), Node.createVariable("_meta_RATING_VALUE_x"), Node.createVariable("_meta_RATING_USER_y") },
					{ Node.createURI("http://mywiki/a#TestInstance"), Node.createLiteral("Halo"),
							Node.createURI("http://provenanceData#2"), Node.createURI("http://provenanceData#2") },
					{ Node.createAnon(new AnonId("bnode1")), Node.createLiteral("Halo2"), Node.createURI("http://provenanceData#2"), Node.createURI("http://provenanceData#2") } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
					+ "<head><variable name=\"x\"/><variable name=\"y\"/></head><results>"
					+ "<result><binding name=\"x\"><uri>http://mywiki/a#TestInstance"
					+ "<metadata name=\"rating_value\"><value>http://provenanceData#2</value></metadata></uri></binding>"
					+ "<binding name=\"y\"><literal>Halo<metadata name=\"rating_user\"><value>http://provenanceData#2</value></metadata></literal></binding></result>"
					+ "<result><binding name=\"x\"><bnode>bnode1<metadata name=\"rating_value\"><value>http://provenanceData#2</value></metadata></bnode></binding>"
					+ "<binding name=\"y\"><literal>Halo2"
					+ "<metadata name=\"rating_user\"><value>http://provenanceData#2</value></metadata></literal></binding></result>"
					+ "</results></sparql>";

			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML5() {
		try {
			// The two rows bind different variables, and each expected result holds only its own
			// non-null binding.
			Node[][] results = new Node[][] { { Node.createVariable("x"), Node.createVariable("y") },
					{ Node.createURI("http://mywiki/a#TestInstance"), null }, { null, Node.createLiteral("Halo2") } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head>"
					+ "<variable name=\"x\" /><variable name=\"y\" /></head><results>"
					+ "<result><binding name=\"x\"><uri>http://mywiki/a#TestInstance</uri></binding></result>"
					+ "<result><binding name=\"y\"><literal>Halo2</literal></binding></result></results></sparql>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML6() {
		try {
			// Every solution row is fully null, and the expectation has an empty results element,
			// so such rows yield no result element at all.
			Node[][] results = new Node[][] { { Node.createVariable("x"), Node.createVariable("y") }, { null, null }, { null, null } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head>"
					+ "<variable name=\"x\" /><variable name=\"y\" /></head><results/></sparql>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML7() {
		try {
			// With only the header row, the head still lists the variables, and the output matches
			// the all-null case.
			Node[][] results = new Node[][] { { Node.createVariable("x"), Node.createVariable("y") } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"><head>"
					+ "<variable name=\"x\" /><variable name=\"y\" /></head><results/></sparql>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML8() {
		try {
			// With no rows at all, not even a header, the expected document is a bare empty sparql
			// element with neither head nor results.
			Node[][] results = new Node[][] {};

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"/>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			Assert.fail();
		}
	}

	@Test
	public void testSPARQLXML9() {
		try {
			// One metadata column targets x and two target y. The two land inside y's literal in
			// header column order, and the value made with the PropertyType._num datatype is
			// expected with XMLSchema#double.
			Node[][] results = new Node[][] {
					{ Node.createVariable("x"), Node.createVariable("y"), Node.createVariable("_meta_SWP2_AUTHORITY_ID_x"),
							Node.createVariable("_meta_IMPORT_GRAPH_CREATED_y"), Node.createVariable("_meta_RATING_USER_y") },
					{ Node.createURI("http://mywiki/a#TestInstance"), Node.createLiteral("Halo"), Node.createLiteral("mysource"),
							Node.createURI("http://provenanceData#2"), Node.createLiteral("5.0", null, PropertyType._num.getRDFDatatype()) },
					{ Node.createAnon(new AnonId("bnode1")), Node.createLiteral("Halo2"), Node.createLiteral("mysource"),
							Node.createURI("http://provenanceData#2"), Node.createLiteral("2.0", null, PropertyType._num.getRDFDatatype()) } };

			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
			String xmlResult = SparqlXMLSerializer.toSPARQLXML(sparqlResults, "UTF-8");

			// The three kinds of metadata value differ: the plain literal is tagged as
			// PlainLiteral, the URI gets no datatype, and the typed literal keeps its own; the
			// authority id again sets the source attribute and one sources entry.
			String expected = "<?xml version='1.0' encoding='UTF-8'?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
					+ "<head><variable name=\"x\"/><variable name=\"y\"/></head><results>"
					+ "<result source=\"mysource\"><binding name=\"x\"><uri>http://mywiki/a#TestInstance"
					+ "<metadata name=\"swp2_authority_id\" datatype=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral\"><value>mysource</value></metadata>"
					+ "</uri></binding><binding name=\"y\"><literal>Halo<metadata name=\"import_graph_created\"><value>http://provenanceData#2</value></metadata>"
					+ "<metadata name=\"rating_user\" datatype=\"http://www.w3.org/2001/XMLSchema#double\"><value>5.0</value></metadata></literal></binding></result>"
					+ "<result source=\"mysource\"><binding name=\"x\"><bnode>bnode1<metadata name=\"swp2_authority_id\" datatype=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral\"><value>mysource</value></metadata></bnode></binding>"
					+ "<binding name=\"y\"><literal>Halo2<metadata name=\"import_graph_created\"><value>http://provenanceData#2</value></metadata>"
					+ "<metadata name=\"rating_user\" datatype=\"http://www.w3.org/2001/XMLSchema#double\"><value>2.0</value></metadata></literal>"
					+ "</binding></result></results><sources><source>mysource</source></sources></sparql>";
			// Here the metadata order inside y matters, since the normalised strings must agree
			// element by element.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(xmlResult));

		} catch (XMLStreamException e) {
			// As in the other tests, a stream failure fails the test without rethrowing the
			// exception.
			Assert.fail();
		}
	}
}
