/*
 * Shared JUnit tests that load N3 files into named graphs through a triple store driver, export
 * every graph to TriX with GraphFileUtils, and check each exported graph against the store.
 * Subclasses only assign _driver in a @Before method, and the inherited tests then run against it.
 * Each check reparses the whole TriX text and compares the named graph with the driver's model.
 */
package com.calvilia.triplestore.trixexport;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;

import de.fuberlin.wiwiss.ng4j.NamedGraphSet;
import de.fuberlin.wiwiss.ng4j.impl.NamedGraphSetImpl;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

public abstract class TriXExportTester {

    // our test driver
    protected ITripleStoreDriver _driver;

    /**
     * Graph names double as lookup keys in the reparsed TriX, so they must match the uri text
     * written for each graph; this one is not an http URI.
     */
    protected static final String GRAPH1_URI = "obl:reserved:defaultModule";

    protected static final String GRAPH2_URI = "http://provenance.org/";

    /**
     * Creates the graph before loading, then streams the file into it as N3; try-with-resources
     * closes the file even when loading throws.
     */
    protected void loadDataIntoGraph(String graph, String fileName) throws TripleStoreException,
            IOException {
        _driver.createGraph(graph);
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
            _driver.loadOntology(graph, in, "N3");
        }

        System.out.println(Arrays.asList(_driver.getGraphs()));
    }

    @Test
    public void testOneGraph() throws Exception {
        // load data
        loadDataIntoGraph(GRAPH1_URI,
                "resources/lod_wiki_tests/OntologyBrowserSparql/PersonGraph.n3");
        Writer w = new StringWriter();

        // do export
        GraphFileUtils.saveAllGraphsAsTrix(_driver.getModelMaker(), w);
        System.out.println(w.toString());
        Assert.assertTrue(checkIfModelsIsomorph(w, GRAPH1_URI));

    }

    @Test
    public void testMultipleGraphs() throws Exception {
        // load data
        loadDataIntoGraph(GRAPH1_URI,
                "resources/lod_wiki_tests/OntologyBrowserSparql/PersonGraph.n3");
        loadDataIntoGraph(GRAPH2_URI,
                "resources/lod_wiki_tests/OntologyBrowserSparql/ProvenanceGraph.n3");

        Writer w = new StringWriter();

        // do export
        GraphFileUtils.saveAllGraphsAsTrix(_driver.getModelMaker(), w);

        // print
        System.out.println(w.toString());
        Assert.assertTrue(checkIfModelsIsomorph(w, GRAPH1_URI));
        Assert.assertTrue(checkIfModelsIsomorph(w, GRAPH2_URI));
    }

    /**
     * Loads only the second graph, so the export holds a single graph named by an http URI.
     */
    @Test
    public void testOneGraph2() throws Exception {
        // load data
        
        loadDataIntoGraph(GRAPH2_URI,
                "resources/lod_wiki_tests/OntologyBrowserSparql/ProvenanceGraph.n3");


        Writer w = new StringWriter();

        // do export
        GraphFileUtils.saveAllGraphsAsTrix(_driver.getModelMaker(), w);
        System.out.println(w.toString());
        Assert.assertTrue(checkIfModelsIsomorph(w, GRAPH2_URI));

    }

    /**
     * Deserializes Trix file and compares with model in the triple store.
     * 
     * @param w
     * @param graphUri
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    protected boolean checkIfModelsIsomorph(Writer w, String graphUri) throws IOException,
            SAXException, ParserConfigurationException {
        // check written file if equivalent to model
        Model existingModel = _driver.getModelMaker().getModel(graphUri);
        NamedGraphSet set = new NamedGraphSetImpl();
        // Rereads w.toString() on every call, so one writer can be checked for several graphs; w
        // must return its content from toString, as StringWriter does.
        set.read(new StringReader(w.toString()), "TRIX", "");
        Graph temp = set.getGraph(graphUri);
        // A graph missing from the TriX fails the test here instead of returning false.
        Assert.assertNotNull(temp);
        System.out.println(existingModel.getGraph().toString());
        System.out.println(temp.toString());
        // Isomorphism ignores blank node labels, so the id labels written at export need not equal
        // the store's.
        return temp.isIsomorphicWith(existingModel.getGraph());
    }
}
