package com.calvilia.triplestore.rule;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class XMLRuleSerializerTester {

	@Test
	public void testRuleDocument() throws Exception {
		String xml = new XMLRuleSerializer().serializeRule(JenaRuleUtil.parseRule("[rule1: (?X <http://mywiki/property/P> ?Y) <- (?Y <http://mywiki/property/P> ?X)]"),
				"http://mywiki", null);
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		Assert.assertEquals("sessionData", d.getDocumentElement().getNodeName());
		Assert.assertEquals("rule1", d.getElementsByTagName("_axiomID").item(0).getTextContent());
		Assert.assertEquals(1, d.getElementsByTagName("head").getLength());
		Assert.assertEquals(1, d.getElementsByTagName("body").getLength());
	}
}
