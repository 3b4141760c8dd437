package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.drivers.jena.JenaDriver;
import com.calvilia.triplestore.sparqlendpoint.AbstractSparqlEndpoint;
import com.calvilia.triplestore.sparqlendpoint.SparqlRESTEndpoint;
import com.calvilia.triplestore.sparulendpoint.AbstractSparulEndpoint;
import com.calvilia.triplestore.sparulendpoint.SparulRESTEndpoint;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs a federated SPARQL query through a Jena driver. The test creates the sample graph, inserts
 * one triple, and starts an in-process CXF JAX-RS server on localhost port 8088 that exposes the
 * driver through SPARQL and SPARQL/UPDATE REST handlers. It then sends a SERVICE query to a remote
 * endpoint, drops the graph, prints the rows and checks the row count. uninitialize stops the
 * server both before each start and after the class.
 */
public class FederatedQueryTester extends AbstractDriverTest
{
    private static AbstractSparqlEndpoint _sparqlEndpointHandler;
    private static AbstractSparulEndpoint _sparulEndpointHandler;
    private static Server internalServer;

    public static void initializeWebservices(ITripleStoreDriver driver){
        // Stopping any earlier server also clears both handlers, so the null checks below create
        // fresh handlers bound to the new driver.
        uninitialize();
        JAXRSServerFactoryBean sf = new JAXRSServerFactoryBean();


        // SPARQL webservice
        if (_sparqlEndpointHandler == null){
            _sparqlEndpointHandler = new SparqlRESTEndpoint();
            _sparqlEndpointHandler.setCleanSemantics(false);
            _sparqlEndpointHandler.updateDriver(driver);

            sf.setResourceClasses(SparqlRESTEndpoint.class);
            sf.setResourceProvider(new SingletonResourceProvider(_sparqlEndpointHandler));
        }

        // SPARQL/UPDATE webservice
        if (_sparulEndpointHandler == null){
            _sparulEndpointHandler = new SparulRESTEndpoint();
            _sparulEndpointHandler.updateDriver(driver);

            sf.setResourceClasses(SparulRESTEndpoint.class);
            sf.setResourceProvider(new SingletonResourceProvider(_sparulEndpointHandler));
        }

        // Fixed port; the test's remote request is routed to this address, so changing it breaks
        // that routing.
        sf.setAddress("http://localhost:8088/");
        internalServer = sf.create();
        internalServer.start();
    }

    @AfterClass
    public static void uninitialize(){
        if (internalServer != null)
        {
            internalServer.stop();
            internalServer.destroy();
            internalServer = null;

            _sparqlEndpointHandler = null;
            _sparulEndpointHandler = null;
        }
    }

    /**
     * Reaches the public DBpedia endpoint, or the endpoint the HTTP proxy settings point to.
     */
    @Test
    public void testFederatedQuery() throws Exception{
        driver = new JenaDriver("testconfig/jena-arq.properties");

        driver.createGraph(SAMPLE_GRAPH_URI);
        // The build's http.proxyHost/http.proxyPort send the request for the remote endpoint to this
        // store's own endpoint on port 8088, which holds one class.
        sparulInsert("wiki:Berlin rdf:type wiki:City .");
        initializeWebservices(driver);
        // Must follow initializeWebservices, because the handler is created there and is null
        // before it.
        _sparqlEndpointHandler.setDefaultGraph(SAMPLE_GRAPH_URI);

        Node[][] results = sparqlSelectQuery("SELECT DISTINCT ?c { SERVICE <http://de.dbpedia.org/sparql> { ?_ a ?c }}");

        // Dropped before printing and asserting, so a failed assertion still leaves no sample
        // graph behind; an exception from the query would skip this.
        driver.dropGraph(SAMPLE_GRAPH_URI);

        Util.printQueryResult(results);

        Assert.assertTrue("no remote results found", results.length>1);
    }
}
