/*
 * JUnit suite that runs the five listed driver test classes together, in the listed order.
 */
package com.calvilia.triplestore.drivers;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
    JenaDriverTester.class
    ,JenaQuadDriverTester.class
    ,JenaTDBDriverTester.class
    ,VirtuosoDriverTester.class
    ,FederatedQueryTester.class
})

public class AllDriverTests {

}
