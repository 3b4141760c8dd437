/*
 * Runs every inherited TriX export test against a Virtuoso driver, which setup builds from its
 * test properties file before each test.
 */
package com.calvilia.triplestore.trixexport;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.virtuoso.VirtuosoDriver;

import java.io.FileNotFoundException;

import org.junit.Before;

/**
 * Tests TriX exports using Virtuoso driver.
 */
public class VirtuosoTriXExportTester extends TriXExportTester {

    @Before
    public void setup() throws TripleStoreException, FileNotFoundException {
        _driver = new VirtuosoDriver("testconfig/virtuoso.properties", false);
    }
}
