/*
 * JUnit suite that runs the TriX export tests for the plain Jena, Jena quad and Jena TDB drivers
 * in one run.
 */
package com.calvilia.triplestore.trixexport;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses( { JenaTriXExportTester.class, JenaQuadTriXExportTester.class, JenaTDBTriXExportTester.class })
public class AllTriXExportTests {

}
