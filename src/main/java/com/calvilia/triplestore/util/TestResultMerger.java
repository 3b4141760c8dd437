/*
 * Builds Node tables whose row 0 holds variables, passes them to ResultMerger.encapsulate and
 * checks the merged rows, bindings and metadata.
 */
package com.calvilia.triplestore.util;

import com.calvilia.triplestore.ask2sparql.MetaProperty;
import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.graph.Node;

import org.junit.Assert;
import org.junit.Test;

/**
 * Raw query rows turned into result tables: rows of one resource merged, metadata columns moved onto
 * the values they describe.
 */
public class TestResultMerger {

	private static final Node A = Node.createURI("http://mywiki/a/A");
	private static final Node B = Node.createURI("http://mywiki/a/B");

	@Test
	public void testMergeRowsOfOneResource() {
		Node[][] rows = { { Node.createVariable("x"), Node.createVariable("y") },
				{ A, Node.createLiteral("1") }, { A, Node.createLiteral("2") }, { B, Node.createLiteral("3") } };
		// With true, the rows sharing subject A merge, so the header and three rows become three.
		SPARQLResult[][] result = ResultMerger.encapsulate(rows, true);
		Assert.assertEquals(3, result.length);
		Assert.assertEquals(A, result[1][0].getFirstBinding().getValue());
		Assert.assertEquals(2, result[1][1].getBindings().size());
		// The bindings keep row order: "2" came from the second A row and sits at index 1.
		Assert.assertEquals(Node.createLiteral("2"), result[1][1].getBindings().get(1).getValue());
		Assert.assertEquals(B, result[2][0].getFirstBinding().getValue());
	}

	@Test
	public void testMetadataColumn() {
		Node[][] rows = { { Node.createVariable("y"), Node.createVariable("_meta_SWP2_AUTHORITY_y") },
				{ A, Node.createURI("http://mywiki/a/Authority") } };
		// The _meta_SWP2_AUTHORITY_y column is folded into column y, so the header keeps one
		// column.
		SPARQLResult[][] result = ResultMerger.encapsulate(rows, false);
		Assert.assertEquals(1, result[0].length);
		SPARQLResult.Metadata m = result[1][0].getFirstBinding().getMetadata().get(0);
		Assert.assertEquals(MetaProperty.SWP2_AUTHORITY, m.getProperty());
		// The metadata value is compared as a String, not as a Node.
		Assert.assertEquals("http://mywiki/a/Authority", m.getValue());
	}
}
