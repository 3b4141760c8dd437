package com.calvilia.triplestore.drivers;

/**
 * Names shared by the driver tests.
 */
public class DriverTestSuite {

	/**
	 * The graph the driver tests fill and query.
	 */
	public static final String TEST_GRAPH = "obl:reserved:defaultModule";
}
