package com.calvilia.triplestore.messagebroker;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;

/**
 * This interface should be supported by all classes
 * that require a TripleStore driver.
 * 
 */
public interface DriverUpdateListener {
	/**
	 * Hands the listener the TripleStore driver it should use.
	 */
	public void updateDriver(ITripleStoreDriver driver);
}
