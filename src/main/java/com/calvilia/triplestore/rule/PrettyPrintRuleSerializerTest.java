package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.sparulmapper.Rule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.xml.sax.SAXException;

public abstract class PrettyPrintRuleSerializerTest 
{
	protected static final String WIKI_URL = "http://mywiki";
	/**
	 * Not set here; each subclass must assign it before calling serializeAndCheck, or the
	 * serializeRule call throws NullPointerException.
	 */
	protected RuleSerializer _rs;

	/*Test cases*/

	public static final String CALCULATION_RULE = "?a[prop#HasAge->?Age] :- \t?a[prop#YearOfBirth->?_YearOfBirth] AND \t?a[prop#YearOfDeath->?_YearOfDeath] AND \t?Age = ?_YearOfDeath - ?_YearOfBirth.";
	public static final String DEFINITION_RULE = "?X:cat#Adult :- \t?X[prop#HasAge->?Age] AND \t(?Age > 18).";
	public static final String PROPERTY_CHAINING_RULE = "?X[prop#HasUncle->?Y] :- \t?X[prop#HasFather->?Z] AND \t?Z[prop#HasBrother->?Y].";
	public static final String USER_DEFINED_RULE = "inst:Class[prop->?v] :- \tinst:Class2 AND    Class2::Class3 AND \tClass3[prop=>Type] AND   predicate(?variable, constant, function(?v1, arg2)) AND \n   (EXIST ?v3 p(?v3,inst) or foo::?classVar[prop{1:12}=>qqq]) AND\tlastLit[].";

	/**
	 * Same as CALCULATION_RULE plus a trailing ?a:cat#Person condition; the other three constants
	 * ending in 2 repeat their counterparts' text exactly.
	 */
	public static final String CALCULATION_RULE2 = "?a[prop#HasAge->?Age] :- \t?a[prop#YearOfBirth->?_YearOfBirth] AND \t?a[prop#YearOfDeath->?_YearOfDeath] AND \t?Age = ?_YearOfDeath - ?_YearOfBirth AND  ?a:cat#Person.";
	public static final String DEFINITION_RULE2 = "?X:cat#Adult :- \t?X[prop#HasAge->?Age] AND \t(?Age > 18).";
	public static final String PROPERTY_CHAINING_RULE2 = "?X[prop#HasUncle->?Y] :- \t?X[prop#HasFather->?Z] AND \t?Z[prop#HasBrother->?Y].";
	public static final String USER_DEFINED_RULE2 = "inst:Class[prop->?v] :- \tinst:Class2 AND    Class2::Class3 AND \tClass3[prop=>Type] AND   predicate(?variable, constant, function(?v1, arg2)) AND \n   (EXIST ?v3 p(?v3,inst) or foo::?classVar[prop{1:12}=>qqq]) AND\tlastLit[].";

	
	/**
	 * ruleType must not be null, because ruleType.name() is printed right after serializing and
	 * before any check runs.
	 */
	protected void serializeAndCheck(String flogic, String expected, Rule.RuleType ruleType) throws RuleParserException
	{
		String actual = _rs.serializeRule(JenaRuleUtil.parseRule(flogic), WIKI_URL, ruleType);
		System.out.println("<br>" + ruleType.name() + ":" + actual);
		System.out.println();
		this.checkForValidXML(actual);
		// Lengths are compared first, so a length mismatch is reported as two numbers before the
		// full strings are compared.
		Assert.assertEquals(normalize(expected).length(), normalize(actual).length());
		Assert.assertEquals(normalize(expected), normalize(actual));
	}
	
	// strips the entities &amp; and &gt; and all whitespace
	private String normalize(String in) {
		// &amp; is decoded first, so "&amp;gt;" also ends as ">". &lt; is left as is and must
		// appear the same way in the expected text.
		return in.replaceAll("&amp;", "&").replaceAll("&gt;", ">").replaceAll(" ","").replaceAll("\n","").replaceAll("\r","").replaceAll("\t","");
	}
	
	private boolean checkForValidXML(String xml) {
		// The prolog declares nbsp as an internal entity, so &nbsp; in the output parses. The
		// output must still have a single root element.
		xml = "<?xml version=\"1.0\"?><!DOCTYPE div [    <!ENTITY nbsp \" \" >]> " + xml;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the internal nbsp entity is needed; external entities are not
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = factory.newDocumentBuilder();
			db.parse( new ByteArrayInputStream(xml.getBytes()) );
			return true;
		} catch (ParserConfigurationException e) {
			// Assert.fail throws AssertionError, so any setup or parse error ends the test in one
			// of these branches instead of reaching the final return.
			System.err.println(e);
			Assert.fail(e.getMessage());
		} catch (SAXException e) {
			System.err.println(e);
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			System.err.println(e);
			Assert.fail(e.getMessage());
		}
		return false;
	}
}
