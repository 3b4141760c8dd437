/*
 * Defines what the management endpoints need from the console: running a command against output
 * and error writers, the start parameters, each endpoint handler, reinitializing the web services,
 * and automatic sync.
 */
package com.calvilia.triplestore.management;

import com.calvilia.triplestore.rule.AbstractRuleParsingEndpoint;
import com.calvilia.triplestore.sparqlendpoint.AbstractSparqlEndpoint;
import com.calvilia.triplestore.sparulendpoint.AbstractSparulEndpoint;

import java.io.PrintWriter;
import java.util.Map;

public interface ConsoleCommandInterface {

	void processCommand(String command, PrintWriter out, PrintWriter err);
	void reinitializeWebservices() throws InstantiationException, IllegalAccessException;
	Map<String,String> getCmdParameters();

	AbstractSparqlEndpoint getSPARQLEndpointHandler();
	AbstractSparulEndpoint getSPARULEndpointHandler();
	AbstractManagementEndpoint getManagementEndpointHandler();
	AbstractRuleParsingEndpoint getRuleParsingEndpointHandler();

	void doAutoSync(PrintWriter out, PrintWriter err);	
}
