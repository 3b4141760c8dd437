package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.drivers.jena.JenaDriver;

import org.junit.Before;

/**
 * The unit of measurement queries on the Jena driver.
 */
public class JenaUnitConversionTester extends AbstracUnitConversionTest {

	@Before
	@Override
	public void setUp() throws Exception {
		driver = new JenaDriver("testconfig/jena.properties");
		super.setUp();
	}
}
