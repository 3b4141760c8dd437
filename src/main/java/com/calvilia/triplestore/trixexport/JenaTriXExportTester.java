/*
 * Runs every inherited TriX export test against a plain Jena driver, which setup builds from its
 * test properties file before each test.
 */
package com.calvilia.triplestore.trixexport;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaDriver;

import java.io.FileNotFoundException;

import org.junit.Before;

/**
 * Tests TriX exports with Jena driver.
 */
public class JenaTriXExportTester extends TriXExportTester {

    @Before
    public void setup() throws TripleStoreException, FileNotFoundException {
        _driver = new JenaDriver("testconfig/jena.properties");
    }

}
