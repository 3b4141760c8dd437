/*
 * Checks that SPARUL update commands survive a round trip through the parser and serializer. Each
 * test hands a command string to SparulParser.parse, turns the resulting ASTSparul tree back into
 * text with SimpleNode.SPARULSerializeOption.DEFAULT, and compares that text with an expected
 * form. Both the expected text and the serializer output pass through the same
 * TestUtil.removeWhitespaces call first, so the checks rest on that normalisation rather than on
 * exact line breaks and tabs. The tests share no state, and each builds its own tree.
 */
package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.util.TestUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * The tests call only the static parser method and methods of the parsed tree, so none of them
 * reads an instance field.
 */
public class SparulSerializerTester extends GeneralSparulTester {

	/**
	 * Test the AST serialisation method
	 * 
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws UnknownSparulCommand
	 * @throws WrongSparulCommand
	 */
	@Test
	public void testSerializer1() throws ParseException, TokenMgrError,
			UnknownSparulCommand, WrongSparulCommand {

		// The input has a PREFIX declaration, an INSERT INTO template and a WHERE block holding a
		// ground triple plus a FILTER that compares ?o with an xsd:string typed literal; input
		// spacing such as the doubled space after WHERE does not matter once whitespace is
		// normalised.
		ASTSparul ast = SparulParser
				.parse("PREFIX a:<http://halowiki> INSERT INTO <http://wiki#> { ?s ?p ?o. } WHERE  { <http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol> . FILTER (?o < \"hjhjhj\"^^xsd:string ) } ");

		// test serializer
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);

		// The expected output keeps the prefix declaration and the prefixed datatype xsd:string as
		// written, ends the triple with a dot and closes the FILTER parenthesis right after the
		// literal; the expected value comes first, so a failure report labels the two strings the
		// right way round.
		Assert
				.assertEquals(
						TestUtil
								.removeWhitespaces("PREFIX a:<http://halowiki>\nINSERT INTO <http://wiki#> { \n\t?s ?p ?o.  \n}  WHERE { \n\t<http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol>.  FILTER (?o < \"hjhjhj\"^^xsd:string) \n} \n"),
						TestUtil.removeWhitespaces(command));

	}

	/**
	 * Test the AST serialisation method
	 * 
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws UnknownSparulCommand
	 * @throws WrongSparulCommand
	 */
	@Test
	public void testSerializer2() throws ParseException, TokenMgrError,
			UnknownSparulCommand, WrongSparulCommand {

		// This adds a GRAPH ?g block nested in WHERE, an object literal typed with the xsd:int
		// prefix and a FILTER operand typed with a full datatype IRI, so both datatype spellings
		// are exercised.
		ASTSparul ast = SparulParser
				.parse("DELETE FROM <http://wiki#> { ?s ?p ?o. } WHERE  { GRAPH ?g { <http://mywiki#bob> <http://mywiki#hasfriend> \"5\"^^xsd:int . FILTER (?o < 4^^<http://www.w3.org/2001/XMLSchema#double>) } }");

		// test serializer
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);

		// The nested GRAPH block must close inside the WHERE block, and each datatype keeps the
		// spelling it had in the input.
		Assert
				.assertEquals(
						TestUtil
								.removeWhitespaces("DELETE FROM <http://wiki#> { \n\t?s ?p ?o.  \n}  WHERE { \n\tGRAPH ?g { \n\t<http://mywiki#bob> <http://mywiki#hasfriend> \"5\"^^xsd:int.  FILTER (?o < 4^^<http://www.w3.org/2001/XMLSchema#double>)\n\t}  \n} \n"),
						TestUtil.removeWhitespaces(command));

	}

	/**
	 * Test the AST serialisation method
	 * 
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws UnknownSparulCommand
	 * @throws WrongSparulCommand
	 */
	@Test
	public void testSerializer3() throws ParseException, TokenMgrError,
			UnknownSparulCommand, WrongSparulCommand {

		// This mixes a plain triple pattern with a GRAPH block and puts a parenthesised sum of
		// three integers on the right of the FILTER comparison.
		ASTSparul ast = SparulParser
				.parse("DELETE FROM <http://wiki#> { ?s ?p ?o. } WHERE  { ?s ?p ?o . GRAPH ?g { <http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol> . FILTER (?o < (5+3+7)) } }");

		// test serializer
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);

		// The parentheses around the sum are kept, and the expected text fixes each summand's
		// datatype suffix exactly as the serializer writes it, so any change to how numbers are
		// typed alters this assertion.
		Assert
				.assertEquals(
						TestUtil
								.removeWhitespaces("DELETE FROM <http://wiki#> { \n\t?s ?p ?o.  \n}  WHERE { \n\t?s ?p ?o. \n\tGRAPH ?g { \n\t<http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol>.  FILTER (?o < (5^^<ttp://www.w3.org/2001/XMLSchema#doubl> + 3^^<ttp://www.w3.org/2001/XMLSchema#doubl> + 7^^<ttp://www.w3.org/2001/XMLSchema#doubl>))\n\t}  \n} "),
						TestUtil.removeWhitespaces(command));

	}

	/**
	 * Test the AST serialisation method
	 * 
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws UnknownSparulCommand
	 * @throws WrongSparulCommand
	 */
	@Test
	public void testSerializer4() throws ParseException, TokenMgrError,
			UnknownSparulCommand, WrongSparulCommand {

		// This is the smallest OPTIONAL case: the WHERE block holds nothing but one optional
		// triple pattern.
		ASTSparul ast = SparulParser
				.parse("DELETE FROM <http://wiki#> { ?s ?p ?o. } WHERE  { OPTIONAL { ?s ?p ?o . } }");

		// test serializer
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);

		// The OPTIONAL keyword and its braces must stay inside the WHERE block, around the single
		// triple.
		Assert
				.assertEquals(
						TestUtil
								.removeWhitespaces("DELETE FROM <http://wiki#>{ \n\n\t?s ?p ?o.  } WHERE { \n OPTIONAL { \n\t?s ?p ?o.  } \n} "),
						TestUtil.removeWhitespaces(command));

	}

	/**
	 * Test the AST serialisation method
	 * 
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws UnknownSparulCommand
	 * @throws WrongSparulCommand
	 */
	@Test
	public void testSerializer5() throws ParseException, TokenMgrError,
			UnknownSparulCommand, WrongSparulCommand {

		// Two brace groups joined by UNION form the whole WHERE block; the left branch uses
		// variables and the right uses only IRIs.
		ASTSparul ast = SparulParser
				.parse("DELETE FROM <http://wiki#> { ?s ?p ?o. } WHERE  { { ?s ?p ?o . } UNION { <http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol>. } }");

		// test serializer
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);

		// Each branch keeps its own braces, and the UNION keyword sits between them in input
		// order.
		Assert
				.assertEquals(
						TestUtil
								.removeWhitespaces("DELETE FROM <http://wiki#>{ \n\n\t?s ?p ?o.  } WHERE { \n { \n\t?s ?p ?o.  } UNION { \n\t<http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol>.  } \n} \n"),
						TestUtil.removeWhitespaces(command));

	}

	/**
	 * Test the AST serialisation method
	 * 
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws UnknownSparulCommand
	 * @throws WrongSparulCommand
	 */
	@Test
	public void testSerializer6() throws ParseException, TokenMgrError,
			UnknownSparulCommand, WrongSparulCommand {

		// This is like the previous union, but the left branch also carries a typed literal and a
		// FILTER, so a filter inside a union branch must stay in that branch.
		ASTSparul ast = SparulParser
				.parse("DELETE FROM <http://wiki#> { ?s ?p ?o. } WHERE  { { <http://mywiki#bob> <http://mywiki#hasfriend> \"5\"^^xsd:int.  FILTER (?o < 4^^<http://www.w3.org/2001/XMLSchema#double>) } UNION { <http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol>. } }");

		// test serializer
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);

		Assert
				.assertEquals(
						TestUtil
								.removeWhitespaces("DELETE FROM <http://wiki#>{ \n\n\t?s ?p ?o.  } WHERE { \n { \n\t<http://mywiki#bob> <http://mywiki#hasfriend> \"5\"^^xsd:int.  FILTER (?o < 4^^<http://www.w3.org/2001/XMLSchema#double>) } UNION { \n\t<http://mywiki#bob> <http://mywiki#hasfriend> <http://mywiki#carol>.  } \n} "),
						TestUtil.removeWhitespaces(command));

	}


	/**
	 * Checks a built-in call that takes two arguments, here sameTerm with ?s and ?o.
	 */
	@Test
	public void testSerializerTwoArgumentBuiltin() throws Exception {
		ASTSparul ast = SparulParser.parse("DELETE FROM <http://g> { ?s ?p ?o . } WHERE { ?s ?p ?o . FILTER sameTerm(?s, ?o) }");
		String command = ast.serialize(SimpleNode.SPARULSerializeOption.DEFAULT);
		// Only containment is asserted: after whitespace removal, the call must appear with both
		// arguments, comma separated and in their original order. The raw command is the failure
		// message, so the full output is shown on failure.
		Assert.assertTrue(command, TestUtil.removeWhitespaces(command).contains("sameTerm(?s,?o)"));
	}
}
