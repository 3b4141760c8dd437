/*
 * Checks the SPARQL-to-tree conversion by turning query text into a Message.TreeQuery with
 * SPARQLtoTree.convert. One test compares the tree's text form with a fixed string. The other two
 * convert the tree back with TreeToSPARQL.convert and compare the regenerated SPARQL.
 * testComplexQuery fixes how patterns, filters, ordering, paging and prefixes are laid out in the
 * tree. The two OPTIONAL tests show where a filter written inside OPTIONAL ends up, depending on
 * whether its variable is also bound outside the optional block.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

import org.junit.Assert;
import org.junit.Test;

public class AcceptComplexTest
{
	

	/**
	 * Uses one query that combines most supported features, so any change to field order, naming
	 * or splitting in the converter shows up as a string mismatch.
	 */
	@Test
	public void testComplexQuery() throws Exception
	{
		// Mixes several forms: "a" with a comma list, ";" predicate lists, a percent-escaped IRI
		// with a literal object, an OPTIONAL with its own filter, a UNION of "a" patterns, a
		// constant subject, three FILTERs (one holding && and ||), two DESC orders, and OFFSET
		// before LIMIT.
		String sparql1 = "PREFIX : <my:example#>\n"
				+ "PREFIX ns2: <http://example.com/>\n"
				+ "SELECT ?p1 ?p2 ?name ?phone ?age { \n"
				+ "?p1 a :Person1 , :Person2 ;\n"
				+ "	:knows ?p2 ;\n"
				+ "	<my:urn:kn%20%21ws> \"Stephanie\" ;\n"
				+ "	:name ?name .\n"
				+ "	OPTIONAL { ?p1 :phone ?phone . FILTER(?phone = \"+49...\"^^ns2:tel) }\n"
				+ "	{ ?p2 a :Man1 } UNION { ?p2 a :Woman2 }\n"
				+ "	?p2 a :Human ;\n"
				+ "	:bornIn ?country ;\n"
				+ "	:knows ?p4 ;\n"
				+ "	:age ?age .\n"
				+ "	:Adam :knows ?p4 .\n"
				+ "	FILTER (?country = :USA) \n"
				+ "	FILTER (?age >= 30 && ?age < 40 && (?p4 != :Joe || ?p4 != :Jane )) \n"
				+ "	FILTER (regex(str(?name), \"^A\")) \n"
				+ "} ORDER BY DESC(?p2) DESC(?p1) \n"
				+ "OFFSET 10 LIMIT 50";
		// The conversion throws on failure, which the test lets propagate.
		Message.TreeQuery query1 = SPARQLtoTree.convert(sparql1);
		String treeStr = query1.toString();
		// Going by this expected text, "a" patterns become category_restriction entries rather
		// than triples. A UNION of two "a" patterns on ?p2 becomes one restriction holding both
		// IRIs. The literal object "Stephanie" becomes variable kn_ws plus an EQ filter. The
		// OPTIONAL triple is kept with optional: true. Top-level && is split into separate filters
		// (GE 30, LT 40), while the || stays as one filter with two NE expressions.
		// regex(str(?name)) keeps only the variable. Prefixed names are expanded to full IRIs, and
		// the prefix table is listed last, with ":" stored as an empty prefix.
		String expected = "projection_var: \"p1\"\n" + 
				"projection_var: \"p2\"\n" + 
				"projection_var: \"name\"\n" + 
				"projection_var: \"phone\"\n" + 
				"projection_var: \"age\"\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p1\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#knows\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"p2\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p1\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:urn:kn%20%21ws\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"kn_ws\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p1\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#name\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"name\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p1\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#phone\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"phone\"\n" + 
				"  }\n" + 
				"  optional: true\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p2\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#bornIn\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"country\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p2\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#knows\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"p4\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p2\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#age\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"age\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"triple {\n" + 
				"  subject {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#Adam\"\n" + 
				"  }\n" + 
				"  predicate {\n" + 
				"    type: IRI\n" + 
				"    value: \"my:example#knows\"\n" + 
				"  }\n" + 
				"  object {\n" + 
				"    type: VAR\n" + 
				"    value: \"p4\"\n" + 
				"  }\n" + 
				"  optional: false\n" + 
				"}\n" + 
				"category_restriction {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p1\"\n" + 
				"  }\n" + 
				"  category_iri: \"my:example#Person1\"\n" + 
				"}\n" + 
				"category_restriction {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p1\"\n" + 
				"  }\n" + 
				"  category_iri: \"my:example#Person2\"\n" + 
				"}\n" + 
				"category_restriction {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p2\"\n" + 
				"  }\n" + 
				"  category_iri: \"my:example#Man1\"\n" + 
				"  category_iri: \"my:example#Woman2\"\n" + 
				"}\n" + 
				"category_restriction {\n" + 
				"  subject {\n" + 
				"    type: VAR\n" + 
				"    value: \"p2\"\n" + 
				"  }\n" + 
				"  category_iri: \"my:example#Human\"\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"EQ\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"kn_ws\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: LITERAL\n" + 
				"      value: \"Stephanie\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"EQ\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"phone\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: LITERAL\n" + 
				"      value: \"+49...\"\n" + 
				"      datatype_iri: \"http://example.com/tel\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"EQ\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"country\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: IRI\n" + 
				"      value: \"my:example#USA\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"GE\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"age\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: LITERAL\n" + 
				"      value: \"30\"\n" + 
				"      datatype_iri: \"http://www.w3.org/2001/XMLSchema#integer\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"LT\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"age\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: LITERAL\n" + 
				"      value: \"40\"\n" + 
				"      datatype_iri: \"http://www.w3.org/2001/XMLSchema#integer\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"NE\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"p4\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: IRI\n" + 
				"      value: \"my:example#Joe\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"  expression {\n" + 
				"    operator: \"NE\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"p4\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: IRI\n" + 
				"      value: \"my:example#Jane\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"filter {\n" + 
				"  expression {\n" + 
				"    operator: \"regex\"\n" + 
				"    argument {\n" + 
				"      type: VAR\n" + 
				"      value: \"name\"\n" + 
				"    }\n" + 
				"    argument {\n" + 
				"      type: LITERAL\n" + 
				"      value: \"^A\"\n" + 
				"    }\n" + 
				"  }\n" + 
				"}\n" + 
				"order {\n" + 
				"  ascending: false\n" + 
				"  by_var: \"p2\"\n" + 
				"}\n" + 
				"order {\n" + 
				"  ascending: false\n" + 
				"  by_var: \"p1\"\n" + 
				"}\n" + 
				"offset: 10\n" + 
				"limit: 50\n" + 
				"namespace {\n" + 
				"  prefix: \"\"\n" + 
				"  namespace_iri: \"my:example#\"\n" + 
				"}\n" + 
				"namespace {\n" + 
				"  prefix: \"ns2\"\n" + 
				"  namespace_iri: \"http://example.com/\"\n" + 
				"}\n";
		// Exact comparison, so reordering tree fields or changing how any node is printed requires
		// updating the expected string.
		Assert.assertEquals(expected, treeStr);
	}
	
	/**
	 * ?x is bound only inside OPTIONAL, so the regenerated query keeps FILTER(?x < 5) inside the
	 * optional block.
	 */
	@Test
	public void testOptionalFixed() throws Exception
	{
		// SELECT * here is regenerated as an explicit variable list.
		String sparql1 = "PREFIX : <http://example.com/> SELECT * { ?a :p ?y . OPTIONAL { ?a :q ?x . FILTER(?x < 5) } }";
		Message.TreeQuery query1 = SPARQLtoTree.convert(sparql1);
		String sparql2 = TreeToSPARQL.convert(query1);
		// Projection follows first appearance, a, y, then x. Prefixed names are restored from the
		// namespace table. The output ends with "} " (brace followed by a space), which the
		// comparison requires.
		String expect = "PREFIX : <http://example.com/>\n" + "SELECT ?a ?y ?x WHERE {\n" + "  ?a :p ?y .\n" + "  OPTIONAL { ?a :q ?x . FILTER(?x < 5) }\n" + "} ";
		Assert.assertEquals(expect, sparql2);
	}
	
	/**
	 * The optional block's variable ?x is also bound by the mandatory triple ?b :r ?x. On
	 * regeneration the filter therefore leaves OPTIONAL and is emitted after all patterns at group
	 * level.
	 */
	@Test
	public void testOptionalMoving() throws Exception
	{
		// Same as the previous query except for the trailing mandatory pattern that reuses ?x.
		String sparql1 = "PREFIX : <http://example.com/> SELECT * { ?a :p ?y . OPTIONAL { ?a :q ?x . FILTER(?x < 5) } ?b :r ?x }";
		Message.TreeQuery query1 = SPARQLtoTree.convert(sparql1);
		String sparql2 = TreeToSPARQL.convert(query1);
		// The OPTIONAL block now holds only its triple, ?b joins the projection after x, and the
		// filter is printed last inside WHERE.
		String expect = "PREFIX : <http://example.com/>\n" + "SELECT ?a ?y ?x ?b WHERE {\n" + "  ?a :p ?y .\n" + "  OPTIONAL { ?a :q ?x . }\n" + "  ?b :r ?x .\n" + "  FILTER(?x < 5)\n" + "} ";
		Assert.assertEquals(expect, sparql2);
	}
	



}
