package com.calvilia.triplestore.sparql;

import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SparqlXMLSerializer;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import org.junit.Assert;
import org.junit.Test;

/**
 * What the SPARQL endpoint does with the rows a driver returns: variable names decoded, rows
 * merged, SPARQL XML written.
 */
public class SparqlPostProcessor {

	@Test
	public void testDecodedVariablesInXML() throws Exception {
		Node[][] rows = { { Node.createVariable("Owner_0x2e_Nationality") }, { Node.createLiteral("German") } };
		rows[0][0] = Util.decodeAsAlphanumericVariable(rows[0][0]);
		String xml = SparqlXMLSerializer.toSPARQLXML(ResultMerger.encapsulate(rows, true), "UTF-8");
		Assert.assertTrue(xml, xml.contains("<variable name=\"Owner.Nationality\""));
		Assert.assertTrue(xml, xml.contains("<binding name=\"Owner.Nationality\"><literal>German</literal>"));
	}
}
