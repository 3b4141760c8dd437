package com.calvilia.triplestore.trixexport;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaTDBDriver;

import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;

/**
 * Tests TriX export using Jena TDB Driver.
 */
public class JenaTDBTriXExportTester extends TriXExportTester {

    @Before
    public void setup() throws TripleStoreException, FileNotFoundException {
        _driver = new JenaTDBDriver("testconfig/jena-tdb.properties", true);
    }

    /**
     * Drops every graph after each test so data from one test never appears in the next test's
     * export, which lists all graphs.
     */
    @After
    public void cleanup() throws TripleStoreException {
        // clean TDB
        String[] graphs = _driver.getGraphs();
        for (String g : graphs) {
            _driver.dropGraph(g);
        }
    }
}
