package com.calvilia.triplestore.sparqlendpoint;

import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Provides a SPARQL interface to browse and query the repository.
 */
public interface SPARQLEndpointInterface
{
    /**
     * This function queries the knowledge base with the SPARQL query supplied and returns a XML file with the results
     * 
     * @param queryStr The SPARQL query
     * @param defaultNamedGraphs Default Named Graphs to search
     * @param additionalNamedGraphs Additional Named Graphs to search
     * @return The XML result of running the query in the queryStr string variable, or error string if no results
     */
    @POST
    @Path("/sparql")
    @Produces("application/sparql-results+xml")
    Response query(@FormParam("query") final String queryStr, @FormParam("default-graph-uri") String defaultNamedGraphs, @FormParam("named-graph-uri") List<String> additionalNamedGraphs);
    
}
