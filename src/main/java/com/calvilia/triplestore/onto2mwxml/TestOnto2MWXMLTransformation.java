/*
 * Defines an abstract JUnit suite that drives an ontology-to-wiki-page conversion end to end and
 * checks the generated wiki markup and XML page list. Most tests follow one path: read an ontology
 * file (format "obl" or "owl") into the shared `_proc` with the shared `_params`, then call
 * `transformOntology` into an in-memory byte stream for a language code, then inspect the bytes.
 * Reading must come before transforming, since the transform works on whatever `_proc` last read.
 * After each run, the test deletes the `.settings` file next to the source so later tests do not
 * find it. Assertions either count `page` elements through `parseXML` or search the decoded output
 * for exact substrings. `showAnnotations` chooses between the readable and the compact expected
 * forms.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Super class for test cases.
 * 
 */
public abstract class TestOnto2MWXMLTransformation {

	protected static final boolean VERBOSE = true;

	/**
	 * Shared processor used by every ontology test. It is never assigned here, so a subclass must
	 * set it before the tests run; otherwise the first `readOntology` call throws a
	 * `NullPointerException`.
	 */
	public OntologyProcessor _proc;
	/**
	 * Options passed unchanged to both `readOntology` and `transformOntology`. Subclasses fill it,
	 * so one set of tests can run under different option sets.
	 */
	public Map<Onto2MWXMLParameters, String> _params;

	/**
	 * For the `ByteArrayOutputStream` arguments used here, `toString` decodes the buffered bytes
	 * with the platform default charset. The stream stays readable afterwards.
	 */
	private static void showOutput(OutputStream os) {

		showOutput(os.toString());
	}

	private static void showOutput(String os) {

		System.out.println(os);
	}

	/**
	 * Only checks whether the key is present; its value is ignored. Tests use the result to pick
	 * which markup form they expect.
	 */
	private boolean showAnnotations() {

		return _params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_READABLE_ANNOTATION);
	}

	/**
	 * Asserts nothing about the output, so the test passes as long as reading and transforming
	 * throw no exception. Closing a `ByteArrayOutputStream` has no effect, so the later
	 * `showOutput` still sees the bytes.
	 */
	@Test
	public void testOBLInverse() throws Exception {

		String fileName = "resources/onto2mwxml/obl/invSample.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);
		os.close();

		File file = new File(fileName + ".settings");
		// `deleteOnExit` registers removal at JVM shutdown in case the immediate `delete` fails;
		// `delete` just returns false when the file does not exist, so a missing settings file is
		// not an error.
		file.deleteOnExit();
		file.delete();

		showOutput(os);
	}

	@Test
	public void transformOWLOntology() throws Exception {

		String fileName = "resources/onto2mwxml/owl/wikiexport.owl";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);
		// `parseXML` returns null if parsing fails, so a malformed dump fails here as a
		// `NullPointerException` rather than as an assertion message.
		Document d = parseXML(os.toString("UTF-8"));
		Assert.assertEquals(371, d.getElementsByTagName("page").getLength());

		// `indexOf` returns -1 when the text is absent, so `== -1` asserts absence and `> -1`
		// asserts presence throughout these tests.
		Assert.assertTrue("OWL thing must not be in wiki dump",
				os.toString("UTF-8").indexOf("[[Category:Thing]]") == -1);
		String bundleID = "http://www.wiki.example";
		// The expected text is the ask-query opener, the English name of the bundle-membership
		// property, `::`, the bundle URI, `]]` and a newline. The query must therefore end its
		// condition line right after the bundle URI.
		Assert.assertTrue("ask query for bundle missing", os
				.toString("UTF-8")
				.indexOf(
						"{{#ask: [[" + SemanticVocabulary.PART_OF_BUNDLE.getTranslation("en") + "::"
								+ bundleID + "]]\n") > -1);

	}

	@Test
	public void transformNastyOBLOntology() throws Exception {

		String fileName = "resources/onto2mwxml/obl/nastyOntology1.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		// Only reaching this line matters: the assertion itself always holds, and the real check
		// is that the transform did not throw.
		Assert.assertTrue("No Exception must be thrown", true);
		Assert.assertTrue("OWL thing must not be in wiki dump",
				os.toString().indexOf("[[Category:Thing]]") == -1);

	}

	@Test
	public void transformOBLOntology() throws Exception {

		String fileName = "resources/onto2mwxml/obl/ProcessInformation.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		Document d = parseXML(os.toString("UTF-8"));
		Assert.assertEquals(30, d.getElementsByTagName("page").getLength());

		Assert.assertTrue("OWL thing must not be in wiki dump",
				os.toString().indexOf("[[Category:Thing]]") == -1);
		showOutput(os);
		String bundleID = "http://VISION/Domain/ProcessInformation";
		// First checks that some ask query on the bundle property exists, in exact case, whatever
		// URI follows.
		Assert.assertTrue(
				"ask query for bundle missing",
				os.toString("UTF-8").indexOf(
						"{{#ask: [[" + SemanticVocabulary.PART_OF_BUNDLE.getTranslation("en") + "::") > -1);
		Assert.assertTrue(
				"ask query for bundle missing",
				os.toString("UTF-8").toLowerCase().indexOf(
						("{{#ask: [[" + SemanticVocabulary.PART_OF_BUNDLE.getTranslation("en") + "::" + bundleID + "]]").toLowerCase()) > -1);
	}

	@Test
	public void transformOBLOntologyGerman() throws Exception {

		String fileName = "resources/onto2mwxml/obl/ProcessInformation.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Same ontology as the English test, but with language "de". The page count stays 30,
		// while namespace prefixes and property names switch to their German forms, as the
		// following searches expect.
		_proc.transformOntology(os, "de", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		Document d = parseXML(os.toString("UTF-8"));
		Assert.assertEquals(30, d.getElementsByTagName("page").getLength());

		Assert.assertTrue("Kategorie not found in wiki dump",
				os.toString().indexOf("[[Kategorie:") > -1);
		Assert.assertTrue("'Attribut' not found in wiki dump",
				os.toString().indexOf("[[Ontologie URI:") > -1);
		Assert.assertTrue("'Teil des Pakets' not found in wiki dump",
				os.toString().indexOf("[[Teil des Pakets::") > -1);
		Assert.assertTrue("'Attribut' not found in wiki dump",
				os.toString().indexOf("page><title>Kategorie:") > -1);
		Assert.assertTrue("'Attribut' not found in wiki dump",
				os.toString().indexOf("page><title>Attribut:") > -1);

	}

	@Test
	// Support for Bundle(ID):
	// The URI of the Bundle should be exported into the ontology wiki as the
	// property "Ontology URI"
	public void testOntoUriForBundle() throws Exception {

		String fileName = "resources/onto2mwxml/obl/ProcessInformation.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);
		Assert.assertTrue(
				"ask query for bundle missing",
				os.toString("UTF-8").indexOf(
						"[[Ontology URI::http://VISION/Domain/ProcessInformation") > -1);

	}

	@Test
	public void testOblWithImportStatment() throws Exception {

		String fileName = "resources/onto2mwxml/obl/wikiOntologyNoMappingButImport.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// The literal text `Category:;` appears when a category name before a semicolon separator
		// is empty, so its absence means every category reference produced from the import has a
		// name.
		Assert.assertTrue(os.toString().indexOf("Category:;") == -1);

	}

    @Test
    public void testOwlWithResolvingImportStatment() throws Exception {

        String fileName = "resources/onto2mwxml/owl/SpatialRelations.owl";
        _proc.readOntology(new File(fileName), "owl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);

        File file = new File(fileName + ".settings");
        file.deleteOnExit();
        file.delete();

        showOutput(os);

        Assert.assertTrue(os.toString().indexOf("Category:;") == -1);

    }

	@Test
	public void testInstanceLevelFactsOBL() throws Exception {

		String fileName = "resources/onto2mwxml/obl/ProcessInformation.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// Uses `> 0` instead of `> -1`, which also rejects a match at offset 0. Since the output
		// starts with XML markup, this amounts to a presence check.
		Assert.assertTrue(os.toString().indexOf(
				"[[Processinformation/name::Beispielprozess") > 0);
        Assert.assertTrue(os.toString().indexOf("[[Processinformation/name::Fact for Class") > 0);
        Assert.assertTrue(os.toString().indexOf(
                "[[Processinformation/name::Fact for Property") > 0);
		Assert.assertTrue(os.toString().indexOf("[[Processinformation/id::1.1") > 0);
	}

	@Test
	public void testInstanceLevelFactsOWL() throws Exception {

		String fileName = "resources/onto2mwxml/owl/wikiexport.owl";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// The same facts as in the OBL variant are expected here, but under the `Foo/` prefix
		// instead of `Processinformation/`. The prefix follows the ontology the facts come from.
		Assert.assertTrue(os.toString().indexOf("[[Foo/name::Fact for Class") > -1);
		Assert.assertTrue(os.toString().indexOf("[[Foo/name::Fact for Property") > -1);
		Assert.assertTrue(os.toString().indexOf("[[Foo/name::Beispielprozess") > -1);
		Assert.assertTrue(os.toString().indexOf("[[Foo/id::1.1") > -1);
	}
	
	/**
	 * Parses the whole string as one XML document. Any configuration, parse or I/O failure is only
	 * printed to standard error and yields null, so callers that use the result must have
	 * well-formed input.
	 */
	protected Document parseXML(String xml) {

		Document doc = null;
		DocumentBuilderFactory factory;
		try {
			factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;

			db = factory.newDocumentBuilder();

			// `getBytes()` encodes with the platform default charset; the parser then works from
			// the bytes and the XML declaration, if any.
			doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
		} catch (ParserConfigurationException e) {
			System.err.println(e);
		} catch (SAXException e) {
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}

		return doc;
	}

	@Test
	public void testConvertTitle() {

        // Traces `convertTitle`: in `h u g  o  `, the first letter is capitalised, each run of
        // spaces becomes one underscore and trailing spaces are dropped, giving `H_u_g_o`.
        Assert.assertEquals("H_u_g_o", MWOntologyTransformer.convertTitle("h u g  o  "));
		// Here the `%` is removed but the following `20` is kept as text, so `%20` is not decoded
		// by `convertTitle`: `h u%20g  o  ` becomes `H_u_20g_o`.
		Assert.assertEquals("H_u_20g_o", MWOntologyTransformer.convertTitle("h u%20g  o  "));
        
        // `getTitle` takes the part after `#`. An encoded space, a literal space and an underscore
        // all end up as the same `Geographic_Region`, prefixed with the generated namespace
        // `Ns1/`.
        Assert.assertEquals("Ns1/Geographic_Region",
                MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://www.bundle.org/namespace#Geographic%20Region")));
        Assert.assertEquals("Ns1/Geographic_Region",
                MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://www.bundle.org/namespace#Geographic_Region")));
        Assert.assertEquals("Ns1/Geographic_Region",
                MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://www.bundle.org/namespace#Geographic Region")));

        Assert.assertEquals("Ns1/Geographic_Region",
                MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://www.bundle.org/namespace/Geographic%20Region")));
        // Without a `#`, the last path segment is used. Its first letter keeps its case, so
        // `geographic_Region` stays lower-case after the prefix.
        Assert.assertEquals("Ns1/geographic_Region",
                MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://www.bundle.org/namespace/geographic_Region")));
        Assert.assertEquals("Ns1/Geographic_Region",
                MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://www.bundle.org/namespace/Geographic Region")));
        // A URI with no path or fragment falls back to the host name, giving `Ns1/foo.org`.
        Assert.assertEquals("Ns1/foo.org", MWOntologyTransformer.getTitle(ResourceFactory.createResource("http://foo.org")));
        Resource anonResource = ResourceFactory.createResource();
        // A blank node has no URI; its title is the node's label string with every colon replaced
        // by an underscore.
        Assert.assertEquals(anonResource.getId().getLabelString().replaceAll("\\:", "_"),MWOntologyTransformer.getTitle(anonResource));
	}

	@Test
	public void testResolveInternalConflicts() throws Exception {

		String fileName = "resources/onto2mwxml/obl/conflicts.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);
		// The ontology has classes with the same local name in different namespaces. Each gets its
		// own prefix (Ns1, Ns2, Ns3), while the uniquely named super class keeps the
		// ontology-derived prefix.
		Assert.assertTrue(os.toString().indexOf(
				"<page><title>Category:Conflicts/SuperClass</title>") > 0);
		Assert.assertTrue(os.toString().indexOf("<page><title>Category:Ns1/Class</title>") > 0);
		Assert.assertTrue(os.toString().indexOf("<page><title>Category:Ns2/Class</title>") > 0);
		Assert.assertTrue(os.toString().indexOf("<page><title>Category:Ns3/Class</title>") > 0);
		// `Instance` and `instance` must both get pages, so titles that differ only in letter case
		// count as different titles.
		Assert.assertTrue(os.toString().indexOf("<page><title>Ns1/Instance</title>") > 0);
		Assert.assertTrue(os.toString().indexOf("<page><title>Ns1/instance</title>") > 0);
	}

	@Test
	public void testDomainAndRange() throws Exception {

		String fileName = "resources/onto2mwxml/owl/domainAndRangeNightmare.owl";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);
		os.close();

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// Each domain/range pairing becomes its own annotation. `gd1` and `gd2` are each paired
		// with `gr1` and `gr2`, giving four lines, and `ld1` is paired with `lr1`, `lr2`, `gr1`
		// and `gr2`, giving four more.
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/gd1; Category:Domainandrangenightmare/gr1") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/gd1; Category:Domainandrangenightmare/gr2") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/gd2; Category:Domainandrangenightmare/gr1") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/gd2; Category:Domainandrangenightmare/gr2") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/ld1; Category:Domainandrangenightmare/lr1") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/ld1; Category:Domainandrangenightmare/lr2") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/ld1; Category:Domainandrangenightmare/gr1") > 0);
		Assert.assertTrue(os
				.toString()
				.indexOf(
						"[[Has domain and range::Category:Domainandrangenightmare/ld1; Category:Domainandrangenightmare/gr2") > 0);
	}

	@Test
	public void testNoOwlThing() throws Exception {

		String fileName = "resources/onto2mwxml/owl/geopolitical.owl";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// Checks both the plain and the `Owl/`-prefixed category form, so neither spelling of the
		// top class may be emitted.
		Assert.assertTrue("OWL thing must not be in wiki dump",
				os.toString().indexOf("[[Category:Thing]]") == -1);
		Assert.assertTrue("OWL thing must not be in wiki dump",
				os.toString().indexOf("[[Category:Owl/Thing]]") == -1);
	}

	@Test
	public void testSimplyfiedAnnotations() throws Exception {

		String fileName = "resources/onto2mwxml/owl/geopolitical.owl";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// single cardinality
		Assert.assertTrue(!showAnnotations()
				|| os.toString().indexOf(
						"\n* hasBorderWith: [[Geopolitical/hasBorderWith::Geopolitical/Germany|Germany]]") > -1);
		Assert.assertTrue(
				showAnnotations() || os.toString()
						.indexOf("[[Geopolitical/hasBorderWith::Geopolitical/Germany| ]]") > -1);

		// multiple cardinality
		Assert.assertTrue(!showAnnotations()
				|| os.toString().indexOf(
						"\n* hasBorderWith: [[Geopolitical/hasBorderWith::Geopolitical/Uganda|Uganda]]") > -1);
		Assert.assertTrue(
				showAnnotations() || os.toString()
						.indexOf("[[Geopolitical/hasBorderWith::Geopolitical/Uganda| ]]") > -1);

		// data value assignment
		Assert.assertTrue(!showAnnotations()
				|| os.toString().indexOf("\n* validSince: [[Geopolitical/validSince::1985]]") > -1);
		Assert.assertTrue(showAnnotations() || os.toString()
				.indexOf("[[Geopolitical/validSince::1985| ]]") > -1);

		// In either mode, bullet labels use the bare property name: `* hasBorderWith:` is allowed,
		// but `* Geopolitical/hasBorderWith:` must never appear.
		Assert.assertTrue(os.toString().indexOf(
				"* Geopolitical/hasBorderWith: [[Geopolitical/hasBorderWith::Geopolitical/Germany]]") == -1);
		Assert.assertTrue(os.toString().indexOf(
				"* Geopolitical/hasBorderWith: [[Geopolitical/hasBorderWith::Geopolitical/Uganda]]") == -1);
		Assert.assertTrue(os.toString().indexOf(
				"* Geopolitical/validSince: [[Geopolitical/validSince::1985]]") == -1);
	}

	@Test
	public void testGetTitle() throws Exception {

		// Each line of the sample file is expected to hold at least two tab-separated columns; the
		// second column is the URI to convert.
		BufferedReader reader = new BufferedReader(new FileReader(
				"resources/onto2mwxml/obl/sampleUris.txt"));
		String line;
		try {
		while ((line = reader.readLine()) != null) {
			String[] elements = line.split("\t");

			// The computed title is only printed next to its URI, not compared, so this test
			// mainly shows the mapping for inspection.
			if (elements.length > 1) {
				System.out.println(MWOntologyTransformer.getTitle(ResourceFactory
						.createResource(elements[1]))
						+ "\t" + elements[1]);
			} else {
                // A line with one column, including an empty line (where `split` returns one empty
                // element), still prints its title and then fails the test.
                System.out.println(MWOntologyTransformer.getTitle(ResourceFactory
                        .createResource(elements[0]))
                        + "\t" + elements[0]);

				Assert.assertTrue("Wrong sampleUris.txt file", false);
			}
		}
		} finally {
			reader.close();
		}
	}

	@Test
	public void transformOBLMultiRanges() throws Exception {

		String fileName = "resources/onto2mwxml/obl/multiRanges.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// Each expected annotation pairs one domain with one range. `Actor2` appears with both
		// `Actor` and `Actor2` as ranges, so every domain/range combination is written out.
		Assert.assertTrue(
				"Missing Domain and Range annot",
				os
						.toString()
						.indexOf(
								"[[Has domain and range::Category:Multiranges/ContextualizedMedication; Category:Multiranges/ContextualizedMedication") > -1);
		Assert.assertTrue(
				"Missing Domain and Range annot",
				os
						.toString()
						.indexOf(
								"[[Has domain and range::Category:Multiranges/Actor; Category:Multiranges/Actor") > -1);
		Assert.assertTrue(
				"Missing Domain and Range annot",
				os
						.toString()
						.indexOf(
								"[[Has domain and range::Category:Multiranges/DesignationType; Category:Multiranges/DesignationType") > -1);
		Assert.assertTrue(
				"Missing Domain and Range annot",
				os
						.toString()
						.indexOf(
								"[[Has domain and range::Category:Multiranges/Actor2; Category:Multiranges/Actor") > -1);
		Assert.assertTrue(
				"Missing Domain and Range annot",
				os
						.toString()
						.indexOf(
								"[[Has domain and range::Category:Multiranges/Actor2; Category:Multiranges/Actor2") > -1);
		// `split(...).length - 1` counts occurrences. For example, text containing `Has
		// type::String` once splits into two pieces, giving 2 - 1 = 1. The count is exact only
		// while the text does not end with the pattern, because `split` drops trailing empty
		// strings; here the output ends with XML closing tags.
		Assert.assertEquals("Missing Type:String", 1, os.toString().split("Has type::String").length - 1);
		Assert.assertEquals("Missing Type:Page", 1, os.toString().split("Has type::Page").length - 1);
		Assert.assertTrue("Missing Domain and Range annot", os.toString().indexOf("[[Has domain and range::Category:Multiranges/VolumeUnit") > -1);
		Assert.assertTrue("Missing Domain and Range annot", os.toString().indexOf("[[Has domain and range::Category:Multiranges/VitalSign") > -1);
		Assert.assertTrue("Missing Domain and Range annot", os.toString().indexOf("[[Has domain and range::Category:Multiranges/UnitOfMeasure") > -1);
	}

	@Test
	public void transformDomainRangeOBL() throws Exception {

		_proc.readOntology(
				new File("resources/onto2mwxml/obl/ProcessInformation.obl"), "obl", "",
				_params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File("resources/onto2mwxml/obl/ProcessInformation.obl.settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// Three numbered variants of the same control/process pair are checked, so each property
		// keeps its own domain and range and none are mixed between them.
		Assert
				.assertTrue(
						"Missing Domain and Range annot",
						os
								.toString()
								.indexOf(
										"[[Has domain and range::Category:Processinformation/ProcessControl; Category:Processinformation/Process") > -1);
		Assert
				.assertTrue(
						"Missing Domain and Range annot",
						os
								.toString()
								.indexOf(
										"[[Has domain and range::Category:Processinformation/ProcessControl2; Category:Processinformation/Process2") > -1);
		Assert
				.assertTrue(
						"Missing Domain and Range annot",
						os
								.toString()
								.indexOf(
										"[[Has domain and range::Category:Processinformation/ProcessControl3; Category:Processinformation/Process3") > -1);

	}

	@Test
	public void transformOBLMultiTypes() throws Exception {

		String fileName = "resources/onto2mwxml/obl/multiTypes.obl";
		_proc.readOntology(new File(fileName), "obl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);

		// Two properties per type are expected. The warnings show that a property with several
		// types is reported in the output text rather than rejected.
		Assert.assertEquals("Missing Type:String", 2, os.toString().split("Has type::String").length - 1);
		Assert.assertEquals("Missing Type:Number", 2, os.toString().split("Has type::Number").length - 1);
		Assert.assertEquals("Missing Type:Page", 2, os.toString().split("Has type::Page").length - 1);
		Assert.assertTrue("Missing WARNING message", os.toString().indexOf("WARNING: Property ") > -1);
		Assert.assertTrue("Missing WARNING message", os.toString().indexOf(" has multiple types. This is not supported by SMW.") > -1);
	}

	@Test
	public void transformOWLwithMissingClassAssertions() throws Exception {

		String fileName = "resources/onto2mwxml/owl/Celebrities-v02.owl";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);
		Assert.assertTrue(os.toString().indexOf(
				"<page><title>Category:Celebrities-v02/Actor</title>") > -1);
	}
	
	@Test
	public void testMultipleNamespaces() throws Exception {

		String fileName = "resources/onto2mwxml/owl/foaf.rdf";
		_proc.readOntology(new File(fileName), "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);

		File file = new File(fileName + ".settings");
		file.deleteOnExit();
		file.delete();

		showOutput(os);
		// as it is not decided, in which ont the class is created, its title is not fixed
		// possible titles: <title>Category:Ns1/SpatialThing</title> or <title>Category:Ns2/SpatialThing</title>
		Assert.assertTrue(os.toString().indexOf(
				"<page><title>Category:Ns1/SpatialThing</title>") >-1
				|| os.toString().indexOf(
            "<page><title>Category:Ns2/SpatialThing</title>") >-1);

        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Category:Ns1/Person</title>") >-1
                || os.toString().indexOf(
            "<page><title>Category:Ns2/Person</title>") >-1);
        
        // Person and SpatialThing must not share the same namespace
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Category:Ns1/Person</title>") <= -1
                || os.toString().indexOf(
            "<page><title>Category:Ns1/SpatialThing</title>") <= -1);
        
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Category:Ns2/Person</title>") <= -1
                || os.toString().indexOf(
            "<page><title>Category:Ns2/SpatialThing</title>") <= -1);
	}
	
	@Test
    public void testRDFS_Literal() throws Exception {

        String fileName = "resources/onto2mwxml/owl/foaf.rdf";
        _proc.readOntology(new File(fileName), "owl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);

        File file = new File(fileName + ".settings");
        file.deleteOnExit();
        file.delete();

        showOutput(os);
        // test case 1: rdfs:Literal has to be filtered
        Assert.assertTrue(!showAnnotations() || os.toString().indexOf(
                "[[Has domain and range::Category:Foaf/Agent; Category:Rdfs/Literal]]\n* Has type: [[Has type::Page") == -1);
        Assert.assertTrue(showAnnotations() || os.toString().indexOf(
                "[[Has domain and range::Category:Foaf/Agent; Category:Rdfs/Literal| ]] [[Has type::Page") == -1);
        
        // test case 2: rdfs:Literal has to be renamed to String in the range of foaf:Agent
        Assert.assertTrue(!showAnnotations() || os.toString().indexOf(
                "[[Has domain and range::Category:Foaf/Agent]]\n* Has type: [[Has type::String") > -1);
        Assert.assertTrue(showAnnotations() || os.toString().indexOf(
                "[[Has domain and range::Category:Foaf/Agent| ]]\t[[Has type::String") > -1);

    }
	
	@Test
    public void testNoRdfsClass() throws Exception {

        String fileName = "resources/onto2mwxml/owl/foaf.rdf";
        _proc.readOntology(new File(fileName), "owl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);

        File file = new File(fileName + ".settings");
        file.deleteOnExit();
        file.delete();

        showOutput(os);
        Document d = parseXML(os.toString("UTF-8"));
        // The exact page count fixes how many classes, properties and instances are emitted from
        // this vocabulary, once excluded terms such as the RDFS class are left out.
        Assert.assertEquals(84, d.getElementsByTagName("page").getLength());
        Assert.assertTrue("rdfs:Class must not occur in wiki dump",
                os.toString().indexOf("[[Category:Rdfs/Class]]") == -1);
    }
	
	@Test
    public void testAnnotationProperties() throws Exception {

        String fileName = "resources/onto2mwxml/owl/foaf.rdf";
        _proc.readOntology(new File(fileName), "owl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);

        File file = new File(fileName + ".settings");
        file.deleteOnExit();
        file.delete();

        showOutput(os);
        // Annotation properties from other vocabularies in the file get property pages under their
        // own prefixes, such as `Dc/`, `Wot/` and `Vs/`.
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Dc/description</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Dc/title</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Dc/date</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Wot/assurance</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Wot/src_assurance</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Vs/term_status</title>") > -1);
	}
	
	@Test
    public void testPropsWithParameters() throws Exception {

        String fileName = "resources/onto2mwxml/obl/ontoWithParameterizedProperties.obl";
        _proc.readOntology(new File(fileName), "obl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);

        File file = new File(fileName + ".settings");
        file.deleteOnExit();
        file.delete();

        // Passes whenever reading and transforming the parameterised ontology complete without an
        // exception.
        Assert.assertTrue(true);
    }
	
	@Test
    public void testPunning() throws Exception {

        String fileName = "resources/onto2mwxml/obl/punning.obl";
        _proc.readOntology(new File(fileName), "obl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);

        File file = new File(fileName + ".settings");
        file.deleteOnExit();
        file.delete();

        showOutput(os);
        // The same name is used as a class and as a property. Each must appear only as a Category
        // or Property page with its own annotation, never as a plain page.
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Category:Ns1/Person</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "<page><title>Property:Ns1/kennt</title>") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "[[Ns1/istWichtigeKlasse::true") > -1);
        Assert.assertTrue(os.toString().indexOf(
                "[[Ns1/istWichtigeProperty::true") > -1);
        Assert.assertTrue(os.toString().indexOf(
        "<page><title>Ns1/Person</title>") == -1);
        Assert.assertTrue(os.toString().indexOf(
        "<page><title>Ns1/kennt</title>") == -1);
    }
	
	@Test
    public void testFullDetails() throws Exception {

        // create a new settings file for a given ontology
        String fileName="resources/onto2mwxml/owl/foaf.rdf";
        // Unlike the other tests, the settings file is created beside the ontology before reading,
        // by copying a sample, so the processor finds a prepared settings file.
        String settingsFile=fileName+".settings";
        File sourceFile = new File("resources/onto2mwxml/sample.settings");
        File destFile = new File(settingsFile);
        if (!destFile.exists())
        {
            destFile.createNewFile();
        }
        copyFile(sourceFile, destFile);

        _proc.readOntology(new File(fileName), "owl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);
        
        // read and show the settings
        BufferedReader f = new BufferedReader(new FileReader(settingsFile));
        StringBuilder buf = new StringBuilder();
        String line = f.readLine();
        while (line != null) {
            buf.append(line).append('\n');
            line = f.readLine();
        }
        f.close();
        String settings = buf.toString();
        showOutput(settings);

        for (int i = 1; i < 17; i++) {
            // `i + ""` turns the number into a string first, so the rest concatenates: i = 1 gives
            // `111` and i = 12 gives `121212`. Without the empty string, `i + i + i` would add to
            // 3 or 36. The loop covers 1 to 16.
            Assert.assertTrue("Did not find pattern '" + i + i + i + "'", settings.indexOf(i + "" + i + i + "") > -1);
        }

        // show the ontoMWObject
        showOutput(os);
        for (int i = 1; i < 17; i++) {
            // The same sixteen patterns must also reach the generated pages, so each sample
            // setting ends up in the output.
            Assert.assertTrue("Did not find pattern '" + i + i + i + "'", os.toString().indexOf(i + "" + i + i + "") > -1);
        }

        // delete the generated settings file
        File file = new File(settingsFile);
        // Removes the settings file this test created, so tests that expect no settings file are
        // not affected.
        file.deleteOnExit();
        file.delete();
    }
	
	@Test
    public void testFullDetailsForOntoBundle() throws Exception {

        // create a new settings file for a given ontology
        String fileName="resources/onto2mwxml/obl/cdcol.obl";
        String settingsFile=fileName+".settings";
        File sourceFile = new File("resources/onto2mwxml/cdcol.settings");
        File destFile = new File(settingsFile);
        if (!destFile.exists())
        {
            destFile.createNewFile();
        }
        copyFile(sourceFile, destFile);

        _proc.readOntology(new File(fileName), "obl", "", _params);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        _proc.transformOntology(os, "en", _params);
        
        // read and show the settings
        BufferedReader f = new BufferedReader(new FileReader(settingsFile));
        StringBuilder buf = new StringBuilder();
        String line = f.readLine();
        while (line != null) {
            buf.append(line).append('\n');
            line = f.readLine();
        }
        f.close();
        String settings = buf.toString();
        showOutput(settings);
        // check the deploy descriptor in the settings (a JSON object has no fixed key order)
        Assert.assertTrue(new JSONObject(settings).getJSONObject("deploydescriptor").similar(new JSONObject("{\n" +
        		"    \"id\": \"http://customer.example/ontologies/semwiki_en\",\n" +
        		"    \"dependencies\": [[\n" +
        		"      [\"www.vendor.example_ontologies_mdm\"],\n" +
        		"      \"1.2.0\",\n" +
        		"      \"\",\n" +
        		"      false\n" +
        		"    ]],\n" +
        		"    \"description\": \"Sample description for the XXX schema.\",\n" +
        		"    \"instdir\": \"extensions/customer.example_ontologies_semwiki_en\",\n" +
        		"    \"maintainer\": \"Sample Org\",\n" +
        		"    \"version\": \"1.0.0\"}")));

        // show the ontoMWObject
        showOutput(os);
        // The five bundle detail lines must appear in exactly this order, one per line. The
        // dependency entry is flattened to name, version and the empty third field, joined by
        // semicolons.
        Assert.assertTrue(os.toString().indexOf("* Ontology version: [[Ontology version::1.0.0]]\n" +
                "* Installation dir: [[Installation dir::extensions/customer.example_ontologies_semwiki_en]]\n" +
                "* Maintainer: [[Maintainer::Sample Org]]\n" +
                "* Dependency: [[Dependency::www.vendor.example_ontologies_mdm;1.2.0;]]\n" +
                "* Rationale: [[Rationale::Sample description for the XXX schema.]]") > -1);

        // delete the generated settings file
        File file = new File(settingsFile);
        file.deleteOnExit();
        file.delete();
    }
	
	/**
	 * Copies the file in 4096-byte chunks. `read` returns -1 at the end, and only `bufferLength`
	 * bytes are written per chunk because the last chunk is usually partial. `FileOutputStream`
	 * truncates an existing destination, so it is fully overwritten.
	 */
	private void copyFile(File sourceFile, File destFile) throws FileNotFoundException, IOException {

		FileInputStream source = null;
		FileOutputStream destination = null;
		try {
			source = new FileInputStream(sourceFile);
			destination = new FileOutputStream(destFile);
			byte[] buffer = new byte[4096];
			int bufferLength;
			while ((bufferLength = source.read(buffer)) != -1) {
				destination.write(buffer, 0, bufferLength);
			}
		} finally {
			// Each stream is closed in its own try block with close errors ignored, so a failure
			// closing one still lets the other close and does not replace an exception from the
			// copy loop.
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {

				}
			}
			if (destination != null) {
				try {
					destination.close();
				} catch (IOException e) {

				}
			}

		}
	}

	@Test
	public void testOwlWithNonResolvingImportStatment() throws Exception {
	}
	
	/**
	 * Runs one read-and-transform outside JUnit with an empty option map, so the
	 * readable-annotation option is off, and prints the resulting dump.
	 */
	public static void main(String[] args) throws Exception {

		OntologyProcessor proc = new OntologyProcessor();

		Map<Onto2MWXMLParameters, String> params = new HashMap<Onto2MWXMLParameters, String>();
		
		proc.readOntology(new File("c:\\temp\\cdcol.obl"), "obl", "", params);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		proc.transformOntology(os, "en", params);

		System.out.println(os);

	}
	
	@Test
	public void testRangeOnlyPropertyWithRepeatedRange() throws Exception {
		// Builds an ontology in a fresh temporary directory. Property `p` has range `B` and also a
		// range that is the union of `A` and `B`, so `B` is reached twice as a range.
		File dir = Files.createTempDirectory("o2m").toFile();
		File f = new File(dir, "t.owl");
		Files.write(f.toPath(), ("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:owl='http://www.w3.org/2002/07/owl#'>"
				+ "<owl:Ontology rdf:about='http://x.example/t'/>"
				+ "<owl:Class rdf:about='http://x.example/t#A'/><owl:Class rdf:about='http://x.example/t#B'/>"
				+ "<owl:ObjectProperty rdf:about='http://x.example/t#p'><rdfs:range rdf:resource='http://x.example/t#B'/>"
				+ "<rdfs:range><owl:Class><owl:unionOf rdf:parseType='Collection'><owl:Class rdf:about='http://x.example/t#A'/>"
				+ "<owl:Class rdf:about='http://x.example/t#B'/></owl:unionOf></owl:Class></rdfs:range></owl:ObjectProperty>"
				+ "</rdf:RDF>").getBytes("UTF-8"));
		_proc.readOntology(f, "owl", "", _params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_proc.transformOntology(os, "en", _params);
		// Only requires that at least one property page title appears, so the transform must not
		// drop the property or fail on the repeated range.
		Assert.assertTrue(os.toString("UTF-8").contains("Property:"));
		// Deletes each file in the temporary directory first, because `File.delete` removes a
		// directory only when it is empty.
		for (File x : dir.listFiles()) x.delete();
		dir.delete();
	}
}
