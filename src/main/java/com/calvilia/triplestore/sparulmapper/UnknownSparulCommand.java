package com.calvilia.triplestore.sparulmapper;

/**
 * This exception is thrown when SPARUL parser tree is not a known command e.g load, insert, modify, etc.
 */
public class UnknownSparulCommand extends Exception {

	/**
	 * A fixed value keeps serialized instances compatible between builds.
	 */
	private static final long serialVersionUID = -1364467793488179022L;

}
