/*
 * Every form gets two PREFIX declarations in front, so the root must have three children with the
 * command node third. Its name from toString and its child count must then match the table row.
 */
package com.calvilia.triplestore.sparulparser;

import org.junit.Assert;
import org.junit.Test;

/**
 * Parses one command of each form and checks the command node and its number of children.
 */
public class SparulParserTester {

	/**
	 * Each row holds the command text, the expected node name and the expected child count as a
	 * string. The TriG forms expect 0 children, and DELETE DATA with "" shows that an empty TriG
	 * string still parses.
	 */
	private static final String[][] FORMS = {
		{ "CLEAR GRAPH <g>", "Clear", "1" },
		{ "LOAD <smw://host:80/db> INTO <g>", "Load", "1" },
		{ "IMPORT ASYNC <http://ds>", "ImportDatasource", "1" },
		{ "UPDATE <http://ds>", "UpdateDatasource", "1" },
		{ "CREATE SILENT GRAPH <g>", "Create", "1" },
		{ "DROP GRAPH ex:g", "Drop", "1" },
		{ "MODIFY <g> DELETE { ?s ex:p ?o } INSERT { ?s ex:q \"v\"@en . } WHERE { ?s ex:p ?o . FILTER regex(str(?o), \"x\", \"i\") }", "Modify", "4" },
		{ "INSERT DATA INTO <g> { ex:s ex:p \"1\"^^xsd:int ; ex:q _:1 . }", "InsertData", "2" },
		{ "INSERT DATA \"@prefix ex: <http://ex/> .\\n:G { :a ex:n \\\"A\\\" . }\"", "InsertDataTriG", "0" },
		{ "INSERT INTO <g> { GRAPH <h> { ?s ex:p 5 } } WHERE { ?s ex:p ?o OPTIONAL { ?o a ?c } { ?s ?p ?o } UNION { ?o ?p ?s } }", "Insert", "3" },
		{ "INSERT MAPPING INTO <g> ex:a : <http://b>", "InsertMapping", "3" },
		{ "DELETE MAPPING ex:a", "DeleteMapping", "1" },
		{ "MODIFY MAPPING ex:a : ex:b", "ModifyMapping", "2" },
		{ "IMPORT ONTOLOGY <file:/o.owl> INTO <g>", "ImportOntology", "2" },
		{ "DELETE DATA FROM <g> { ex:s ?p ?o }", "DeleteData", "2" },
		{ "DELETE DATA \"\"", "DeleteDataTriG", "0" },
		{ "DELETE { GRAPH ?g { ex:s ?p ?o } } WHERE { GRAPH ?g { ex:s ?p ?o FILTER (?o > -2 * (3 + 4) && !bound(?p)) } }", "Delete", "2" },
		{ "INSERT NATIVE RULE <http://r#1$$a> INTO <g> : \"(?X ?P ?Y) <- (?Y ?P ?X)\"", "InsertRule", "1" },
		{ "DELETE RULE <http://r#1$$a> FROM <g>", "DeleteRule", "1" },
	};

	@Test
	public void testCommandForms() throws ParseException {
		for (String[] form : FORMS) {
			// The second declaration uses lower-case "prefix" after a newline, so the parser must
			// accept both spellings.
			ASTSparul ast = SparulParser.parse("PREFIX ex:<http://ex/>\nprefix xsd:<http://www.w3.org/2001/XMLSchema#> " + form[0]);
			Assert.assertEquals(3, ast.jjtGetNumChildren());
			SimpleNode command = (SimpleNode) ast.jjtGetChild(2);
			// The command text serves as the assertion message, naming the form that failed.
			Assert.assertEquals(form[0], form[1], command.toString());
			Assert.assertEquals(form[0], Integer.parseInt(form[2]), command.jjtGetNumChildren());
		}
	}
}
