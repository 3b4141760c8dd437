/*
 * A parameterized round-trip test that runs once for each query in ARGS, with PREFIX prepended.
 * Each run parses the query into a tree and sends it through JSON and back, then checks the result
 * equals the original tree. It then turns the tree into SPARQL and parses that again, expecting
 * the same tree, and checks that a second regeneration gives identical text. The queries are not
 * compared with their regenerated text, because the converter rewrites forms such as SELECT *.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

import com.googlecode.protobuf.format.JsonFormat;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class AcceptTest
{
	
	/**
	 * Ends with a space so that plain concatenation with each ARGS entry gives valid SPARQL. It
	 * binds ":" for every query.
	 */
	static String PREFIX = "PREFIX : <my:test#> ";
	
	static String[] ARGS = {
		"SELECT * { ?s :name ?o }",
		"SELECT ?s { ?s :name ?o }",
		"SELECT * { ?s :p :value }",
		"SELECT * { ?s :p \"abc\" }",
		"SELECT * { ?s :p 1 }",
		"SELECT * { ?s :p -7.7 }",
		"SELECT * { ?s :p \"abc\"^^:mytype }",
		"SELECT * WHERE { :instance :name ?value }",
		
		"SELECT * { ?s :p ?o } LIMIT 100",
		"SELECT * { ?s :p ?o } OFFSET 20",
		"SELECT * { ?s :p ?o } OFFSET 20 LIMIT 100",
		"SELECT * { ?s :p ?o } ORDER BY ASC(?s)",
		"SELECT * { ?s :p ?o } ORDER BY DESC(?s)",
		"SELECT * { ?s :p ?o } ORDER BY DESC(?s) DESC(?o)",
		"SELECT * { ?s :p ?o } ORDER BY DESC(?s) DESC(?o) OFFSET 10 LIMIT 50",
		
		"SELECT * { ?p1 a :Person . ?p1 :knows ?p2 }",
		"SELECT * { ?p1 a :Person, :Man . ?p1 :knows ?p2 }",
		"SELECT * { :joe a :Person }",
		"SELECT * { { ?p1 a :Man } UNION { ?p1 a :Woman } }",
		"SELECT * { { ?p1 a :Man } UNION { ?p1 a :Woman } { ?p1 a :XMan } UNION { ?p1 a :XWoman } }",

		"SELECT * { ?p :name ?n . OPTIONAL { ?p :age ?a } }",
		"SELECT * { ?p :name ?n . OPTIONAL { ?p :age ?a . FILTER(?a < 20) } }",
		"SELECT ?p ?n { OPTIONAL { ?p :name ?n } }",
		"SELECT * { ?p :name ?n . OPTIONAL { :x :age ?v } }",
		
		"SELECT * { ?p :age ?a . FILTER(?a > 18) }",
		"SELECT * { ?p :name ?n . FILTER(?n != \"Alfred\") }",
		"SELECT * { ?p :age ?a . FILTER(?a > 18 && ?a < 21) }",
		"SELECT * { ?p :age ?a . FILTER(?a > 18 || ?a < 10) }",
		
		"SELECT ?title ?price WHERE { ?x :title ?title . OPTIONAL { ?x :price ?price . FILTER (?price < 30) } }",
		"SELECT ?name ?mbox WHERE { ?x :name ?name . ?x :mbox ?mbox }",
		"SELECT ?name ?n WHERE { ?person a :Person . ?person :age ?n. ?person :name ?name . } ORDER BY ASC(?n) ?name LIMIT 5 OFFSET 10",
		"SELECT * WHERE { ?car a :Porsche; :hasPrice ?price; :yearOfConstruction ?year. FILTER(?year>1960 && ?year<1970 && ?price < 10000) }",
		"SELECT * WHERE { ?p a :President; :hasSpouse ?s; :bornIn ?b. ?s a :Person; :bornIn ?b. ?b a :City; :partOf ?country. FILTER(?country = :USA) }",
		"SELECT * WHERE { ?p a :President; :hasSpouse ?s . ?s :name ?spouse; a :Person; :bornIn ?b. ?b a :City; :partOf ?country. FILTER (regex(str(?b), \"^[B|P|S]*\") && ?country = :USA) }",
		
		"SELECT * WHERE { ?i a <my:\u06DE>; <my:pr\u06DEperty> \"uni\u06DEcode\" }",
		
		"SELECT DISTINCT * { ?s :name ?o }",
		"SELECT DISTINCT ?s { ?s :name ?o }",
		"SELECT DISTINCT * { ?s :p :value }",
		"SELECT DISTINCT * { ?s :p \"abc\" }",
		"SELECT DISTINCT * { ?s :p 1 }",
		"SELECT DISTINCT * { ?s :p -7.7 }",
		"SELECT DISTINCT * { ?s :p \"abc\"^^:mytype }",
		"SELECT DISTINCT * WHERE { :instance :name ?value }",
		
		"SELECT DISTINCT * { ?s :p ?o } LIMIT 100",
		"SELECT DISTINCT * { ?s :p ?o } OFFSET 20",
		"SELECT DISTINCT * { ?s :p ?o } OFFSET 20 LIMIT 100",
		"SELECT DISTINCT * { ?s :p ?o } ORDER BY ASC(?s)",
		"SELECT DISTINCT * { ?s :p ?o } ORDER BY DESC(?s)",
		"SELECT DISTINCT * { ?s :p ?o } ORDER BY DESC(?s) DESC(?o)",
		"SELECT DISTINCT * { ?s :p ?o } ORDER BY DESC(?s) DESC(?o) OFFSET 10 LIMIT 50",
		
		"SELECT DISTINCT * { ?p1 a :Person . ?p1 :knows ?p2 }",
		"SELECT DISTINCT * { ?p1 a :Person, :Man . ?p1 :knows ?p2 }",
		"SELECT DISTINCT * { :joe a :Person }",
		"SELECT DISTINCT * { { ?p1 a :Man } UNION { ?p1 a :Woman } }",
		"SELECT DISTINCT * { { ?p1 a :Man } UNION { ?p1 a :Woman } { ?p1 a :XMan } UNION { ?p1 a :XWoman } }",

		"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age ?a } }",
		"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age ?a . FILTER(?a < 20) } }",
		"SELECT DISTINCT ?p ?n { OPTIONAL { ?p :name ?n } }",
		"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { :x :age ?v } }",
		
		"SELECT DISTINCT * { ?p :age ?a . FILTER(?a > 18) }",
		"SELECT DISTINCT * { ?p :name ?n . FILTER(?n != \"Alfred\") }",
		"SELECT DISTINCT * { ?p :age ?a . FILTER(?a > 18 && ?a < 21) }",
		"SELECT DISTINCT * { ?p :age ?a . FILTER(?a > 18 || ?a < 10) }",
		
		"SELECT DISTINCT ?title ?price WHERE { ?x :title ?title . OPTIONAL { ?x :price ?price . FILTER (?price < 30) } }",
		"SELECT DISTINCT ?name ?mbox WHERE { ?x :name ?name . ?x :mbox ?mbox }",
		"SELECT DISTINCT ?name ?n WHERE { ?person a :Person . ?person :age ?n. ?person :name ?name . } ORDER BY ASC(?n) ?name LIMIT 5 OFFSET 10",
		"SELECT DISTINCT * WHERE { ?car a :Porsche; :hasPrice ?price; :yearOfConstruction ?year. FILTER(?year>1960 && ?year<1970 && ?price < 10000) }",
		"SELECT DISTINCT * WHERE { ?p a :President; :hasSpouse ?s; :bornIn ?b. ?s a :Person; :bornIn ?b. ?b a :City; :partOf ?country. FILTER(?country = :USA) }",
		"SELECT DISTINCT * WHERE { ?p a :President; :hasSpouse ?s . ?s :name ?spouse; a :Person; :bornIn ?b. ?b a :City; :partOf ?country. FILTER (regex(str(?b), \"^[B|P|S]*\") && ?country = :USA) }",
		
		"SELECT DISTINCT * WHERE { ?i a <my:\u06DE>; <my:pr\u06DEperty> \"uni\u06DEcode\" }",
		
	};
	
	/**
	 * The full query text for this instance, also used as the failure message.
	 */
	private final String _query;
	
	/**
	 * Builds one single-element Object[] per ARGS entry. JUnit constructs one AcceptTest per array
	 * and passes its element to the constructor. An empty ARGS would produce no runs.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> configure()
	{	
		Collection<Object[]> args = new ArrayList<Object[]>();
		for(String arg: ARGS)
			args.add(new Object[]{PREFIX+arg});
		return args;
	}
	
	public AcceptTest(String query)
	{
		_query = query;
	}
	
	@Test
	public void test() throws Exception {
		try
		{
			// All later steps depend on this tree. A parse failure ends up in the catch below.
			Message.TreeQuery query1 = SPARQLtoTree.convert(_query);
			String treeStr1 = JsonFormat.printToString(query1);
			Message.TreeQuery.Builder builder = Message.TreeQuery.newBuilder();
			// Parses the JSON back into a fresh builder. Equality after build shows the JSON form
			// loses no field, including non-ASCII text.
			JsonFormat.merge(treeStr1, builder);
			Message.TreeQuery query2 = builder.build();
			Assert.assertEquals(query1, query2);
			// Converts the original tree, not the JSON copy, though the previous assertion makes
			// the two equal.
			String query2sparql = TreeToSPARQL.convert(query1);
			
			Message.TreeQuery query3 = SPARQLtoTree.convert(query2sparql);
			// Re-parsing the generated SPARQL must reproduce the same tree, so generation may
			// change the text's form but not its meaning in tree terms.
			Assert.assertEquals(query1, query3);
			String query3sparql = TreeToSPARQL.convert(query3);
			// A second generation must match the first character for character, so tree-to-SPARQL
			// output is stable after one pass.
			Assert.assertEquals(query2sparql, query3sparql);
		}
		catch(Exception e)
		{
			// Wraps any failure with the query text as its message, so a failing run names which
			// parameter broke.
			throw new Exception(_query, e);
		}
	}
	
	
	
}
