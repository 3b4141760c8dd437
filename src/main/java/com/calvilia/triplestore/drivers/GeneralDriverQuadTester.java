/*
 * Abstract JUnit suite of named-graph (quad) tests that a concrete driver tester runs by supplying
 * the driver in its own setup. Each test writes data through the inherited helpers: TriG insert
 * and delete, plain SPARUL insert, or a raw SPARUL command. It then reads the data back with a
 * SELECT limited by FROM to one graph URI, and sorts, prints and asserts on the Node[][] rows.
 * Every count assertion expects one more row than the number of triples the graph should hold, and
 * the cell checks read from index 1 onward, so row 0 is never inspected. The exact counts require
 * each test to start from an empty store.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import org.junit.Assert;
import org.junit.Test;

public abstract class GeneralDriverQuadTester extends GeneralDriverTester {

	/**
	 * Inserts four triples about :Alice into graph :G1 through TriG and checks that all four come
	 * back from that graph.
	 */
	@Test
	public void testInsertTriGTriples() throws Exception {
		this.sparulTriGInsert("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ."
				+"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> ."
				+"@prefix swp: <http://www.w3.org/2004/03/trix/swp-1/> ."
				+"@prefix dc: <http://purl.org/dc/elements/1.1/> ."
				+"@prefix ex: <http://www.example.org/vocabulary#> ."
				+"@prefix : <http://www.example.org/exampleDocument#> ."
				+" :G1 { :Alice ex:name \"Alice Sample\" ."
				+"            :Alice ex:homepage <http://www.alice-sample.example> ."
				+"      :Alice ex:email <mailto:alice@alice-sample.example> ."
				+"      :Alice ex:hasSkill ex:Management }");
		// FROM restricts matching to :G1, so triples stored in any other graph do not count toward
		// the expected total.
		Node[][] results = this.sparqlSelectQuery("SELECT ?s ?p ?o FROM <http://www.example.org/exampleDocument#G1> WHERE { ?s ?p ?o . }");
		// Sorting is what gives the fixed indices below their meaning. All four rows share one
		// subject, and the expected order (email, hasSkill, homepage, name) is alphabetical by
		// predicate URI.
		Util.sortQueryResult(results);
		Util.printQueryResult(results);
		// Four inserted triples plus the extra leading row give 5.
		Assert.assertEquals("Wrong number of results", 5, results.length);
		// Columns 0, 1 and 2 hold subject, predicate and object, following the order of ?s ?p ?o
		// in the SELECT.
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[1][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#email"), results[1][1]);
		Assert.assertEquals(Node.createURI("mailto:alice@alice-sample.example"), results[1][2]);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[2][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#hasSkill"), results[2][1]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#Management"), results[2][2]);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[3][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#homepage"), results[3][1]);
		Assert.assertEquals(Node.createURI("http://www.alice-sample.example"), results[3][2]);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[4][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#name"), results[4][1]);
		// Node.createLiteral with only a lexical form builds a plain literal, so the stored name
		// must come back with no datatype or language tag to compare equal.
		Assert.assertEquals(Node.createLiteral("Alice Sample"), results[4][2]);
	}
	
	/**
	 * Uses the same data and checks as testInsertTriGTriples, but the TriG text has CRLF line
	 * ends, leading and trailing spaces and a blank line, so the parser must skip all of that
	 * whitespace.
	 */
	@Test
	public void testInsertTriGTriples2() throws Exception {
		this.sparulTriGInsert("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> . \r\n" +
		 		" @prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\r\n" +
		 		"@prefix swp: <http://www.w3.org/2004/03/trix/swp-1/> .\r\n" +
		 		"@prefix dc: <http://purl.org/dc/elements/1.1/> .\r\n" +
		 		"@prefix ex: <http://www.example.org/vocabulary#> .\r\n" +
		 		"@prefix : <http://www.example.org/exampleDocument#> .\r\n" +
		 		"\r\n" +
		 		" :G1 { :Alice ex:name \"Alice Sample\" .      \r\n" +
		 		"      :Alice ex:homepage <http://www.alice-sample.example> .\r\n" +
		 		"      :Alice ex:email <mailto:alice@alice-sample.example> .\r\n" +
		 		"      :Alice ex:hasSkill ex:Management }\r\n");
		Node[][] results = this.sparqlSelectQuery("SELECT ?s ?p ?o FROM <http://www.example.org/exampleDocument#G1> WHERE { ?s ?p ?o . }");
		Util.sortQueryResult(results);
		Util.printQueryResult(results);
		// The expected rows are identical to the first insert test, so any difference here comes
		// from how the whitespace-laden text was parsed.
		Assert.assertEquals("Wrong number of results", 5, results.length);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[1][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#email"), results[1][1]);
		Assert.assertEquals(Node.createURI("mailto:alice@alice-sample.example"), results[1][2]);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[2][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#hasSkill"), results[2][1]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#Management"), results[2][2]);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[3][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#homepage"), results[3][1]);
		Assert.assertEquals(Node.createURI("http://www.alice-sample.example"), results[3][2]);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[4][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#name"), results[4][1]);
		Assert.assertEquals(Node.createLiteral("Alice Sample"), results[4][2]);
	}

	/**
	 * Inserts four triples into :G1, deletes three of them with a TriG delete, and checks that
	 * only the email triple remains.
	 */
	@Test
	public void testDeleteTriGTriples() throws Exception {
		this.sparulTriGInsert("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ."
				+"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> ."
				+"@prefix swp: <http://www.w3.org/2004/03/trix/swp-1/> ."
				+"@prefix dc: <http://purl.org/dc/elements/1.1/> ."
				+"@prefix ex: <http://www.example.org/vocabulary#> ."
				+"@prefix : <http://www.example.org/exampleDocument#> ."
				+" :G1 { :Alice ex:name \"Alice Sample\" ."
				+"            :Alice ex:homepage <http://www.alice-sample.example> ."
				+"      :Alice ex:email <mailto:alice@alice-sample.example> ."
				+"      :Alice ex:hasSkill ex:Management }");
		// The delete text lists name, homepage and hasSkill but leaves out email, and the test
		// expects only the listed triples to be removed.
		this.sparulTriGDelete("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ."
				+"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> ."
				+"@prefix swp: <http://www.w3.org/2004/03/trix/swp-1/> ."
				+"@prefix dc: <http://purl.org/dc/elements/1.1/> ."
				+"@prefix ex: <http://www.example.org/vocabulary#> ."
				+"@prefix : <http://www.example.org/exampleDocument#> ."
				+" :G1 { :Alice ex:name \"Alice Sample\" ."
				+"            :Alice ex:homepage <http://www.alice-sample.example> ."
				+"      :Alice ex:hasSkill ex:Management }");
		Node[][] results = this.sparqlSelectQuery("SELECT ?s ?p ?o FROM <http://www.example.org/exampleDocument#G1> WHERE { ?s ?p ?o . }");
		Util.sortQueryResult(results);
		Util.printQueryResult(results);
		// One remaining triple plus the extra leading row give 2, and row 1 must then be the email
		// triple.
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertEquals(Node.createURI("http://www.example.org/exampleDocument#Alice"), results[1][0]);
		Assert.assertEquals(Node.createURI("http://www.example.org/vocabulary#email"), results[1][1]);
		Assert.assertEquals(Node.createURI("mailto:alice@alice-sample.example"), results[1][2]);
	}	
	
	/**
	 * Inserts two triples that use blank node _:1 (once as object, once as subject), then deletes
	 * the same TriG text and expects :G1 to be empty.
	 */
	@Test
	public void testDeleteTriGTriplesWithBlanks() throws Exception {
		this.sparulTriGInsert("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ."
				+"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> ."
				+"@prefix swp: <http://www.w3.org/2004/03/trix/swp-1/> ."
				+"@prefix dc: <http://purl.org/dc/elements/1.1/> ."
				+"@prefix ex: <http://www.example.org/vocabulary#> ."
				+"@prefix : <http://www.example.org/exampleDocument#> ."
				+" :G1 { :Alice ex:name \"Alice Sample\" ."
				+"            :Alice ex:homepage _:1 ."
				+"      _:1 ex:provider ex:1und1 ."
				+"      :Alice ex:hasSkill ex:Management }");
		// The delete refers to the blank node only by the label _:1. The test passes only if both
		// blank-node triples are still removed.
		this.sparulTriGDelete("@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ."
				+"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> ."
				+"@prefix swp: <http://www.w3.org/2004/03/trix/swp-1/> ."
				+"@prefix dc: <http://purl.org/dc/elements/1.1/> ."
				+"@prefix ex: <http://www.example.org/vocabulary#> ."
				+"@prefix : <http://www.example.org/exampleDocument#> ."
				+" :G1 { :Alice ex:name \"Alice Sample\" ."
				+"            :Alice ex:homepage _:1 ."
				+"      _:1 ex:provider ex:1und1 ."
				+"      :Alice ex:hasSkill ex:Management }");
		Node[][] results = this.sparqlSelectQuery("SELECT ?s ?p ?o FROM <http://www.example.org/exampleDocument#G1> WHERE { ?s ?p ?o . }");
		Util.sortQueryResult(results);
		Util.printQueryResult(results);
		// A count of 1 means no triple is left, only the extra leading row.
		Assert.assertEquals("Wrong number of results", 1, results.length);
	}

	/**
	 * Writes two rating records into RatingsGraph and the same title triple twice into the rating
	 * graph. It then deletes both records in reverse order and expects both graphs to end up
	 * empty.
	 */
	@Test
	public void testDeleteTriGTriplesWithBlanks2() throws Exception {
		// First insert: one title triple in the rating graph, plus six triples in RatingsGraph
		// linked through _:1, with value false and a matching comment.
		this.sparulTriGInsert("@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix ex: <http://example.com/> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix smwUsers: <http://www.example.org/smw-lde/smwUsers/> .\n"+
				"@prefix smw-lde: <http://www.example.org/smw-lde/smw-lde.owl#> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> {\n"+
				"    ex:HitchhickersGuide ex:title \"The Hitchhiker's Guide to the Galaxy\"^^xsd:string . \n"+
				"}\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingsGraph> {\n"+
				"    smwUsers:TestUser smw-lde:rates _:1 . \n"+
				"    _:1 rdf:type smw-lde:Rating . \n"+
				"    _:1 smw-lde:ratedInformation <http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> . \n"+
				"    _:1 smw-lde:created \"2010-10-18T11:28:23Z\"^^xsd:dateTime . \n"+
				"    _:1 smw-lde:value \"false\"^^xsd:string . \n"+
				"    _:1 smw-lde:comment \"I think this is false.\"^^xsd:string . \n"+
				"}\n\n");
		// Second insert repeats every triple except value and comment, which now say true. The
		// title triple is identical to the one already stored.
		this.sparulTriGInsert("@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix ex: <http://example.com/> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix smwUsers: <http://www.example.org/smw-lde/smwUsers/> .\n"+
				"@prefix smw-lde: <http://www.example.org/smw-lde/smw-lde.owl#> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> {\n"+
				"    ex:HitchhickersGuide ex:title \"The Hitchhiker's Guide to the Galaxy\"^^xsd:string . \n"+
				"}\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingsGraph> {\n"+
				"    smwUsers:TestUser smw-lde:rates _:1 . \n"+
				"    _:1 rdf:type smw-lde:Rating . \n"+
				"    _:1 smw-lde:ratedInformation <http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> . \n"+
				"    _:1 smw-lde:created \"2010-10-18T11:28:23Z\"^^xsd:dateTime . \n"+
				"    _:1 smw-lde:value \"true\"^^xsd:string . \n"+
				"    _:1 smw-lde:comment \"I think this is true.\"^^xsd:string . \n"+
				"}\n\n");
		// Deletes the true record first. Its text matches the second insert exactly, including the
		// title triple, so the title goes here and the later delete finds it already removed.
		this.sparulTriGDelete("@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix ex: <http://example.com/> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix smwUsers: <http://www.example.org/smw-lde/smwUsers/> .\n"+
				"@prefix smw-lde: <http://www.example.org/smw-lde/smw-lde.owl#> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> {\n"+
				"    ex:HitchhickersGuide ex:title \"The Hitchhiker's Guide to the Galaxy\"^^xsd:string . \n"+
				"}\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingsGraph> {\n"+
				"    smwUsers:TestUser smw-lde:rates _:1 . \n"+
				"    _:1 rdf:type smw-lde:Rating . \n"+
				"    _:1 smw-lde:ratedInformation <http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> . \n"+
				"    _:1 smw-lde:created \"2010-10-18T11:28:23Z\"^^xsd:dateTime . \n"+
				"    _:1 smw-lde:value \"true\"^^xsd:string . \n"+
				"    _:1 smw-lde:comment \"I think this is true.\"^^xsd:string . \n"+
				"}\n\n");
		// Deletes the false record, matching the first insert exactly. After this, every triple
		// written by either insert has been named in some delete.
		this.sparulTriGDelete("@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix ex: <http://example.com/> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix smwGraphs: <http://www.example.org/smw-lde/smwGraphs/> .\n"+
				"@prefix smwUsers: <http://www.example.org/smw-lde/smwUsers/> .\n"+
				"@prefix smw-lde: <http://www.example.org/smw-lde/smw-lde.owl#> .\n"+
				"@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"+
				"@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> {\n"+
				"    ex:HitchhickersGuide ex:title \"The Hitchhiker's Guide to the Galaxy\"^^xsd:string . \n"+
				"}\n\n"+
				"<http://www.example.org/smw-lde/smwGraphs/RatingsGraph> {\n"+
				"    smwUsers:TestUser smw-lde:rates _:1 . \n"+
				"    _:1 rdf:type smw-lde:Rating . \n"+
				"    _:1 smw-lde:ratedInformation <http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b> . \n"+
				"    _:1 smw-lde:created \"2010-10-18T11:28:23Z\"^^xsd:dateTime . \n"+
				"    _:1 smw-lde:value \"false\"^^xsd:string . \n"+
				"    _:1 smw-lde:comment \"I think this is false.\"^^xsd:string . \n"+
				"}\n\n");
		// Reads the rating graph on its own; the expected 1 row means the title triple is gone.
		Node[][] results = this.sparqlSelectQuery("SELECT ?s ?p ?o FROM <http://www.example.org/smw-lde/smwGraphs/RatingGraph_957d27efdf7797e127662ff5da52f32b>"+
				" WHERE { ?s ?p ?o .  }");
		Util.sortQueryResult(results);
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);
		// Reads RatingsGraph; the expected 1 row means no triple of either blank-node rating
		// survived.
		results = this.sparqlSelectQuery("SELECT ?s ?p ?o FROM <http://www.example.org/smw-lde/smwGraphs/RatingsGraph>"+
				" WHERE { ?s ?p ?o .  }");
		Util.sortQueryResult(results);
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);
	}

	/**
	 * Checks that a ';' predicate-object list inside a GRAPH block yields two triples sharing the
	 * subject wiki:subj1.
	 */
	@Test
	public void testInsertWithTripleAbbreviationInGraph() throws Exception {
		// The ';' repeats subject wiki:subj1, so this writes (subj1 pred1 obj1) and (subj1 pred1
		// obj2) into the default module graph.
		this.sparulInsert("GRAPH <obl:reserved:defaultModule> { wiki:subj1 wiki:pred1 wiki:obj1 ; wiki:pred1 wiki:obj2. } ");
		Node[][] results = this.sparqlSelectQuery("SELECT ?o FROM <obl:reserved:defaultModule> WHERE { wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		// Two objects for pred1 plus the extra leading row give 3.
		Assert.assertEquals("Wrong number of results", 3, results.length);		
	}

	/**
	 * Inserts two triples without naming a graph, then removes one with a DELETE template that
	 * names the graph but has no WHERE clause.
	 */
	@Test
	public void testDeleteTripleWithoutFROM() throws Exception {
		// No GRAPH is given, yet the query below reads from <obl:reserved:defaultModule>, so the
		// test relies on ungraphed inserts landing in that graph.
		this.sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1.");
		this.sparulInsert("wiki:subj1 wiki:pred2 wiki:obj2.");
		Node[][] results = this.sparqlSelectQuery("SELECT ?p ?o FROM <obl:reserved:defaultModule> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		// Two triples about wiki:subj1 plus the extra leading row.
		Assert.assertEquals("Wrong number of results", 3, results.length);		
		// The template leaves ?p unbound and has no WHERE part. The expected count of 2 afterwards
		// means the pred1/obj1 triple must still be removed.
		this.sparulCommand("DELETE { GRAPH <obl:reserved:defaultModule> { wiki:subj1 ?p wiki:obj1. } } ");
		results = this.sparqlSelectQuery("SELECT ?p ?o FROM <obl:reserved:defaultModule> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		// Only the pred2 triple should remain.
		Assert.assertEquals("Wrong number of results", 2, results.length);		
	}

	/**
	 * Variant of the previous test in which a WHERE clause binds ?G and ?p, so the graph is found
	 * by matching instead of being named.
	 */
	@Test
	public void testDeleteTripleWithoutFROM2() throws Exception {
		this.sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1.");
		this.sparulInsert("wiki:subj1 wiki:pred2 wiki:obj2.");
		Node[][] results = this.sparqlSelectQuery("SELECT ?p ?o FROM <obl:reserved:defaultModule> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length);		
		// The WHERE pattern can match in any graph holding subj1 ?p obj1, and each resulting
		// binding is removed from its own graph.
		this.sparulCommand("DELETE { GRAPH ?G { wiki:subj1 ?p wiki:obj1. } } WHERE { GRAPH ?G { wiki:subj1 ?p wiki:obj1. } }");
		results = this.sparqlSelectQuery("SELECT ?p ?o FROM <obl:reserved:defaultModule> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		// Same outcome as the template-only delete: only the pred2 triple is left.
		Assert.assertEquals("Wrong number of results", 2, results.length);		
	}

}
