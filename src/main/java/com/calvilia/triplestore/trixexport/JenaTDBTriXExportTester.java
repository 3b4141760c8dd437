/*
 * Runs the shared TriX export tests against a Jena TDB driver and adds a test of the driver's own
 * TriX export through saveOntology. Each test starts from the driver built in setup and ends with
 * every graph dropped.
 */
package com.calvilia.triplestore.trixexport;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaTDBDriver;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests TriX export using Jena TDB Driver.
 */
public class JenaTDBTriXExportTester extends TriXExportTester {

    @Before
    public void setup() throws TripleStoreException, FileNotFoundException {
        _driver = new JenaTDBDriver("testconfig/jena-tdb.properties", true);
    }

    /**
     * Dropping every graph the driver lists after each test keeps graphs loaded by one test out of
     * the next one's export.
     */
    @After
    public void cleanup() throws TripleStoreException {
        // clean TDB
        String[] graphs = _driver.getGraphs();
        for (String g : graphs) {
            _driver.dropGraph(g);
        }
    }

    /**
     * "save all" exports every graph through the driver's own TriX export.
     */
    @Test
    public void testSaveAll() throws Exception {
        loadDataIntoGraph(GRAPH1_URI,
                "resources/lod_wiki_tests/OntologyBrowserSparql/PersonGraph.n3");
        loadDataIntoGraph(GRAPH2_URI,
                "resources/lod_wiki_tests/OntologyBrowserSparql/ProvenanceGraph.n3");
        Writer w = new StringWriter();
        // The graph name is null and the format is "trix"; both loaded graphs must appear in the
        // result, as the two assertions below check.
        _driver.saveOntology(null, "trix", w);
        Assert.assertTrue(checkIfModelsIsomorph(w, GRAPH1_URI));
        Assert.assertTrue(checkIfModelsIsomorph(w, GRAPH2_URI));
    }
}
