/*
 * Holds triples in a fixed array with one triple per hash slot: put overwrites whatever is already
 * in the slot, and get returns the occupant only when sameAs matches all four nodes.
 */
package com.calvilia.triplestore.sparulmapper;

import com.hp.hpl.jena.graph.Node;

/**
 * A fixed-size cache of triples from the triple store, indexed by the hash of the triple.
 */
public class TSCTripleCache {

	public static int									SIZE	= 1000;
	private Triple[]									triples	= new Triple[SIZE];

	public Triple put(Triple t) {
		// Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
		// which gives slot 643.
		triples[(t.hashCode() & 0x7fffffff) % SIZE] = t;
		return t;
	}

	private static int									count	= 0;

	private int											id		= ++count;
	private int											hits	= 0;
	private int											misses	= 0;

	private int count() {
		int result = 0;
		for (int i = 0; i < SIZE; i++) {
			if (triples[i] != null) {
				result++;
			}
		}
		return result;
	}

	public Triple get(Node s, Node p, Node o, Node graph) {

		Triple already = triples[(com.hp.hpl.jena.graph.Triple.hashCode(s, p, o) & 0x7fffffff) % SIZE];
		if (already != null && (already.sameAs(s, p, o, graph))) {
			return already;
		} else {
			return null;
		}
	}
}
