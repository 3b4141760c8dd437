/*
 * Runs every inherited TriX export test against a Jena quad driver, which setup builds from its
 * test properties file before each test.
 */
package com.calvilia.triplestore.trixexport;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaQuadDriver;

import java.io.FileNotFoundException;

import org.junit.Before;

/**
 * Tests TriX export using Jena Quad Driver.
 */
public class JenaQuadTriXExportTester extends TriXExportTester {

    @Before
    public void setup() throws TripleStoreException, FileNotFoundException  {
        _driver = new JenaQuadDriver("testconfig/jena-quad.properties", true);
    }
}
