/*
 * Checks the translation from wiki ask queries to SPARQL text by pinning its exact output for many
 * query shapes. Each test parses a query string with AskParser, turns a list of printout and
 * parameter strings into AskParams, has SMWUtil fill a property-type map from a TestDriver for the
 * property names the parse tree mentions, and then renders the tree with toSPARQL. The type map
 * must be filled before rendering, because the recorded types decide between page IRIs, typed
 * literals, numeric ranges and regex filters. The rendered text is compared with a hand-written
 * string after both pass through TestUtil.removeWhitespaces, and some tests also run it through
 * Jena's query parser. The class has no fields, and the only shared object any test writes is the
 * ConceptCache singleton used by testConceptAsk.
 */
package com.calvilia.triplestore.askparser;

import com.calvilia.triplestore.ask2sparql.AskConcept;
import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.ask2sparql.AskPrintout;
import com.calvilia.triplestore.drivers.ConceptCache;
import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.TestUtil;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Every test builds its own parse tree, AskParams and type map from scratch, so no test reads
 * objects made by another. The ConceptCache singleton reached in testConceptAsk is the one
 * exception.
 */
public class AskTester {

    /**
     * The "||" in the hasEngine value splits the query into two UNION branches, and each branch
     * repeats every other condition. hasColor is both a "+" condition and a printout, so it stays
     * a required triple. hasPower is only printed, so it goes into OPTIONAL. SELECT and ORDER BY
     * list ?_X_ first, then the printouts in the order they were added.
     */
    @Test
    public void testASK1() throws TripleStoreException {
        // Only ParseException is caught, and it is turned into a test failure. Tests near the end
        // of the class declare "throws Exception" and drop the try, so a parse error there errors
        // the test instead.
        try {
            // The second argument is the language code. Most tests pass "en" with the English
            // "Category" keyword, and only the ignored testASK2 pairs "de" with "Kategorie".
            // Spaces around ":" and "::" are accepted, and the expected IRIs show the names
            // trimmed.
            ASTAsk ast = AskParser
					.parse("[[Category : Car]][[hasEngine :: 3 Zylinder||4 Zylinder]][[hasOwner::Sam K.]][[hasColor::+]]",
					"en");
            // A printout has the form "?property=label". The SPARQL variable comes from the
            // property part and ignores the label.
            List<String> printOuts = new ArrayList<String>();
			// This printout is added first, so ?HasPower comes right after ?_X_ in both SELECT and
			// ORDER BY. testASK16 reverses the list and the two columns swap, which shows the list
			// order decides this.
			printOuts.add("?hasPower=Has Power");
			printOuts.add("?hasColor=Has Color");
			// parseParams splits the raw strings into printouts and parameters. The resulting
			// object is read by toSPARQL here and, in the testASK25 group, queried again
			// afterwards through getPrintOutMap.
			AskParams askParams = AskParams.parseParams(printOuts);
            // A new empty map is made for each test. It is the caller's object, and
            // getPropertyTypes writes into it instead of returning a map.
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            // This fills propTypes in place. The recorded type decides whether a value becomes an
            // IRI object in the triple, a typed literal in a FILTER, or a numeric range, so the
            // expected text depends on what TestDriver reports for each name.
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Branch count: hasEngine has two alternatives and every other condition has one, so 2
			// × 1 × 1 × 1 = 2 UNION branches, the first with 3_Zylinder and the second with
			// 4_Zylinder. Page values get underscores for spaces, and the trailing "." of the
			// owner name stays in the IRI. Because spacing is removed before the compare, pieces
			// such as "?HasColor" + "WHERE" need no space between them.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower ?HasColor"
					+ "WHERE {"
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/3_Zylinder>  . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ "?_X_ <http://wiki/property/HasColor> ?HasColor . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . }UNION "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/4_Zylinder>  . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ "?_X_ <http://wiki/property/HasColor> ?HasColor . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower)"
					+ "ASC(?HasColor)";
			// Both sides go through TestUtil.removeWhitespaces. Across tests the expected text
			// mixes "ORDERBY" with "ORDER BY" and "\r\n" with "\n", so layout does not count.
			// Every other character, and the order of every triple, OPTIONAL block, FILTER and
			// sort key, must match.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			// A ParseException from the parser becomes a test failure carrying its message. A
			// TripleStoreException from the type lookup is declared and propagates, which makes
			// the test error out instead.
			Assert.fail(e.getMessage());
		}
	}

    /**
     * JUnit skips this test, so its expected text is never checked. It is the only case that pins
     * the German category keyword "Kategorie" with language "de".
     */
    @Ignore
	@Test
	public void testASK2() throws TripleStoreException {
		// The test is skipped, but it still declares TripleStoreException like the others, so it
		// compiles against the same lookup signature.
		try {
            // The owner value has two alternatives, a subquery and a plain page, which is what
            // splits the expected text into two UNION branches. The engine and power conditions
            // each have one value and are repeated in both.
            ASTAsk ast = AskParser.parse("[[Kategorie : Car]][[hasEngine::4 Zylinder]][[hasPower::>500]]"
					+ "[[hasOwner::<q>[[Kategorie:JaguarLovers]]</q>||Sam K.]]", "de");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            // The property names handed to the lookup come from the parse tree, so they include
            // hasOwner from inside the subquery context as well as the top-level names.
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            // This three-argument toSPARQL takes no AskParams, so the SELECT holds only ?_X_.
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// In the first branch the subquery binds ?HasOwner and its category condition types
			// that variable. In the second branch the plain owner page sits directly in the triple
			// as an IRI, and no ?HasOwner appears.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE {"
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/4_Zylinder> . "
					+ "?_X_ <http://wiki/property/HasPower> <http://wiki/a/500> . "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ "?HasOwner rdf:type <http://wiki/category/JaguarLovers> . "
					+ " } "
					+ "UNION "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/4_Zylinder> . "
					+ "?_X_ <http://wiki/property/HasPower> <http://wiki/a/500> . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ " } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A <q>...</q> subquery on a property value introduces a variable named after that property
	 * (?HasEngine). The subquery's conditions then apply to that variable instead of ?_X_. For the
	 * owner, "||" between a subquery and a plain page gives two branches: one joins through
	 * ?HasOwner, the other uses the page IRI directly.
	 */
	@Test
	public void testASK3() throws TripleStoreException {
		try {
            // The engine subquery has one alternative and the owner condition has two, so 1 × 2 =
            // 2 branches. The engine join, its category triple and its cylinder condition are
            // repeated unchanged in both branches.
            ASTAsk ast = AskParser
					.parse("[[Category : Car]][[hasEngine::<q>[[Category:Engine]][[hasCylinders::>8]]</q>]]"
							+ "[[hasPower::>>500]][[hasOwner::<q>[[Category:JaguarLovers]]</q>||Sam K.]]",
							"en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            // The type lookup covers hasCylinders, which occurs only inside the engine subquery,
            // as well as the top-level properties, because getPropertyNames walks the whole tree.
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            // No AskParams is passed, so SELECT and ORDER BY carry only ?_X_, and no OPTIONAL
            // block appears in either branch.
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// Inside the engine subquery ?HasEngine, not ?_X_, is the subject of both the rdf:type
			// triple and the HasCylinders triple. The first branch's owner subquery types
			// ?HasOwner in the same way, while the power condition still applies to ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> ?HasEngine . "
					+ "?HasEngine rdf:type <http://wiki/category/Engine> . "
					+ "?HasEngine <http://wiki/property/HasCylinders> <http://wiki/a/8> . "
					+ "?_X_ <http://wiki/property/HasPower> <http://wiki/a/500> . "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ "?HasOwner rdf:type <http://wiki/category/JaguarLovers> . "
					+ " } "
					+ "UNION "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> ?HasEngine . "
					+ "?HasEngine rdf:type <http://wiki/category/Engine> . "
					+ "?HasEngine <http://wiki/property/HasCylinders> <http://wiki/a/8> . "
					+ "?_X_ <http://wiki/property/HasPower> <http://wiki/a/500> . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ " } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			// Any change in the order of triples within a branch, such as emitting the power
			// triple before the engine join, breaks this comparison even though the spacing is
			// ignored.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Property names containing spaces become "Has_engine" etc. Only the first letter is
	 * upper-cased, and the rest keeps its case, so "hasCylinders" inside the subquery stays
	 * "HasCylinders". Category names with spaces ("Super Engine", "Jaguar Lovers") get underscores
	 * in the IRI.
	 */
	@Test
	public void testASK4() throws TripleStoreException {
		try {
            // Property names with inner spaces appear on the left of "::", and the value "> 8" has
            // a space after the comparator. The expected text shows both are accepted.
            ASTAsk ast = AskParser
					.parse("[[Category : Car]][[has engine :: <q>[[Category:Super Engine]][[hasCylinders::> 8]]</q>]]"
							+ "[[has power::>>500]][[has owner::<q>[[Category:Jaguar Lovers]]</q>||Sam K.]]",
							"en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            // The names sent to the lookup are the spaced forms as written in the query. The IRIs
            // in the expected text show the underscored forms.
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// Name mapping: "has engine" gives the property IRI .../Has_engine and the variable
			// ?Has_engine, and "Super Engine" gives .../category/Super_Engine. The variable name
			// and the IRI local name are spelled identically.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/Has_engine> ?Has_engine . "
					+ "?Has_engine rdf:type <http://wiki/category/Super_Engine> . "
					+ "?Has_engine <http://wiki/property/HasCylinders> <http://wiki/a/8> . "
					+ "?_X_ <http://wiki/property/Has_power> <http://wiki/a/500> . "
					+ "?_X_ <http://wiki/property/Has_owner> ?Has_owner . "
					+ "?Has_owner rdf:type <http://wiki/category/Jaguar_Lovers> . "
					+ " } "
					+ "UNION "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/Has_engine> ?Has_engine . "
					+ "?Has_engine rdf:type <http://wiki/category/Super_Engine> . "
					+ "?Has_engine <http://wiki/property/HasCylinders> <http://wiki/a/8> . "
					+ "?_X_ <http://wiki/property/Has_power> <http://wiki/a/500> . "
					+ "?_X_ <http://wiki/property/Has_owner> <http://wiki/a/Sam_K.> . "
					+ " } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			// Both branches must carry the identical engine block. Only the final owner triple
			// differs between them: a typed join in the first, a page IRI in the second.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Four printouts are given, two of which are also "+" conditions. Only HasEngine and HasPower
	 * get OPTIONAL blocks. SELECT and ORDER BY still follow the printout order, not the order in
	 * which triples appear in WHERE.
	 */
	@Test
	public void testASK5() throws TripleStoreException {
		try {
            // Each "+" condition only requires the property to exist. It therefore becomes a
            // triple ending in a variable named after the property, with no value constraint and
            // no FILTER.
            ASTAsk ast = AskParser.parse("[[Category:Car]][[hasOwner::+]][[hasColor::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?hasEngine=has Engine");
			printOuts.add("?hasPower=has Power");
			printOuts.add("?hasOwner=has Owner");
			printOuts.add("?hasColor=has Color");
			// Four printouts without "#" parts. Each label after "=" is ignored in the SPARQL, and
			// the name before it decides the variable.
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Choosing OPTIONAL: of the four printouts, HasOwner and HasColor already have
			// required triples from the query. That leaves HasEngine and HasPower, which get
			// OPTIONAL blocks in printout order after all required triples.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasEngine ?HasPower ?HasOwner ?HasColor"
					+ "WHERE { { "
					+ "  ?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ "?_X_ <http://wiki/property/HasColor> ?HasColor . "
					+ " OPTIONAL { ?_X_ <http://wiki/property/HasEngine> ?HasEngine . "
					+ " } . "
					+ " OPTIONAL { ?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " }"
					+ "}ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasEngine)"
					+ "ASC(?HasPower)"
					+ "ASC(?HasOwner)"
					+ "ASC(?HasColor)";
			// The compare checks that SELECT lists all four printouts even though two of them come
			// from required triples rather than OPTIONAL blocks.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A lower-case "category:" keyword is accepted the same as "Category:".
	 */
	@Test
	public void testASK6() throws TripleStoreException {
		try {
            // Lower-case "category" is used both at the top level and inside the subquery, and
            // both give rdf:type triples.
            ASTAsk ast = AskParser.parse("[[category:Car]][[hasOwner::<q>[[category:Jaguar Lovers]]</q>]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// The subquery's two-word category gets an underscore for its space, the same as with
			// the capitalised keyword in testASK4. The subquery introduces ?HasOwner as the join
			// variable.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { { "
					+ " ?_X_ rdf:type <http://wiki/category/Car> . "
					+ " ?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ "?HasOwner rdf:type <http://wiki/category/Jaguar_Lovers> . "
					+ " }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * TestDriver types HasName as a string. The value therefore becomes a FILTER against an
	 * xsd:string literal, and the triple ends in a fresh ?HasName variable instead of a page IRI.
	 */
	@Test
	public void testASK7() throws TripleStoreException {
		try {
            // hasName is the only property looked up, so the map ends up with one entry.
            ASTAsk ast = AskParser.parse("[[category:Car]][[hasName::Kai]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// The value is quoted and typed as xsd:string. The FILTER sits after the last triple,
			// inside the branch braces, and only one branch exists because the value has one
			// alternative.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { { "
					+ " ?_X_ rdf:type <http://wiki/category/Car> . "
					+ " ?_X_ <http://wiki/property/HasName> ?HasName . "
					+ " FILTER (?HasName = \"Kai\"^^xsd:string) }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The query names a single page and has no property condition. The subject is then fixed to
	 * that page's IRI, ?_X_ disappears from SELECT and ORDER BY, and every printout is an OPTIONAL
	 * triple on that IRI.
	 */
	@Test
	public void testASK8() throws TripleStoreException {
		try {
            // A bare page in double brackets names the subject rather than adding a condition.
            ASTAsk ast = AskParser.parse("[[Kai]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?hasAge=has Age");
			// A printout name with spaces keeps them up to the variable, where "lives in city"
			// becomes Lives_in_city.
			printOuts.add("?lives in city=lives in city");
			// Two printouts, the second with spaces in both the name and the label.
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// With no ?_X_ column, SELECT starts with the first printout, and ORDER BY has one key
			// per printout, two here. "?Lives_in_cityWHERE" has no space because the compare
			// ignores spacing anyway.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?HasAge ?Lives_in_cityWHERE"
					+ "{ { OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/HasAge> ?HasAge . "
					+ " } . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Lives_in_city> ?Lives_in_city . "
					+ " } . "
					+ " }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?HasAge)"
					+ "ASC(?Lives_in_city)";
			// The two OPTIONAL blocks must appear in printout order: HasAge first, then
			// Lives_in_city.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * hasAge is numeric, so each alternative of "50||66" becomes its own branch with a FILTER on
	 * an xsd:double literal. Within each branch the OPTIONAL printout comes before the FILTER, and
	 * that order is part of the compared text.
	 */
	@Test
	public void testASK9() throws TripleStoreException {
		try {
            // The subject is a fixed page, and hasAge is the only condition, with two numeric
            // alternatives.
            ASTAsk ast = AskParser.parse("[[Kai]][[hasAge::50||66]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?lives in city=lives in city");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// 50 and 66 give one branch each, so 2 branches. In each one a required triple binds
			// ?HasAge, and equality is a FILTER against "50" or "66" typed xsd:double, not a page
			// IRI. SELECT holds only the printout because the subject is fixed.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?Lives_in_city"
					+ "WHERE { "
					+ "{  <http://wiki/a/Kai> <http://wiki/property/HasAge> ?HasAge . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Lives_in_city> ?Lives_in_city . "
					+ " } . "
					+ " FILTER (?HasAge = \"50\"^^xsd:double) }"
					+ "UNION "
					+ "{  <http://wiki/a/Kai> <http://wiki/property/HasAge> ?HasAge . "
					+ "OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Lives_in_city> ?Lives_in_city . "
					+ "} . "
					+ " FILTER (?HasAge = \"66\"^^xsd:double) } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?Lives_in_city)";
			// The FILTER has to stay last in each branch for this compare to pass. Moving it
			// before the OPTIONAL block changes the text.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A top-level OR between bracketed conditions gives one UNION branch per side, in source
	 * order.
	 */
	@Test
	public void testASK10() throws TripleStoreException {
		try {
            // OR is written with spaces around it between the two bracketed conditions.
            ASTAsk ast = AskParser.parse("[[category:Car]] OR [[category:Bycycle]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// Each branch holds a single rdf:type triple. No property variable exists, so SELECT
			// and ORDER BY carry only ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE "
					+ "{{ "
					+ " ?_X_ rdf:type <http://wiki/category/Car> . "
					+ " }"
					+ "UNION "
					+ "{ "
					+ " ?_X_ rdf:type <http://wiki/category/Bycycle> . "
					+ " }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * OR binds looser than the conditions around it. The category and age conditions stay together
	 * on the left, and the right branch holds only the "lives in" triple, with no category triple.
	 */
	@Test
	public void testASK11() throws TripleStoreException {
		try {
            // The left side has two conditions, and the right side has one condition on a property
            // whose name contains a space.
            ASTAsk ast = AskParser.parse("[[category:Actor]][[hasAge::50]] OR [[lives in::Paris]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// hasAge is numeric, so 50 becomes an xsd:double FILTER in the left branch only.
			// "lives in" is page-typed, so its value sits as an IRI in the triple of the right
			// branch.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { "
					+ "{  "
					+ " ?_X_ rdf:type <http://wiki/category/Actor> . "
					+ "?_X_ <http://wiki/property/HasAge> ?HasAge . "
					+ " FILTER (?HasAge = \"50\"^^xsd:double) } "
					+ " UNION "
					+ " {  ?_X_ <http://wiki/property/Lives_in> <http://wiki/a/Paris> . "
					+ " } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Branch count is 1 for the left side of OR, plus the right side's "||" alternatives. The
	 * plain page gives 1, and the subquery with its own inner OR gives 2, so 1 + 1 + 2 = 4
	 * branches. The right side's "lives in" triple is repeated in each of its three branches.
	 */
	@Test
	public void testASK12() throws TripleStoreException {
		try {
            // Two levels of alternation: a top-level OR, and on its right side a "||" value whose
            // second alternative is a subquery that itself contains an OR.
            ASTAsk ast = AskParser
					.parse("[[category:Actor]][[hasAge::50]] OR [[lives in::Paris]][[childOf::Jimmy||<q>[[category:Musician]] OR [[category:Artist]]</q>]]",
							"en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// Branches follow source order: the left side first, then the plain page alternative,
			// then the two subquery branches in the order of the inner OR. The ?ChildOf variable
			// appears only in the subquery branches, where it carries the category.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { { "
					+ "?_X_ rdf:type <http://wiki/category/Actor> . "
					+ "?_X_ <http://wiki/property/HasAge> ?HasAge . "
					+ " FILTER (?HasAge = \"50\"^^xsd:double) } "
					+ "UNION "
					+ "{ ?_X_ <http://wiki/property/Lives_in> <http://wiki/a/Paris> . "
					+ "?_X_ <http://wiki/property/ChildOf> <http://wiki/a/Jimmy> . "
					+ " }"
					+ "UNION "
					+ "{ ?_X_ <http://wiki/property/Lives_in> <http://wiki/a/Paris> . "
					+ "?_X_ <http://wiki/property/ChildOf> ?ChildOf . "
					+ "?ChildOf rdf:type <http://wiki/category/Musician> . "
					+ " }"
					+ "UNION "
					+ "{ ?_X_ <http://wiki/property/Lives_in> <http://wiki/a/Paris> . "
					+ "?_X_ <http://wiki/property/ChildOf> ?ChildOf . "
					+ "?ChildOf rdf:type <http://wiki/category/Artist> . "
					+ " } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "[[:+]]" limits ?_X_ to main-namespace pages with a regex on "/a/". It is joined to the
	 * value FILTER with && inside a single FILTER, not emitted as a second FILTER.
	 */
	@Test
	public void testASK13() throws TripleStoreException {
		try {
            // "[[:+]]" has nothing before the colon, which selects the main namespace and adds no
            // triple of its own.
            ASTAsk ast = AskParser.parse("[[category:Actor]][[hasAge::50]][[:+]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// Combined FILTER: the value test on ?HasAge comes first, then the namespace regex on
			// str(?_X_), joined by &&. Two separate FILTER clauses would mean the same thing in
			// SPARQL, but they would change the compared text.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE { "
					+ "{ "
					+ "?_X_ rdf:type <http://wiki/category/Actor> . "
					+ "?_X_ <http://wiki/property/HasAge> ?HasAge . "
					+ " FILTER (?HasAge = \"50\"^^xsd:double && regex(str(?_X_), \"/a/\")) }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Alternatives multiply: 2 ages × 2 categories in the subquery = 4 branches. The outer
	 * alternative varies slowest: 27/Actor, 27/Musician, 28/Actor, 28/Musician. "Has age" renders
	 * as a page IRI here, unlike "hasAge" in testASK9, because the two names get different types
	 * from the lookup.
	 */
	@Test
	public void testASK14() throws TripleStoreException {
		try {
            // Two alternatives on the age and two inside the subquery's category value, written as
            // "Actor||Musician" within one category condition.
            ASTAsk ast = AskParser.parse("[[Kai]][[has age::27||28]][[has friend::<q>[[category:Actor||Musician]]</q>]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?has job=has job");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            // The types recorded for "has age" and "has friend" decide why the age values end up
            // as page IRIs here rather than as xsd:double filters.
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Branch 1 is (27, Actor), branch 2 (27, Musician), branch 3 (28, Actor) and branch 4
			// (28, Musician). The OPTIONAL printout is repeated at the end of each branch, after
			// the friend's category triple.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?Has_job"
					+ "WHERE "
					+ "{{ "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/27> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Actor> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " }. } UNION { "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/27> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Musician> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } . } UNION { "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/28> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Actor> . "
					+ "OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  } UNION { "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/28> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Musician> . "
					+ "OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  } "
					+ "}"
					+ "ORDERBY"
					+ "ASC(?Has_job)";
			// ORDER BY holds only ?Has_job because the fixed subject leaves no ?_X_ to sort.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Three binary alternatives give 2 × 2 × 2 = 8 branches, in the same slowest-first order as
	 * testASK14. The variable of the nested subquery is named by its path,
	 * Has_friend_0x2e_Had_first_job, with "." spelled as _0x2e_. It therefore differs from the
	 * ?Had_first_job a top-level condition would get.
	 */
	@Test
	public void testASK15() throws TripleStoreException {
		try {
            // The friend subquery contains a nested subquery on "had first job", and each of the
            // three levels offers two alternatives.
            ASTAsk ast = AskParser
					.parse("[[Kai]][[has age::27||28]][[has friend::<q>[[category:Actor||Musician]]"
							+ "[[had first job::<q>[[category:Civil service||Private economy]]</q>]]</q>]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?has job=has job");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			// One printout is passed, so each of the eight branches ends with the same OPTIONAL
			// Has_job block.
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Eight branches: age varies slowest, then the friend's category, then the first-job
			// category. So the order runs 27/Actor/Civil service, 27/Actor/Private economy,
			// 27/Musician/Civil service, 27/Musician/Private economy, then the same four with 28.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT  DISTINCT ?Has_job"
					+ "WHERE { { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/27> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Actor> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Civil_service> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  }UNION {  <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/27> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Actor> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Private_economy> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  } UNION { "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/27> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Musician> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Civil_service> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  } UNION { "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/27> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Musician> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Private_economy> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  }UNION {  <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/28> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Actor> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Civil_service> . "
					+ "OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  } UNION { "
					+ " <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/28> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Actor> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Private_economy> . "
					+ "OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  }UNION { <http://wiki/a/Kai> <http://wiki/property/Has_age> "
					+ "<http://wiki/a/28> . <http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Musician> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Civil_service> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  }UNION { <http://wiki/a/Kai> <http://wiki/property/Has_age> <http://wiki/a/28> . "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_friend> ?Has_friend . "
					+ "?Has_friend rdf:type <http://wiki/category/Musician> . "
					+ "?Has_friend <http://wiki/property/Had_first_job> ?Has_friend_0x2e_Had_first_job . "
					+ "?Has_friend_0x2e_Had_first_job rdf:type <http://wiki/category/Private_economy> . "
					+ " OPTIONAL { "
					+ "<http://wiki/a/Kai> <http://wiki/property/Has_job> ?Has_job . "
					+ " } .  }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?Has_job)";
			// Every branch repeats the nested join through ?Has_friend_0x2e_Had_first_job. A
			// change to the path-based name must update all eight branches here.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * This is the query of testASK1 with the printouts written capitalized and in the opposite
	 * order. SELECT and ORDER BY follow the new order, so the printout list, not the query,
	 * decides the column and sort order.
	 */
	@Test
	public void testASK16() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser
					.parse("[[Category : Car]][[hasEngine :: 3 Zylinder||4 Zylinder]][[hasOwner::Sam K.]][[hasColor::+]]",
							"en");
            // The printout names are capitalised here, and the variables ?HasColor and ?HasPower
            // come out the same as from the lower-case names in testASK1.
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasColor=Has Color");
			printOuts.add("?HasPower=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            // The query is identical to testASK1, so the type lookup sees the same property names
            // and the WHERE part can match testASK1's.
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Only SELECT and ORDER BY differ from testASK1: ?HasColor now comes before ?HasPower.
			// The WHERE part, including which printout is OPTIONAL, is unchanged.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasColor ?HasPower "
					+ "WHERE { "
					+ "{  "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/3_Zylinder> . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ "?_X_ <http://wiki/property/HasColor> ?HasColor . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ "} UNION {  "
					+ " ?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/4_Zylinder> . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ "?_X_ <http://wiki/property/HasColor> ?HasColor . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ "}"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasColor)"
					+ "ASC(?HasPower)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Passing the driver's SPARQL modifier adds a "tsctype" prefix bound to Namespace.USERTYPE_NS.
	 * A value with a unit such as "270 K" then becomes a tsctype:unit literal in a FILTER. Tests
	 * without the modifier show only the three standard prefixes.
	 */
	@Test
	public void testASK17() throws TripleStoreException {
		try {
            // hasTemperature carries a number with a unit, "270 K", alongside the same engine and
            // owner conditions as testASK1.
            ASTAsk ast = AskParser.parse(
					"[[Category : Car]][[hasEngine :: 3 Zylinder||4 Zylinder]][[hasOwner::Sam K.]][[hasTemperature::270 K]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower=Has Power");
			// A single printout, so only ?HasPower follows ?_X_ in SELECT and ORDER BY.
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            // The fourth argument is what brings in the tsctype prefix. Dropping it changes the
            // prefix block the expected string depends on.
            String actual = ast.toSPARQL("http://wiki", propTypes, askParams, new TestDriver().getSPARQLModifier());
			// Namespace.USERTYPE_NS is concatenated in rather than written out, so the expected
			// prefix follows whatever that constant holds. Both branches end with the same unit
			// FILTER after their OPTIONAL block, and the temperature triple is required in both.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>  PREFIX tsctype:<"
					+ Namespace.USERTYPE_NS
					+ "> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {"
					+ "{   ?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/3_Zylinder> . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ "?_X_ <http://wiki/property/HasTemperature> ?HasTemperature . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } .  FILTER (?HasTemperature = \"270 K\"^^tsctype:unit) }"
					+ "UNION {  ?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasEngine> <http://wiki/a/4_Zylinder> . "
					+ "?_X_ <http://wiki/property/HasOwner> <http://wiki/a/Sam_K.> . "
					+ "?_X_ <http://wiki/property/HasTemperature> ?HasTemperature . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } .   FILTER (?HasTemperature = \"270 K\"^^tsctype:unit) }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A property chain "A.B::value" joins through an intermediate variable named after A
	 * (?HasOwner). The last hop carries the value as an IRI.
	 */
	@Test
	public void testASK18() throws TripleStoreException {
		try {
            // The property part "HasOwner.PossesesCar" is a chain of two hops, split at the dot.
            ASTAsk ast = AskParser.parse("[[Category : Car]][[HasOwner.PossesesCar::Jaguar]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Hop one links ?_X_ to ?HasOwner, and hop two starts from ?HasOwner and ends in the
			// page IRI. There is one branch because the value has one alternative, and the
			// printout stays OPTIONAL on ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE { "
					+ "{  "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ "?HasOwner <http://wiki/property/PossesesCar> <http://wiki/a/Jaguar> . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			// The trailing space after the last sort key is dropped by the compare, like all other
			// spacing.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Chain plus "||" gives two branches. The page alternative ends the chain in an IRI. The
	 * subquery alternative binds the chain end to ?HasOwner_0x2e_PossesesCar, which then gets the
	 * rdf:type condition.
	 */
	@Test
	public void testASK19() throws TripleStoreException {
		try {
            // The chained property has a "||" value whose alternatives are a plain page and a
            // subquery.
            ASTAsk ast = AskParser.parse("[[Category : Car]][[HasOwner.PossesesCar::Jaguar||<q>[[Category:SportCar]]</q>]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// In the subquery branch the chain end takes the path name HasOwner_0x2e_PossesesCar.
			// The first hop keeps the short ?HasOwner in both branches.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {"
					+ "{   ?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ "?HasOwner <http://wiki/property/PossesesCar> <http://wiki/a/Jaguar> . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } .  }UNION {   ?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . ?HasOwner <http://wiki/property/PossesesCar> ?HasOwner_0x2e_PossesesCar . "
					+ "?HasOwner_0x2e_PossesesCar rdf:type <http://wiki/category/SportCar> . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } .  } }"
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A fixed subject page with a condition and no printouts gives an ASK query instead of SELECT,
	 * with no DISTINCT and no ORDER BY.
	 */
	@Test
	public void testASK20() throws TripleStoreException {
		try {
            // A multi-word page name as subject, followed by a "+" condition and no printouts.
            ASTAsk ast = AskParser.parse("[[Jaguar XK 140]][[HasOwner::+]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// The page name's spaces become underscores in the subject IRI. The triple ends in
			// ?HasOwner, but nothing is projected, because an ASK query returns only true or
			// false.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "ASK"
					+ "{ { <http://wiki/a/Jaguar_XK_140> <http://wiki/property/HasOwner> ?HasOwner . } } ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * An ISO date-time value passes unchanged into an xsd:dateTime literal. Spaces inside the
	 * brackets around "category" and the property name are trimmed.
	 */
	@Test
	public void testASK21() throws TripleStoreException {
		try {
            // Spaces inside the brackets around the keyword, the category name, the property name
            // and the value are all present.
            ASTAsk ast = AskParser
					.parse("[[ category : Jaguar ]][[ wasBuilt :: 1961-04-26T12:40:00]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// The date-time is kept exactly, including the seconds. The comparison is equality
			// because no comparator precedes the value.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . " + " FILTER (?WasBuilt = ";
			// The literal is appended in pieces. After concatenation it is the same text as a
			// single string.
			expected += "\"1961-04-26T12:40:00\"";
			expected += "^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "~" on a numeric property becomes an exclusive range of ±1 around the value. For 100 that is
	 * > 99.0 and < 101.0, written as decimals.
	 */
	@Test
	public void testASK22() throws TripleStoreException {
		try {
            // "~" before a number on a numeric property, with a space between the two.
            ASTAsk ast = AskParser.parse("[[ category : Man ]][[ hasAge ::~ 100]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// 100 − 1 = 99.0 and 100 + 1 = 101.0, both written with one decimal place and without
			// a datatype, so they compare as plain numbers. The bounds are strict, so 99 and 101
			// themselves would not match.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE "
					+ "{{ "
					+ "?_X_ rdf:type <http://wiki/category/Man> . "
					+ "?_X_ <http://wiki/property/HasAge> ?HasAge . "
					+ " FILTER (?HasAge > 99.0 && ?HasAge < 101.0) }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)  ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The same ±1 range applies to a value with a unit. "~ 100 K" gives "99.0 K" and "101.0 K" as
	 * tsctype:unit literals, and the unit is kept on both bounds.
	 */
	@Test
	public void testASK23() throws TripleStoreException {
		try {
            // The property name is capitalised here, and the value "~ 100 K" carries a unit.
            ASTAsk ast = AskParser.parse("[[ category : Man ]][[ HasTemperature ::~ 100 K]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            // An empty printout list still has to be parsed, so that the overload taking the
            // SPARQL modifier can be called.
            String actual = ast.toSPARQL("http://wiki", propTypes, AskParams.parseParams(new ArrayList<String>()),
					new TestDriver().getSPARQLModifier());
			// The number 100 is split from the unit K and widened to 99.0 and 101.0. The unit is
			// reattached with a space, and each bound becomes a quoted tsctype:unit literal joined
			// by &&.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>  PREFIX tsctype:<"
					+ Namespace.USERTYPE_NS
					+ "> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE {"
					+ "{ ?_X_ rdf:type <http://wiki/category/Man> . "
					+ "?_X_ <http://wiki/property/HasTemperature> ?HasTemperature . "
					+ " FILTER (?HasTemperature > \"99.0 K\"^^tsctype:unit && ?HasTemperature < \"101.0 K\"^^tsctype:unit) }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)  ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * ">" on a date renders as ">=", not ">". A date with no time gets T00:00:00.
	 */
	@Test
	public void testASK24() throws TripleStoreException {
		try {
            // The date "Jan 12, 1963" uses an abbreviated month name followed by the day and a
            // comma.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> Jan 12, 1963]]", "en");
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes);
			// Jan gives month 01, with day 12 and year 1963, and the missing time gives T00:00:00,
			// so the literal is 1963-01-12T00:00:00.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T00:00:00\"^^xsd:dateTime) }"
					+ "}"
					+ "ORDERBY"
					+ "ASC(?_X_)  ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	// Test with day
	@Test
	public void testASK25_a() throws TripleStoreException {
		// Tests 25_a to 25_g feed one date in different spellings. All must normalize to the same
		// xsd:dateTime literal and differ only where a time is given. The "#PS" part of each
		// printout is kept as a display constraint and leaves the SPARQL unchanged.
		try {
            // Day first, then the full month name, then the year.
            ASTAsk ast = AskParser
					.parse("[[ category : Jaguar ]][[ wasBuilt ::> 12 January 1963]]", "en");
            List<String> printOuts = new ArrayList<String>();
			// The "#PS" part comes between the property and "=", so the printout still names
			// HasPower, which the map lookup below relies on.
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Day 12, January and 1963 give 1963-01-12, and with no time T00:00:00 is appended.
			// The OPTIONAL printout block comes before the date FILTER.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T00:00:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			// getPrintOutMap is keyed by the variable name without the "#..." suffix and holds a
			// list per property. get(0) is the first printout for HasPower, and the label is the
			// text after "=".
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			// These checks read the AskParams object after toSPARQL has used it, so the display
			// constraint and the label must still be there after rendering.
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * This is the "Month day, year" spelling of the same date as testASK25_a.
	 */
	@Test
	public void testASK25_b() throws TripleStoreException {
		try {
            // Full month name first, then the day with a comma, then the year.
            ASTAsk ast = AskParser
					.parse("[[ category : Jaguar ]][[ wasBuilt ::> January 12, 1963]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// This expected string is identical to testASK25_a's. Only the spelling of the input
			// date differs.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T00:00:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			// The same printout checks as testASK25_a, repeated because each test builds its own
			// AskParams.
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * An ISO date without time gets the same T00:00:00 as the spelled-out forms.
	 */
	@Test
	public void testASK25_c() throws TripleStoreException {
		try {
            // ISO order with hyphens and no time part.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> 1963-01-12]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Identical to testASK25_a's expected string. The ISO input already has the right
			// field order, so only the time part is added.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T00:00:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A time after the date is carried into the literal as 12:13:00 instead of midnight.
	 */
	@Test
	public void testASK25_d() throws TripleStoreException {
		try {
            // Day-first date followed by a 24-hour time with seconds.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> 12 January 1963 12:13:00]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// 12:13:00 replaces the midnight default, and the date part is still 1963-01-12.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T12:13:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "12:33:00 PM" stays 12:33:00, because 12 PM is noon in 12-hour notation.
	 */
	@Test
	public void testASK25_e() throws TripleStoreException {
		try {
            // Month-first date followed by a time with a PM marker.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> January 12, 1963 12:33:00 PM]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Hour 12 with PM stays at hour 12, so the literal's time is 12:33:00 and the date
			// part is unchanged.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T12:33:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A year-first date with "/" separators gives the same literal as the ISO form.
	 */
	@Test
	public void testASK25_f() throws TripleStoreException {
		try {
            // Year first, with slashes between the fields.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> 1963/01/12]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The slashes become hyphens in the literal, so 1963/01/12 gives 1963-01-12T00:00:00.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T00:00:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A single-digit month is padded ("1" gives "01"), and a "T" time separator is accepted after
	 * a "/" date.
	 */
	@Test
	public void testASK25_g() throws TripleStoreException {
		try {
            // Single-digit month and a "T" between the date and the time.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> 1963/1/12T12:15:00]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// 1963/1/12 becomes 1963-01-12, and the time after "T" is kept, giving 12:15:00.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"1963-01-12T12:15:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "!" gives "!=" in a FILTER. Name is page-typed here, so the comparison is against an IRI,
	 * and the hyphen in the page name is kept.
	 */
	@Test
	public void testASK26() throws TripleStoreException {
		try {
            // "!" is written directly after "::", with no space before the page name.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ name ::!Jaguar S-Type]]", "en");
            List<String> printOuts = new ArrayList<String>();
			// An empty printout list still yields an AskParams, and SELECT then has ?_X_ alone.
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The "!" is removed from the value, and the rest becomes a page IRI with underscores.
			// The triple binds ?Name, and the FILTER excludes that one page with !=.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ "
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/Name> ?Name . "
					+ " FILTER (?Name != <http://wiki/a/Jaguar_S-Type>)   }"
					+ "} ORDERBY"
					+ "ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A namespace prefix in a value decides the IRI path. "Help:" maps to /help/, and the prefix
	 * is not part of the local name.
	 */
	@Test
	public void testASK27() throws TripleStoreException {
		try {
            // The value carries a namespace prefix, "Help:", before the page name.
            ASTAsk ast = AskParser.parse("[[ category : Manual ]][[ Has topic ::Help:Getting started]]", "en");
            List<String> printOuts = new ArrayList<String>();
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// "Has topic" becomes Has_topic. The value splits at the colon into the lower-case
			// path help and the name Getting_started.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ "
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Has_topic> <http://wiki/help/Getting_started> . "
					+ "  } } ORDERBY"
					+ "ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A ":" right after "::" forces the main namespace, so the value lands under /a/ and the colon
	 * is not part of the name.
	 */
	@Test
	public void testASK28() throws TripleStoreException {
		try {
            // Three colons in a row: the property separator "::" followed by a leading ":".
            ASTAsk ast = AskParser.parse("[[ category : Manual ]][[ Has topic:::Getting started]]", "en");
            List<String> printOuts = new ArrayList<String>();
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Compared with testASK27, the input differs only in the extra colon and the output
			// only in the /a/ path instead of /help/.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ "
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Has_topic> <http://wiki/a/Getting_started> . "
					+ "  } } ORDERBY"
					+ "ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "sort=Has author" adds an OPTIONAL triple for the sort key but no SELECT column. The key
	 * goes before ?_X_ in ORDER BY.
	 */
	@Test
	public void testASK29() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[ category : Manual ]][[ Has topic::Getting started]]", "en");
            List<String> printOuts = new ArrayList<String>();
			// This entry has no leading "?", so parseParams reads it as a parameter rather than a
			// printout.
			printOuts.add("sort=Has author");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The sort key "Has author" becomes ?Has_author in an OPTIONAL block, ORDER BY lists
			// ?Has_author before ?_X_, and SELECT keeps only ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ "
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Has_topic> <http://wiki/a/Getting_started> . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/Has_author> ?Has_author. "
					+ "}. "
					+ "  } } ORDERBY"
					+ " ASC(?Has_author)"
					+ " ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A value with "Category:" becomes a category IRI used as the object. It does not turn into an
	 * rdf:type condition on ?_X_.
	 */
	@Test
	public void testASK30() throws TripleStoreException {
		try {
            // The value starts with the "Category:" prefix and has a two-word name.
            ASTAsk ast = AskParser.parse("[[ category : Manual ]][[ Has topic::Category:Ontology building]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The value splits at the colon into the category path and Ontology_building. The
			// single rdf:type triple comes from the top-level category condition only.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ "
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Has_topic> <http://wiki/category/Ontology_building> . "
					+ "  } } ORDER BY"
					+ " ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "[[Category:+]]" limits ?_X_ to category pages with a regex on "/category/". It adds no
	 * triple of its own, and the other condition keeps ?_X_ bound.
	 */
	@Test
	public void testASK31() throws TripleStoreException {
		try {
            // A category condition and a "Category:+" namespace condition on the same subject.
            ASTAsk ast = AskParser.parse("[[ category : Manual ]][[Category:+]]", "en");
            List<String> printOuts = new ArrayList<String>();
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The category condition gives the only triple, and the namespace test becomes a regex
			// FILTER on str(?_X_) with the path "/category/".
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ "
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . "
					+ " FILTER (regex(str(?_X_), \"/category/\")) "
					+ " } } ORDER BY"
					+ " ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A printout without "=label" still names its variable. A Help page alone as subject becomes a
	 * /help/ IRI, and its printout is OPTIONAL.
	 */
	@Test
	public void testASK32() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Help:Ontology Browser]]", "en");
            List<String> printOuts = new ArrayList<String>();
			// There is no "=" here, so there is no label, and the printout name alone gives the
			// variable Has_prerequisites.
			printOuts.add("?Has prerequisites");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// No ?_X_ column and one OPTIONAL triple on the fixed Help IRI. The printout is what
			// turns this into a SELECT; testSparqlAsk1 shows the same kind of subject without
			// printouts giving DESCRIBE.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?Has_prerequisites "
					+ "WHERE {{ "
					+ "OPTIONAL { "
					+ "<http://wiki/help/Ontology_Browser> <http://wiki/property/Has_prerequisites> ?Has_prerequisites . "
					+ " } . "
					+ " } } ORDER BY"
					+ " ASC(?Has_prerequisites) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "2008-7-8" pads both month and day to two digits.
	 */
	@Test
	public void testASK33() throws TripleStoreException {
		try {
            // Single-digit month and day in hyphenated ISO order.
            ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ wasBuilt ::> 2008-7-8]]", "en");
            List<String> printOuts = new ArrayList<String>();
			printOuts.add("?HasPower#PS=Has Power");
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Year 2008, month 7 padded to 07 and day 8 padded to 08, giving 2008-07-08T00:00:00.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?HasPower"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Jaguar> . "
					+ "?_X_ <http://wiki/property/WasBuilt> ?WasBuilt . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasPower> ?HasPower . "
					+ " } . "
					+ " FILTER (?WasBuilt >= \"2008-07-08T00:00:00\"^^xsd:dateTime) }"
					+ "} "
					+ "ORDERBY"
					+ "ASC(?_X_)"
					+ "ASC(?HasPower) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
			final AskPrintout po = askParams.getPrintOutMap().get("HasPower").get(0);
			Assert.assertEquals("PS", po.getDisplayConstraint());
			Assert.assertEquals("Has Power", po.getLabel());
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The property that carries the subquery is also printed. Its join variable ?Subsection_of
	 * doubles as the SELECT column and gets no OPTIONAL, while the unrelated printout does.
	 */
	@Test
	public void testASK35() throws TripleStoreException {
		try {
            // The query has no category condition, only a subquery value on a two-word property.
            ASTAsk ast = AskParser
					.parse("[[Subsection of::<q>[[Related to::Another complex project]]</q>]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Subsection of");
            printOuts.add("?HasRelatedArticle");
            // Two printouts without labels: the first names the same property as the condition,
            // and the second an unrelated one.
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// With no category condition the first triple is the join from ?_X_. ?Subsection_of
			// then carries the subquery's Related_to condition, with the page as an IRI.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT ?_X_ ?Subsection_of ?HasRelatedArticle"
					+ "WHERE { { "
					+ "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ "?Subsection_of <http://wiki/property/Related_to> <http://wiki/a/Another_complex_project> . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasRelatedArticle> ?HasRelatedArticle . "
					+ " } . "
					+ " } } ORDER BY ASC(?_X_) "
					+ "ASC(?Subsection_of) "
					+ "ASC(?HasRelatedArticle)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The "?Category" printout does not name a wiki property. It becomes an OPTIONAL "?_X_
	 * rdf:type ?Category" triple.
	 */
	@Test
	public void testASK36() throws TripleStoreException {
		try {
            // A "+" condition on Title, with no category.
            ASTAsk ast = AskParser.parse("[[Title::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // "?Category" is the only printout, and it has no label.
            printOuts.add("?Category");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The rdf:type predicate is used with a variable object. Because it sits in OPTIONAL,
			// pages that have no category triple still match.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?CategoryWHERE"
					+ "{{ "
					+ "?_X_ <http://wiki/property/Title> ?Title . "
					+ "OPTIONAL { "
					+ "?_X_ rdf:type  ?Category . "
					+ " } . "
					+ " } } ORDER BY ASC(?_X_) "
					+ "ASC(?Category)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Nested <q> groups joined by OR flatten into four sibling UNION branches, not nested UNIONs.
	 * The first group keeps its category and property conditions together. Chains inside later
	 * groups join through intermediate variables named after their first hop.
	 */
	@Test
	public void testASK37() throws TripleStoreException {
		try {
            // The whole query is wrapped in an outer <q>...</q>, and three of the four OR operands
            // are themselves <q> groups.
            ASTAsk ast = AskParser
					.parse("<q>[[Category:Content]] [[Subsection of::A complex project]] OR <q>[[HasRelatedArticle::A complex project]]</q> OR <q>[[Subsection of.Relatedto::A complex project]]</q>  OR  <q>[[HasRelatedArticle.Related to::A complexproject]]</q></q>",
							"en");
            List<String> printOuts = new ArrayList<String>();
			AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Four OR operands give four branches. The chains "Subsection of.Relatedto" and
			// "HasRelatedArticle.Related to" use the first hop's name as the intermediate
			// variable, and their last hop ends in the page IRI. Values keep their spacing, so "A
			// complexproject" becomes A_complexproject.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_"
					+ "WHERE {{ "
					+ " ?_X_ rdf:type <http://wiki/category/Content> . "
					+ "?_X_ <http://wiki/property/Subsection_of> <http://wiki/a/A_complex_project> . "
					+ " }"
					+ "UNION "
					+ "{ "
					+ "?_X_ <http://wiki/property/HasRelatedArticle> <http://wiki/a/A_complex_project> . "
					+ " }"
					+ "UNION "
					+ "{ "
					+ "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ "?Subsection_of <http://wiki/property/Relatedto> <http://wiki/a/A_complex_project> . "
					+ " }"
					+ "UNION "
					+ "{ "
					+ "?_X_ <http://wiki/property/HasRelatedArticle> ?HasRelatedArticle . "
					+ "?HasRelatedArticle <http://wiki/property/Related_to> <http://wiki/a/A_complexproject> . "
					+ " }"
					+ "} ORDER BY ASC(?_X_)  ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "[[Property:+]]" alone leaves nothing to bind ?_X_. A generic "?_X_ ?_P_ ?_V_" pattern is
	 * emitted so that the "/property/" regex has a bound variable to test.
	 */
	@Test
	public void testASK38() throws TripleStoreException {
		try {
            // The query holds only a namespace condition, with no category and no property.
            ASTAsk ast = AskParser.parse("[[Property:+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// ?_P_ and ?_V_ are the generic predicate and object variables. Neither is projected
			// or sorted.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ WHERE { "
					+ "{ "
					+ "?_X_ ?_P_ ?_V_ . "
					+ " FILTER (regex(str(?_X_), \"/property/\")) } } "
					+ "ORDER BY ASC(?_X_)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	// PROPERTIES
	@Test
	public void testASK40() throws TripleStoreException {
		// A chained "+" condition that is also printed makes both hops required triples. The
		// SELECT column is the chain-end variable, not the first hop.
		try {
            // A chained "+" condition whose hop names contain spaces.
            ASTAsk ast = AskParser.parse("[[Category:Car]][[Has Owner.Has Name::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // The printout repeats the same chain, spaces included, as the condition.
            printOuts.add("?Has Owner.Has Name");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// "Has Owner" gives ?Has_Owner and "Has Name" gives Has_Name, and the chain-end
			// variable joins them with _0x2e_. No OPTIONAL appears because the "+" condition
			// already binds the printed variable.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Has_Owner_0x2e_Has_NameWHERE"
					+ "{{ "
					+ "?_X_ rdf:type <http://wiki/category/Car> . "
					+ "?_X_ <http://wiki/property/Has_Owner> ?Has_Owner . "
					+ "?Has_Owner <http://wiki/property/Has_Name> ?Has_Owner_0x2e_Has_Name . "
					+ " } } ORDER BY ASC(?_X_) "
					+ "ASC(?Has_Owner_0x2e_Has_Name)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * When a chain ends in a subquery, the subquery's rdf:type applies to the chain-end variable
	 * ?RelatedTo_0x2e_Type.
	 */
	@Test
	public void testASK41() throws TripleStoreException {
		try {
            // A chain whose value is a subquery holding one category condition.
            ASTAsk ast = AskParser
					.parse("[[Category:Task]][[RelatedTo.Type::<q>[[Category:Project entities]]</q>]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // The printout names the same chain as the condition, so both must map to one
            // variable.
            printOuts.add("?RelatedTo.Type");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The printout and the condition share the chain RelatedTo.Type, so one triple per hop
			// serves both. The printed variable is the same ?RelatedTo_0x2e_Type that carries the
			// category.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?RelatedTo_0x2e_TypeWHERE"
					+ "{{ "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "?_X_ <http://wiki/property/RelatedTo> ?RelatedTo . "
					+ "?RelatedTo <http://wiki/property/Type> ?RelatedTo_0x2e_Type . "
					+ "?RelatedTo_0x2e_Type rdf:type <http://wiki/category/Project_entities> . "
					+ " } } ORDER BY ASC(?_X_) ASC(?RelatedTo_0x2e_Type)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Same shape as testASK40 with single-word names: the printed chain matches a "+" chain
	 * condition, so both hops are required triples and no OPTIONAL is emitted.
	 */
	@Test
	public void testASK42() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Task]][[Assignee.Firstname::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Assignee.Firstname");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Hop one gives ?Assignee and hop two ?Assignee_0x2e_Firstname, which is both the
			// SELECT column and the second ORDER BY key after ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Assignee_0x2e_FirstnameWHERE"
					+ "{{ "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "?_X_ <http://wiki/property/Assignee> ?Assignee . "
					+ "?Assignee <http://wiki/property/Firstname> ?Assignee_0x2e_Firstname . "
					+ " } } ORDER BY ASC(?_X_) "
					+ "ASC(?Assignee_0x2e_Firstname)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A chained printout whose first hop is not in the query still needs ?Assignee bound. The
	 * first hop becomes a required triple, emitted before the category triple, and only the last
	 * hop is OPTIONAL. As a result, only pages with at least one Assignee can match.
	 */
	@Test
	public void testASK43a() throws TripleStoreException {
		try {
            // The query has only a category. The chain below comes from the printout alone.
            ASTAsk ast = AskParser.parse("[[Category:Task]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Assignee.FirstName");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The order in WHERE matters here: the Assignee hop comes before the category triple,
			// unlike the query order. Emitting it after the category would fail this compare, even
			// though the order of triples within a SPARQL group does not change the results.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Assignee_0x2e_FirstNameWHERE"
					+ "{{ "
					+ "?_X_ <http://wiki/property/Assignee> ?Assignee . "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "OPTIONAL { "
					+ "?Assignee <http://wiki/property/FirstName> ?Assignee_0x2e_FirstName . "
					+ " } . "
					+ " } }"
					+ " ORDER BY ASC(?_X_) ASC(?Assignee_0x2e_FirstName)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Printing the first hop as well reuses the same ?Assignee variable. It adds a SELECT column
	 * but no second triple or OPTIONAL.
	 */
	@Test
	public void testASK43b() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Task]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // The plain first hop is listed before the chain, so its column comes first.
            printOuts.add("?Assignee");
            printOuts.add("?Assignee.FirstName");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// SELECT lists ?Assignee and then ?Assignee_0x2e_FirstName, following the printout
			// order. The WHERE part is the same as in testASK43a.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Assignee ?Assignee_0x2e_FirstNameWHERE"
					+ "{{ "
					+ "?_X_ <http://wiki/property/Assignee> ?Assignee . "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "OPTIONAL { "
					+ "?Assignee <http://wiki/property/FirstName> ?Assignee_0x2e_FirstName . "
					+ " } . "
					+ " } }"
					+ " ORDER BY ASC(?_X_) ASC(?Assignee) ASC(?Assignee_0x2e_FirstName)";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A sort key on a chain becomes an OPTIONAL triple and leads ORDER BY without a SELECT column.
	 * Here the first hop is already bound by the Assignee.Name condition, so the category triple
	 * stays first.
	 */
	@Test
	public void testASK43c() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Task]][[Assignee.Name::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Assignee");
            printOuts.add("?Assignee.FirstName");
            // A sort parameter on a second chain through the same first hop.
            printOuts.add("sort=Assignee.Age");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// ORDER BY starts with the sort key ?Assignee_0x2e_Age, then ?_X_, then the printouts
			// in order. The Name hop from the condition is required, while the FirstName and Age
			// hops are OPTIONAL, in printout-then-sort order.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Assignee ?Assignee_0x2e_FirstNameWHERE"
					+ "{{ "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "?_X_ <http://wiki/property/Assignee> ?Assignee . "
					+ "?Assignee <http://wiki/property/Name> ?Assignee_0x2e_Name . "
					+ "OPTIONAL { "
					+ "?Assignee <http://wiki/property/FirstName> ?Assignee_0x2e_FirstName . "
					+ " } . "
					+ "OPTIONAL { "
					+ "?Assignee <http://wiki/property/Age> ?Assignee_0x2e_Age . "
					+ " } . "
					+ " } } ORDER BY ASC(?Assignee_0x2e_Age) ASC(?_X_) ASC(?Assignee) ASC(?Assignee_0x2e_FirstName)  ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A sort key on a chain with no matching condition emits the first hop as a required triple
	 * before the category triple. Only the last hop is OPTIONAL.
	 */
	@Test
	public void testASK44() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Task]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // A sort key with a chain and no printouts.
            printOuts.add("sort=Assignee.FirstName");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// SELECT has only ?_X_ even though the sort chain introduces two variables. ORDER BY
			// puts the chain end first, then ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_"
					+ "WHERE "
					+ "{{  "
					+ " ?_X_ <http://wiki/property/Assignee> ?Assignee . ?_X_ rdf:type <http://wiki/category/Task> ."
					+ "OPTIONAL { "
					+ "?Assignee <http://wiki/property/FirstName> ?Assignee_0x2e_FirstName . "
					+ " } . "
					+ " } }"
					+ " ORDER BY ASC(?Assignee_0x2e_FirstName) ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	// mixed properties and values
	@Test
	public void testASK45() throws TripleStoreException {
		// With the first hop already a "+" condition, the query's own order holds: category triple
		// first, then Assignee, then the OPTIONAL sort hop.
		try {
            // The first hop is already a "+" condition, with the same sort key as testASK44.
            ASTAsk ast = AskParser.parse("[[Category:Task]][[Assignee::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("sort=Assignee.FirstName");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Unlike testASK44, the Assignee triple follows the category triple because it comes
			// from the query rather than from the sort chain.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_"
					+ "WHERE "
					+ "{{  "
					+ "?_X_ rdf:type <http://wiki/category/Task> . ?_X_ <http://wiki/property/Assignee> ?Assignee ."
					+ "OPTIONAL { "
					+ "?Assignee <http://wiki/property/FirstName> ?Assignee_0x2e_FirstName . "
					+ " } . "
					+ " } }"
					+ " ORDER BY ASC(?Assignee_0x2e_FirstName) ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	// Query Properties
	@Test
	public void testASK46() throws TripleStoreException {
		// "::-" renders as the property triple plus FILTER (!bound(...)) on its variable.
		try {
            // A "-" value on a page-typed property.
            ASTAsk ast = AskParser.parse("[[Category:Task]][[Assignee::-]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// "-" produces the same triple as a "+" condition would, followed by a FILTER on
			// !bound(?Assignee) inside the branch.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "?_X_ <http://wiki/property/Assignee> ?Assignee . "
					+ "  FILTER (!bound(?Assignee)) } "
					+ "} ORDER BY ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	// Namespace "Organisation"
	@Test
	public void testASK47() throws TripleStoreException {
		// A "/" in a property name stays as is in the property IRI but becomes _0x2f_ in the
		// variable name.
		try {
            // The property name contains a slash, and the same name is printed.
            ASTAsk ast = AskParser.parse("[[Category:Task]][[Organisation/Assignee::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Organisation/Assignee");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Organisation_0x2f_AssigneeWHERE"
					+ "{{ "
					+ "?_X_ rdf:type <http://wiki/category/Task> . "
					+ "?_X_ <http://wiki/property/Organisation/Assignee> ?Organisation_0x2f_Assignee . "
					+ " } } ORDER BY ASC(?_X_) "
					+ "ASC(?Organisation_0x2f_Assignee) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The largest printout set in this class, ten printouts plus one limit parameter, so it covers
	 * how required triples, OPTIONAL blocks, FILTER and LIMIT combine in one branch.
	 */
	@Test
	public void testASKChainValueInSubqueryFilter() throws TripleStoreException {
		// Most printouts here are plain and become OPTIONAL. IntroducedWithRelease and its chain
		// are already bound by the query, so they get no OPTIONAL. The page value inside the
		// subquery moves into a FILTER on the chain variable instead of sitting in the triple,
		// because that variable is also a SELECT column. SELECT and ORDER BY follow the printout
		// order.
		try {
            // Three conditions: a category, a page value, and a subquery whose only condition is a
            // page value.
            ASTAsk ast = AskParser
					.parse("[[Category:Feature]][[HasProject::Implementation project SMW 2010]]"
					+ "[[IntroducedWithRelease::<q>[[DeliverableIsRequiredForMilestone::First_implementation_milestone_2010]]</q>]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?HasOwner=Owner");
            // A labelled chain printout. The label "Milestone" after "=" does not enter the
            // variable name.
            printOuts.add("?IntroducedWithRelease.DeliverableIsRequiredForMilestone=Milestone");
            printOuts.add("?IntroducedWithRelease=Release");
            printOuts.add("?HasEstimatedEffort=Effort");
            printOuts.add("?Status of product");
            printOuts.add("?Status of development");
            printOuts.add("?Status of quality assurance");
            printOuts.add("?Status of documentation");
            printOuts.add("?Status of release");
            printOuts.add("?Status of usability engineering");
            // "limit=998" is a parameter, not a printout, and comes out as "LIMIT 998" after ORDER
            // BY.
            printOuts.add("limit=998");
            // The same call separates printouts from the limit parameter, so one list may mix both
            // kinds.
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Four required triples come from the category, the two conditions and the chain hop.
			// The eight plain printouts give eight OPTIONAL blocks in printout order, and the
			// subquery's page value ends up in the FILTER at the end.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?HasOwner ?IntroducedWithRelease_0x2e_DeliverableIsRequiredForMilestone"
					+ " ?IntroducedWithRelease ?HasEstimatedEffort ?Status_of_product ?Status_of_development"
					+ " ?Status_of_quality_assurance ?Status_of_documentation ?Status_of_release ?Status_of_usability_engineering"
					+ "WHERE {{ "
					+ "?_X_ rdf:type <http://wiki/category/Feature> . "
					+ "?_X_ <http://wiki/property/HasProject> <http://wiki/a/Implementation_project_SMW_2010> . "
					+ "?_X_ <http://wiki/property/IntroducedWithRelease> ?IntroducedWithRelease . "
					+ "?IntroducedWithRelease <http://wiki/property/DeliverableIsRequiredForMilestone> ?IntroducedWithRelease_0x2e_DeliverableIsRequiredForMilestone . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasOwner> ?HasOwner . "
					+ " } . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/HasEstimatedEffort> ?HasEstimatedEffort . "
					+ " } . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/Status_of_product> ?Status_of_product . "
					+ " } . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/Status_of_development> ?Status_of_development . "
					+ " } . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/Status_of_quality_assurance> ?Status_of_quality_assurance . "
					+ " } . "
					+ "OPTIONAL { "
					+ "?_X_ <http://wiki/property/Status_of_documentation> ?Status_of_documentation . "
					+ " } . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/Status_of_release> ?Status_of_release . "
					+ " } . "
					+ " OPTIONAL { "
					+ "?_X_ <http://wiki/property/Status_of_usability_engineering> ?Status_of_usability_engineering . "
					+ " } . "
					+ " FILTER (?IntroducedWithRelease_0x2e_DeliverableIsRequiredForMilestone = "
					+ "<http://wiki/a/First_implementation_milestone_2010>) } "
					+ "} ORDER BY ASC(?_X_)"
					+ " ASC(?HasOwner) ASC(?IntroducedWithRelease_0x2e_DeliverableIsRequiredForMilestone) "
					+ "ASC(?IntroducedWithRelease) "
					+ "ASC(?HasEstimatedEffort) "
					+ "ASC(?Status_of_product) "
					+ "ASC(?Status_of_development) "
					+ "ASC(?Status_of_quality_assurance) "
					+ "ASC(?Status_of_documentation) "
					+ "ASC(?Status_of_release) "
					+ "ASC(?Status_of_usability_engineering)  LIMIT 998";
			// LIMIT is the last token of the expected text, after every ORDER BY key.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The HTML entity "&#39;" in a category name turns into an apostrophe in the IRI.
	 */
	@Test
	public void testASK49() throws TripleStoreException {
		try {
            // The category name contains the HTML entity "&#39;" and a space.
            ASTAsk ast = AskParser.parse("[[Category:Examplesoft&#39;s Employees]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The entity becomes an apostrophe and the space becomes "_" in the category local
			// name. The "\r\n" and tab characters in the expected text are dropped before the
			// compare.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Examplesoft's_Employees> . " + " } " + "\r\n } "
					+ "ORDER BY ASC(?_X_)  ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A page name with "*" at both ends becomes a case-insensitive regex on str(?_X_) with the
	 * stars dropped. That is a substring match, which needs no anchors.
	 */
	@Test
	public void testASK50a() throws TripleStoreException {
		try {
            // A wildcard page pattern plus a "+" condition on FirstName.
            ASTAsk ast = AskParser.parse("[[*Maier*]][[FirstName::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// No category condition exists, so the FirstName triple is the only one that binds
			// ?_X_ for the regex. The subject is not fixed to an IRI, because the stars make the
			// name a pattern.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ <http://wiki/property/FirstName> ?FirstName . " + " FILTER (regex(str(?_X_), \"Maier\", \"i\")) } "
					+ "\r\n } " + "ORDER BY ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Inside a subquery the wildcard applies to the join variable ?Affialiate, not to ?_X_.
	 */
	@Test
	public void testASK50b() throws TripleStoreException {
		try {
            // The wildcard sits inside a subquery on the Affialiate property, spelled as it
            // stands.
            ASTAsk ast = AskParser.parse("[[Category:Company]][[Affialiate::<q>[[*Maier*]]</q>]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The subquery's only condition is the wildcard page, so it adds no triple. The join
			// triple binds ?Affialiate, and the FILTER tests str(?Affialiate).
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Company> . "
				+ "?_X_ <http://wiki/property/Affialiate> ?Affialiate . " + " FILTER (regex(str(?Affialiate), \"Maier\", \"i\")) } "
					+ "\r\n } " + "ORDER BY ASC(?_X_)   ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A "*" only at the start anchors the pattern at the end with "$". Regex metacharacters from
	 * the name, such as "(" and ")", are escaped. The Java literal needs "\\\\(" to put "\\(" into
	 * the SPARQL text.
	 */
	@Test
	public void testASK50c() throws TripleStoreException {
		try {
            // The star is only at the front, and the name contains parentheses and a hyphen.
            ASTAsk ast = AskParser.parse("[[*Maier(-Vogel)]][[FirstName::+]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// Half of the backslashes are Java escaping. The compared SPARQL holds an escaped
			// backslash before each parenthesis, as a SPARQL string literal needs.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ <http://wiki/property/FirstName> ?FirstName . "
					+ " FILTER (regex(str(?_X_), \"Maier\\\\(-Vogel\\\\)$\", \"i\")) } " + "\r\n } "
					+ "ORDER BY ASC(?_X_) ";
			// The hyphen inside the pattern is not escaped, while both parentheses are.
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "~*...*" on a string-typed value gives a case-insensitive regex on str() of the value
	 * variable.
	 */
	@Test
	public void testASK50d() throws TripleStoreException {
		try {
            // "~" with stars on both ends of a string value.
            ASTAsk ast = AskParser.parse("[[Category:Person]][[HasName::~*Peter*]]", "en");
            List<String> printOuts = new ArrayList<String>();
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// "~" selects a pattern match and the stars are dropped. With stars on both ends no
			// "$" anchor is added, as in testASK50a, and the regex applies to the value variable
			// ?HasName instead of ?_X_.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Person> . " + "?_X_ <http://wiki/property/HasName> ?HasName . "
					+ " FILTER (regex(str(?HasName), \"Peter\", \"i\")) } " + "\r\n } "
					+ "ORDER BY ASC(?_X_)   ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * A leading ":" marks a page name, not a namespace condition. "+" and "." stay unescaped in
	 * the resulting /a/ IRI.
	 */
	@Test
	public void testAsk51() throws TripleStoreException {
		try {
            // A leading colon, then a page name containing "+", a space and dots.
            ASTAsk ast = AskParser.parse("[[:SMW+ 1.5.0]]", "en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?HasPrice");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The leading colon is dropped and the space becomes an underscore, and the result
			// sits under /a/ as the fixed subject of the printout's OPTIONAL triple.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?HasPrice" + "\r\n WHERE { " + "\r\n	{ "
					+ "OPTIONAL { " + "<http://wiki/a/SMW+_1.5.0> <http://wiki/property/HasPrice> ?HasPrice . "
					+ " } . " + " } " + "\r\n } " + "ORDER BY ASC(?HasPrice)   ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "merge=false" with no sort parameter removes the ORDER BY clause completely.
	 */
	@Test
	public void testAsk52() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Person]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // The only parameter, with no printouts and no sort.
            printOuts.add("merge=false");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The expected string ends right after the WHERE block, so an ORDER BY in the output
			// would make the compare fail.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Person> . " + " } " + "\r\n } " + "  \r\n";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * When a page-typed property with a fixed value is also printed, the value moves into FILTER
	 * (?Subsection_of = IRI) so the variable stays bound for SELECT. In testAsk55 the same
	 * condition is not printed and keeps the IRI in the triple.
	 */
	@Test
	public void testAsk53() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Manual]][[Subsection of::Section1]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // The printout names the same property as the fixed-value condition.
            printOuts.add("?Subsection of");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// ?Subsection_of becomes a SELECT column and the second ORDER BY key, and the page
			// Section1 moves into FILTER (?Subsection_of = ...).
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ " + "?Subsection_of\n WHERE { " + "\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . " + "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ " FILTER (?Subsection_of = <http://wiki/a/Section1>) } " + "\n } "
					+ "ORDER BY ASC(?_X_) ASC(?Subsection_of)   ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Three namespace alternatives give three branches in "||" order: property, category, main.
	 * Each branch joins the value FILTER and its namespace regex with &&.
	 */
	@Test
	public void testAsk54() throws TripleStoreException {
		try {
            // Three namespace alternatives in one condition, separated by "||".
            ASTAsk ast = AskParser.parse("[[Category:Manual]][[Subsection of::Section1]][[Property:+||Category:+||:+]]",
					"en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Subsection of");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// 1 × 1 × 3 = 3 branches. Each repeats the category triple, the Subsection_of triple
			// and the same FILTER start, and only the regex path differs: "/property/",
			// "/category/", "/a/".
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Subsection_of" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Manual> . " + "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ " FILTER (?Subsection_of = <http://wiki/a/Section1> && regex(str(?_X_), \"/property/\")) } " + "\r\n	 "
					+ "UNION { ?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ " FILTER (?Subsection_of = <http://wiki/a/Section1> && regex(str(?_X_), \"/category/\")) } " + "\r\n	 "
					+ "UNION { ?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ " FILTER (?Subsection_of = <http://wiki/a/Section1> && regex(str(?_X_), \"/a/\")) } " + "\r\n } "
					+ "ORDER BY ASC(?_X_) " + "ASC(?Subsection_of)   \r\n";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "?Category.HasIcon" needs ?Category bound, so "?_X_ rdf:type ?Category" is a required triple
	 * emitted first. Only the HasIcon hop is OPTIONAL.
	 */
	@Test
	public void testAsk55() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser.parse("[[Category:Manual]][[Subsection of::Section1]]", "en");
            List<String> printOuts = new ArrayList<String>();
            // A chain printout whose first hop is the category itself.
            printOuts.add("?Category.HasIcon");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// The Subsection_of condition keeps its page IRI in the triple because Subsection_of
			// is not printed, in contrast with testAsk53.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Category_0x2e_HasIcon" + "\n WHERE { " + "\n	{ "
					+ "?_X_ rdf:type ?Category . " + "?_X_ rdf:type <http://wiki/category/Manual> . "
					+ "?_X_ <http://wiki/property/Subsection_of> <http://wiki/a/Section1> . " + "OPTIONAL { "
					+ "?Category <http://wiki/property/HasIcon> ?Category_0x2e_HasIcon . " + " } . " + " } " + "\n } "
					+ "ORDER BY ASC(?_X_) ASC(?Category_0x2e_HasIcon) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The same property in two conditions yields two triples: one to an open variable, one to the
	 * Help IRI. The sort key is also a printout, so it leads ORDER BY and is not repeated later.
	 * "merge=false" does not drop ORDER BY when a sort key is given.
	 */
	@Test
	public void testSamePropertyTwiceWithSortKey() throws TripleStoreException {
		try {
            ASTAsk ast = AskParser
					.parse("[[Category:Content]][[Subsection of::+]][[Subsection of::Help:Creating_and_editing_pages_1.5.2]][[Position in subsection overview::+]]",
							"en");
            List<String> printOuts = new ArrayList<String>();
            printOuts.add("?Content title");
            printOuts.add("?Has overview");
            printOuts.add("?Position in subsection overview");
            // The sort key names the same property as the last printout.
            printOuts.add("sort=Position in subsection overview");
            // "order=asc" matches the ASC used for every key in the expected ORDER BY.
            printOuts.add("order=asc");
            printOuts.add("merge=false");
            AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
			// ORDER BY starts with the sort key Position_in_subsection_overview, then ?_X_, then
			// the remaining printouts Content_title and Has_overview, with the sort key not listed
			// again. Content title and Has overview get OPTIONAL blocks, while Position in
			// subsection overview is bound by its "+" triple.
			String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_ ?Content_title ?Has_overview ?Position_in_subsection_overview" + "\n WHERE { "
					+ "\n	{ " + "?_X_ rdf:type <http://wiki/category/Content> . "
					+ "?_X_ <http://wiki/property/Subsection_of> ?Subsection_of . "
					+ "?_X_ <http://wiki/property/Subsection_of> <http://wiki/help/Creating_and_editing_pages_1.5.2> . "
					+ "?_X_ <http://wiki/property/Position_in_subsection_overview> ?Position_in_subsection_overview . "
					+ "OPTIONAL { " + "?_X_ <http://wiki/property/Content_title> ?Content_title . " + " } . " + "OPTIONAL { "
					+ "?_X_ <http://wiki/property/Has_overview> ?Has_overview . " + " } . " + " } " + "\n } "
					+ "ORDER BY ASC(?Position_in_subsection_overview) ASC(?_X_) " + "ASC(?Content_title) ASC(?Has_overview)  \n";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * "!" on a URI-typed property compares against an xsd:anyURI literal, not an IRI. Because of
	 * that comparison the chain end is a required triple. checkSPARQLSyntax runs first, so a
	 * syntax error fails before the text comparison.
	 */
	@Test
	public void testNotEqualOnURIProperty() throws Exception {
        // Line breaks between conditions are accepted by the parser.
        String text = "[[Category:Person]]\r\n" + "[[Affiliation.Homepage::!http://www.google.com/]]\r\n";
        // This test has no try/catch, so a ParseException errors the test rather than failing it
        // through Assert.fail.
        final ASTAsk ast = AskParser.parse(text, "en");
        List<String> printOuts = new ArrayList<String>();
        // The printout chain shares its first hop Affiliation with the condition's chain, so
        // ?Affiliation is bound once and reused for the Location hop.
        printOuts.add("?Affiliation.Location");
        final AskParams askParams = AskParams.parseParams(printOuts);
        Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
        String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // The syntax check runs before the compare, so malformed output fails here first.
        checkSPARQLSyntax(actual);
		// The value after "!" becomes a quoted string typed xsd:anyURI, compared with != against
		// the Homepage chain end. The Location hop is OPTIONAL and comes before the FILTER.
		String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_ ?Affiliation_0x2e_Location" + "\r\n WHERE { " + "\r\n	{ "
				+ "?_X_ rdf:type <http://wiki/category/Person> . " + "?_X_ <http://wiki/property/Affiliation> ?Affiliation . "
				+ "?Affiliation <http://wiki/property/Homepage> ?Affiliation_0x2e_Homepage . " + "OPTIONAL { "
				+ "?Affiliation <http://wiki/property/Location> ?Affiliation_0x2e_Location . " + " } . "
				+ " FILTER (?Affiliation_0x2e_Homepage != \"http://www.google.com/\"^^xsd:anyURI) } " + "\r\n } "
				+ "ORDER BY ASC(?_X_) ASC(?Affiliation_0x2e_Location) ";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	/**
	 * The chained printout's first hop ?Knows is emitted before the category triple, and the later
	 * "?Knows" printout reuses that variable. SELECT still follows printout order, with the chain
	 * column first.
	 */
	@Test
	public void testChainedPrintoutReusesFirstHop() throws Exception {
        // The "\r\n" between the two conditions is accepted by the parser.
        String text = "[[Category:Person]]\r\n" + "[[Birth date::+]]";
        final ASTAsk ast = AskParser.parse(text, "en");
        List<String> printOuts = new ArrayList<String>();
        printOuts.add("?Knows.Birth date");
        printOuts.add("?Birth date");
        printOuts.add("?Knows");
        final AskParams askParams = AskParams.parseParams(printOuts);
        Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
        String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // The generated text must also pass Jena's parser, not only match the expected string.
        checkSPARQLSyntax(actual);
		// The chain printout puts the Knows hop first, then the category and Birth date triples
		// from the query. The Knows.Birth date hop is OPTIONAL, while ?Birth_date has a required
		// triple from the "+" condition.
		String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_ ?Knows_0x2e_Birth_date ?Birth_date ?Knows" + "\r\n WHERE { " + "\r\n	{ "
				+ "?_X_ <http://wiki/property/Knows> ?Knows . " + "?_X_ rdf:type <http://wiki/category/Person> . "
				+ "?_X_ <http://wiki/property/Birth_date> ?Birth_date . " + "OPTIONAL { "
				+ "?Knows <http://wiki/property/Birth_date> ?Knows_0x2e_Birth_date . " + " } . " + " } " + "\r\n } "
				+ "ORDER BY ASC(?_X_) ASC(?Knows_0x2e_Birth_date) ASC(?Birth_date) ASC(?Knows) ";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	/**
	 * Printing one property twice with different "#" units gives indexed variables _0x24_0 and
	 * _0x24_1 in printout order, one triple each. Both triples are required because Height is also
	 * a "+" condition.
	 */
	@Test
	public void testPrintoutTwiceWithUnits() throws Exception {
        String text = "[[Category:Person]]\r\n" + "[[Height::+]]";
        final ASTAsk ast = AskParser.parse(text, "en");
        List<String> printOuts = new ArrayList<String>();
        // The two entries differ only in the unit after "#", and both name Height.
        printOuts.add("?Height#cm");
        printOuts.add("?Height#m");
        final AskParams askParams = AskParams.parseParams(printOuts);
        Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
        String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        checkSPARQLSyntax(actual);
        // The first printout gets index 0 and the second index 1, each appended to Height after
        // _0x24_. That gives two required triples, one per index, both on the same property IRI.
        String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_ ?Height_0x24_0 ?Height_0x24_1" + "\r\n WHERE { " + "\r\n	{ "
				+ "?_X_ rdf:type <http://wiki/category/Person> . " + "?_X_ <http://wiki/property/Height> ?Height_0x24_0 . "
				+ "?_X_ <http://wiki/property/Height> ?Height_0x24_1 . " + " } " + "\r\n } "
				+ "ORDER BY ASC(?_X_) ASC(?Height_0x24_0) ASC(?Height_0x24_1)";
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * Without the Height condition, the two indexed triples from testPrintoutTwiceWithUnits become OPTIONAL.
	 */
	@Test
	public void testPrintoutTwiceWithUnitsOptional() throws Exception {
        // Only a category condition, with no Height condition.
        final String text = "[[Category:Person]]\r\n";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		printOuts.add("?Height#cm");
		printOuts.add("?Height#m");
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        checkSPARQLSyntax(actual);
		// The query binds neither Height variable, so each indexed triple goes into its own
		// OPTIONAL block after the category triple.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_ ?Height_0x24_0 ?Height_0x24_1" + "\r\n WHERE { " + "\r\n	{ "
                + "?_X_ rdf:type <http://wiki/category/Person> . " + "OPTIONAL { " + "?_X_ <http://wiki/property/Height> ?Height_0x24_0 . "
                + " } . " + "OPTIONAL { " + "?_X_ <http://wiki/property/Height> ?Height_0x24_1 . " + " } . " + " } " + "\r\n } "
                + "ORDER BY ASC(?_X_) ASC(?Height_0x24_0) ASC(?Height_0x24_1)  ";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	/**
	 * Indexing also applies to chains. The shared first hop ?Employee is a single required triple
	 * before the category, and each indexed last hop is OPTIONAL.
	 */
	@Test
	public void testIndexedChainPrintouts() throws Exception {
        final String text = "[[Category:Company]]\r\n";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		// Two chain printouts that share the first hop and differ only in their unit.
		printOuts.add("?Employee.Height#cm");
		printOuts.add("?Employee.Height#m");
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        checkSPARQLSyntax(actual);
		// The index is appended after the full chain name, giving Employee_0x2e_Height_0x24_0 and
		// Employee_0x2e_Height_0x24_1. The first-hop variable ?Employee carries no index.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_ ?Employee_0x2e_Height_0x24_0 ?Employee_0x2e_Height_0x24_1" + "\r\n WHERE { " + "\r\n	{ "
                + "?_X_ <http://wiki/property/Employee> ?Employee . " + "?_X_ rdf:type <http://wiki/category/Company> . " + "OPTIONAL { "
                + "?Employee <http://wiki/property/Height> ?Employee_0x2e_Height_0x24_0 . " + " } . " + "OPTIONAL { "
                + "?Employee <http://wiki/property/Height> ?Employee_0x2e_Height_0x24_1 . " + " } . " + " } " + "\r\n } "
                + "ORDER BY ASC(?_X_) ASC(?Employee_0x2e_Height_0x24_0) ASC(?Employee_0x2e_Height_0x24_1)   ";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	/**
	 * "~concept" without stars on a string property still gives a case-insensitive substring
	 * regex. The lower-case word is not read as a keyword.
	 */
	@Test
	public void testTildeOnStringProperty() throws Exception {
        // Whitespace and "\n" between and after the conditions are accepted.
        final String text = "[[Category:Ingredient]] \n  [[HasName::~concept]]\n";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		printOuts.add("?HasId=identifier");
		printOuts.add("?HasName");
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		// HasName is printed and also filtered, so its triple is required, and the regex FILTER
		// comes after the OPTIONAL HasId block.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_ ?HasId ?HasName" + "\n WHERE { " + "\n	{ "
                + "?_X_ rdf:type <http://wiki/category/Ingredient> . " + "?_X_ <http://wiki/property/HasName> ?HasName . " + "OPTIONAL { "
                + "?_X_ <http://wiki/property/HasId> ?HasId . " + " } . " + " FILTER (regex(str(?HasName), \"concept\", \"i\")) } " + "\n } "
                + "ORDER BY ASC(?_X_) ASC(?HasId) ASC(?HasName)   ";
        // Here the syntax check runs after the expected string is built but before the compare,
        // which has the same effect as in the other tests.
        checkSPARQLSyntax(actual);
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * A category named "Concept" stays a plain rdf:type condition. Concepts are only expanded
	 * through the "Concept:" namespace and a concept map.
	 */
	@Test
	public void testCategoryNamedConcept() throws Exception {
        // A category whose name is "Concept", with no printouts.
        final String text = "[[Category:Concept]] \n";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		// One triple only, with Concept as an ordinary category local name.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_" + "\n WHERE { " + "\n	{ " + "?_X_ rdf:type <http://wiki/category/Concept> . " + " } " + "\n } "
                + "ORDER BY ASC(?_X_)  ";
        checkSPARQLSyntax(actual);
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * The boolean-typed value "No" renders as "false"^^xsd:boolean.
	 */
	@Test
	public void testBooleanNoIsFalse() throws Exception {
        // A boolean-typed property with the value "No".
        final String text = "[[Category:Person]][[isMarried::No]] \n";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		// isMarried gives the property IsMarried and the variable ?IsMarried, and "No" becomes the
		// lexical form "false" typed xsd:boolean in an equality FILTER.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ " + "?_X_ rdf:type <http://wiki/category/Person> . "
                + "?_X_ <http://wiki/property/IsMarried> ?IsMarried . " + " FILTER (?IsMarried = \"false\"^^xsd:boolean) } " + "\r\n } "
                + "ORDER BY ASC(?_X_)   \r\n";
        checkSPARQLSyntax(actual);
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * A leading ":" before "Category:" makes the category page itself the subject of the printout,
	 * not an rdf:type condition on ?_X_.
	 */
	@Test
	public void testLeadingColonCategoryPage() throws Exception {
        // A leading colon before a "Category:" page name.
        final String text = "[[:Category:Form]] \n";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		printOuts.add("?Has default form");
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		// Category:Form becomes the IRI under /category/ and is the fixed subject. The only triple
		// is the OPTIONAL printout, and SELECT has no ?_X_.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?Has_default_form" + "\r\n WHERE { " + "\r\n	{ " + "OPTIONAL { "
                + "<http://wiki/category/Form> <http://wiki/property/Has_default_form> ?Has_default_form . " + " } . " + " } "
                + "\r\n } " + "ORDER BY ASC(?Has_default_form)   ";
        checkSPARQLSyntax(actual);
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	// Optional Type
	@Test
	public void testCategoryNameWithSlash() throws Exception {
        // A "/" inside a category name stays in the IRI. The "?Category" printout adds an OPTIONAL
        // rdf:type triple.
        final String text = "[[Category:Bugzilla/Component]]";
		final ASTAsk ast = AskParser.parse(text, "en");
		List<String> printOuts = new ArrayList<String>();
		printOuts.add("?Category");
		// "sort=_X_" sorts by the subject. ORDER BY lists ?_X_ once, in its usual first place.
		printOuts.add("sort=_X_");
		final AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // The slash in the category name is not escaped in the IRI, and ?Category is both the
        // second SELECT column and the second ORDER BY key.
        final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_ ?Category" + "\r\n WHERE { " + "\r\n	{ "
                + "?_X_ rdf:type <http://wiki/category/Bugzilla/Component> . " + "OPTIONAL { "
                + "?_X_ rdf:type  ?Category . " + " } . " + " } " + "\r\n } "
                + "ORDER BY ASC(?_X_) ASC(?Category)   \r\n";
		checkSPARQLSyntax(actual);
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	/**
	 * Repeating "?Category" gives two indexed variables, each with its own OPTIONAL rdf:type
	 * triple, after the plain printouts.
	 */
	@Test
	public void testCategoryPrintoutTwice() throws Exception {
        final String text = "[[Category:Task]]";
		final ASTAsk ast = AskParser.parse(text, "en");
		final List<String> printOuts = new ArrayList<String>();
		// These names already contain underscores, which pass unchanged into both the IRI and the
		// variable.
		printOuts.add("?Has_assignee");
		printOuts.add("?Has_due_date");
		printOuts.add("?Has_description");
		printOuts.add("?Category");
		printOuts.add("?Category");
		final AskParams askParams = AskParams.parseParams(printOuts);
		final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // The two ?Category entries become ?Category_0x24_0 and ?Category_0x24_1. The three plain
        // printouts stay unindexed because each appears once.
        final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_ ?Has_assignee ?Has_due_date ?Has_description ?Category_0x24_0 ?Category_0x24_1" + "\r\n WHERE { " + "\r\n	{ "
                + "?_X_ rdf:type <http://wiki/category/Task> . " + "OPTIONAL { " + "?_X_ <http://wiki/property/Has_assignee> ?Has_assignee . " + " } . "
                + "OPTIONAL { " + "?_X_ <http://wiki/property/Has_due_date> ?Has_due_date . " + " } . " + "OPTIONAL { "
                + "?_X_ <http://wiki/property/Has_description> ?Has_description . " + " } . " + "OPTIONAL { "
                + "?_X_ rdf:type  ?Category_0x24_0 . " + " } . " + "OPTIONAL { " + "?_X_ rdf:type  ?Category_0x24_1 . " + " } . " + " } " + "\r\n } "
                + "ORDER BY ASC(?_X_) ASC(?Has_assignee) ASC(?Has_due_date) ASC(?Has_description) ASC(?Category_0x24_0) ASC(?Category_0x24_1) ";
		checkSPARQLSyntax(actual);
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	/**
	 * OR splits the query into two branches. The category applies only to the left branch and the
	 * Started date only to the right.
	 */
	@Test
	public void testOrSplitsConditions() throws Exception {
        // Two conditions on each side of OR, and the right side adds a date in dotted form.
        final String text = "[[Category:Task]] [[Has assignee::Ingo]] OR [[Has assignee::Tom]] [[Started::1.1.1111]]";
		final ASTAsk ast = AskParser.parse(text, "en");
		final List<String> printOuts = new ArrayList<String>();
		final AskParams askParams = AskParams.parseParams(printOuts);
		final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // "1.1.1111" gives 1111-01-01T00:00:00 in an xsd:dateTime FILTER, and with day and month
        // both 1 the field order makes no difference here. Has assignee is page-typed, so each
        // side's assignee sits in its triple as an IRI.
        final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { "
				+ "\r\n	{ " + "?_X_ rdf:type <http://wiki/category/Task> . "
				+ "?_X_ <http://wiki/property/Has_assignee> <http://wiki/a/Ingo> . " + " } " + "\r\n	"
				+ "UNION { ?_X_ <http://wiki/property/Has_assignee> <http://wiki/a/Tom> . "
				+ "?_X_ <http://wiki/property/Started> ?Started . " + " FILTER (?Started = \"1111-01-01T00:00:00\""
				+ "^^xsd:dateTime) } " + "\r\n } "
				+ "ORDER BY ASC(?_X_)  ";
		checkSPARQLSyntax(actual);
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * Test the display value (here #m) is set as the filtered value instead of the
	 * 'regular' value
	 */
	@Test
	public void testDisplayUnitIsFilteredValue() throws Exception {
		// The space before "#m" is dropped. With a single printout of Height, the variable carries
		// no index suffix.
		final ASTAsk ast = AskParser.parse("[[Category:Person]] [[Height::+]]", "en");

        final List<String> printOuts = new ArrayList<String>();
        // A space separates the property name from "#m".
        printOuts.add("?Height #m");
        final AskParams askParams = AskParams.parseParams(printOuts);
        final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
        final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        
        // There is one Height triple, required by the "+" condition. No unit appears in the SPARQL
        // text, and the SELECT column is the plain ?Height.
        final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_ ?Height" + "\r\n WHERE { "
				+ "\r\n	{ " + "?_X_ rdf:type <http://wiki/category/Person> . "
				+ "?_X_ <http://wiki/property/Height> ?Height . " + " } " + "\r\n } "
				+ "ORDER BY ASC(?_X_) ASC(?Height)";
        checkSPARQLSyntax(actual);
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * A single page with no condition and no printouts gives a DESCRIBE of that page's IRI.
	 */
	@Test
	public void testSinglePageDescribe() throws Exception {
        // A single page, with no condition and no printouts.
        final String text = "[[Peter]]";
        final ASTAsk ast = AskParser.parse(text, "en");
        List<String> printOuts = new ArrayList<String>();
        final AskParams askParams = AskParams.parseParams(printOuts);
        Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
        final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // DESCRIBE takes the page IRI directly, and the expected text has no WHERE, SELECT or
        // ORDER BY.
        final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "DESCRIBE <http://wiki/a/Peter> ";
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

    /**
     * "Subproperty of" maps to rdfs:subPropertyOf instead of a /property/ IRI.
     */
    @Test
    public void testSubpropertyOfMapping() throws Exception {
        // The only condition is "+" on Subproperty of.
        final String text = "[[Subproperty of::+]]";
        final ASTAsk ast = AskParser.parse(text, "en");
        List<String> printOuts = new ArrayList<String>();
        final AskParams askParams = AskParams.parseParams(printOuts);
        Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
        final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
        // The variable keeps the name ?Subproperty_of even though the predicate is the rdfs term.
        final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
                + "?_X_ rdfs:subPropertyOf ?Subproperty_of . " + " } " + "\r\n } "
                + "ORDER BY ASC(?_X_)";
        Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
    }

	/**
	 * "Modification date" gets no such mapping and stays a /property/ IRI.
	 */
	@Test
	public void testModificationDateStaysProperty() throws Exception {
		// A "+" condition on a two-word property.
		final ASTAsk ast = AskParser.parse("[[Modification date::+]]", "en");

		final List<String> printOuts = new ArrayList<String>();
		final AskParams askParams = AskParams.parseParams(printOuts);
		final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		// "Modification date" becomes Modification_date in both the IRI and the variable.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
				+ "?_X_ <http://wiki/property/Modification_date> ?Modification_date . " + " } " + "\r\n } "
				+ "ORDER BY ASC(?_X_)";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));

	}

	/**
	 * A colon followed by a space is not a namespace separator. "Chapter 4: Test" stays one local
	 * name under /a/ with the colon kept.
	 */
	@Test
	public void testColonFollowedByWhitespace() throws Exception {
		// The page value contains a colon followed by a space.
		final ASTAsk ast = AskParser.parse("[[Testproperty::Chapter 4: Test]]", "en");

		final List<String> printOuts = new ArrayList<String>();
		final AskParams askParams = AskParams.parseParams(printOuts);
		final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		System.out.println(actual);
		// Spaces become underscores while the colon stays, giving Chapter_4:_Test.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
				+ "?_X_ <http://wiki/property/Testproperty> <http://wiki/a/Chapter_4:_Test> . " + " } " + "\r\n } "
				+ "ORDER BY ASC(?_X_)   \r\n";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));

	}

	/**
	 * A "%" in a page name is percent-encoded as "%25" in the IRI.
	 */
	@Test
	public void testPercentInPageName() throws Exception {
		// The page value contains a "%".
		final ASTAsk ast = AskParser.parse("[[Testproperty::Test%Test]]", "en");

		final List<String> printOuts = new ArrayList<String>();
		final AskParams askParams = AskParams.parseParams(printOuts);
		final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
		// "%" becomes "%25", so Test%Test is written as Test%25Test.
		final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
				+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
				+ "?_X_ <http://wiki/property/Testproperty> <http://wiki/a/Test%25Test> . " + " } " + "\r\n } "
				+ "ORDER BY ASC(?_X_)";
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));

	}

    /**
     * Jena's QueryFactory.create parses the text and throws on a syntax error, which fails the
     * calling test. The parsed query itself is discarded.
     */
    private void checkSPARQLSyntax(String queryText) throws Exception {
        // Only tests that pass their generated text here get a syntax check. The expected strings
        // themselves are never parsed.
        QueryFactory.create(queryText);
    }

	// SPARQL ASK
	@Test
	public void testSparqlAsk1() throws TripleStoreException {
		// A Help page alone gives a DESCRIBE of its /help/ IRI, just like a main-namespace page.
		try {
            // A Help-namespace page with no condition and no printouts.
            ASTAsk ast = AskParser.parse("[[Help:SMW+ 1.5.0]]", "en");
            final List<String> printOuts = new ArrayList<String>();
			final AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes, askParams);
            // The namespace prefix selects the /help/ path, the space becomes "_", and "+" and "."
            // stay as they are.
            final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " + "DESCRIBE  "
					+ "<http://wiki/help/SMW+_1.5.0>";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Here "Property" followed by "::" is a property name, not the "Property:" namespace. With a
	 * fixed page, one condition and no printouts, the result is an ASK query.
	 */
	@Test
	public void testSparqlAsk2() throws TripleStoreException {
		try {
            // A Help page subject, then a "+" condition on a property literally named Property.
            ASTAsk ast = AskParser.parse("[[Help:SMW+ 1.5.0]] [[Property::+]] ", "en");
            final List<String> printOuts = new ArrayList<String>();
			final AskParams askParams = AskParams.parseParams(printOuts);
            Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
            SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
            String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

            // The condition yields one triple from the fixed Help IRI to ?Property, inside an ASK
            // with no DISTINCT or ORDER BY.
            final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " + "ASK {" + " { "
					+ "<http://wiki/help/SMW+_1.5.0> <http://wiki/property/Property> ?Property." + " }" + " }";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * The concept has to be in ConceptCache before parsing, and its map is passed as the third
	 * parse argument. "[[Concept:...]]" expands inline into the concept's conditions, which sit in
	 * the same branch as the extra Started condition. The cache is reached through getInstance,
	 * and nothing in this class removes the entry again.
	 */
	@Test
	public void testConceptAsk() throws TripleStoreException {
		// The concept is added before parsing because the parser reads it from the map passed in.
		try {
			// Add concept to cache
			ConceptCache.getInstance().addConcept(new AskConcept("Events in Berlin", "[[Category:Event]][[located in::Berlin]]"),
					"http://wiki");
			// The map is fetched with the same base IRI used in addConcept, so it holds the
			// concept just added.
			final Map<String, AskConcept> concepts = ConceptCache.getInstance().getConceptMap("http://wiki");

			// The concept's "located in" becomes Located_in, the same name rule as a condition
			// written directly. A date without time becomes T00:00:00.
			final ASTAsk ast = AskParser.parse("[[Concept:Events in Berlin]] [[Started::June 8, 2009]] ", "en", concepts);

			final List<String> printOuts = new ArrayList<String>();
			final AskParams askParams = AskParams.parseParams(printOuts);
			final Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
			// The type lookup sees the concept's properties too, since they are part of the parse
			// tree after expansion.
			final String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			// The concept contributes the category triple and the Located_in triple with the page
			// IRI. The Started date follows as a FILTER, all in one branch with no UNION.
			final String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
					+ "SELECT DISTINCT  ?_X_" + "\r\n WHERE { " + "\r\n	{ "
					+ "?_X_ rdf:type <http://wiki/category/Event> . "
					+ "?_X_ <http://wiki/property/Located_in> <http://wiki/a/Berlin> . "
					+ "?_X_ <http://wiki/property/Started> ?Started . "
					+ " FILTER (?Started = \"2009-06-08T00:00:00\"^^xsd:dateTime) } " + "\r\n } "
					+ "ORDER BY ASC(?_X_) ";
			Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		} catch (ParseException e) {
			Assert.fail(e.getMessage());
		}
	}
}
