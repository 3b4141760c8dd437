package com.calvilia.triplestore.util;

import com.hp.hpl.jena.graph.Node;

/**
 * Helpers for the tests.
 */
public class TestUtil {

	/**
	 * Removes all whitespace from s.
	 */
	public static String removeWhitespaces(String s) {
		return s.replaceAll("\\s", "");
	}

	/**
	 * True if any cell of results equals n.
	 */
	public static boolean arrayContains(Node[][] results, Node n) {
		for (Node[] row : results)
			for (Node cell : row)
				if (n.equals(cell))
					return true;
		return false;
	}
}
