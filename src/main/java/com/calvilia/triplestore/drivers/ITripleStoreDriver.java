package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

/**
 * interface for triple store drivers
 */
public interface ITripleStoreDriver {
	
	/**
	 * returns the list of graphs managed by this instance of the triplestore
	 * @return list of graphs
	 */
	public String[] getGraphs();

	/**
	 * shut down the triplestore 
	 */
	public void shutDown();

	/**
	 * does graphUri exist in this triplestore instance?
	 * @param graphUri graph URI
	 * @return true or false
	 */
	public boolean isInitialized(String graphUri);
	
	/**
	 * can this store handle native SPARUL updates?
	 * @return true or false
	 */
	boolean useNativeSparqlUpdate();
	
	/**
	 * execute a SPARUL command
	 * @param sparulCommand SPARQL Update statement
	 * @throws TripleStoreException Exception during execution
	 */
	public void update(String sparulCommand) throws TripleStoreException;

	/**
	 * are graphs supported?
	 * @return true or false
	 */
	boolean supportsNamedGraphs();
	
	/**
	 * generate blank node identifier
	 * @return blank node identifier
	 */
	public String createBlankNodeID();

	/**
	 * run a SPARQL SELECT query
	 * @param theQuery SPARQL query
	 * @param theGraphUri graph URI
	 * @param bUseInference whether inference is used
	 * @return result rows
	 * @throws TripleStoreException
	 * @throws MalformedQuery
	 * @throws QueryRequestRefused
	 */
	public Node[][] querySelect(String theQuery,	String theGraphUri, boolean bUseInference) throws TripleStoreException, MalformedQuery, QueryRequestRefused;
	
	/**
	 * run a SPARQL CONSTRUCT query
	 * @param theQuery SPARQL query
	 * @param theGraphUri graph URI
	 * @param bUseInference whether inference is used
	 * @return constructed graph
	 * @throws TripleStoreException
	 * @throws MalformedQuery
	 * @throws QueryRequestRefused
	 */
	public String queryConstruct(String theQuery,	String theGraphUri, boolean bUseInference) throws TripleStoreException, MalformedQuery, QueryRequestRefused;

	/**
	 * run a SPARQL ASK query
	 * @param theQuery SPARQL query
	 * @param theGraphUri graph URI
	 * @param bUseInference whether inference is used
	 * @return query answer
	 * @throws TripleStoreException
	 * @throws MalformedQuery
	 * @throws QueryRequestRefused
	 */
	public boolean queryAsk(String theQuery, String theGraphUri, boolean bUseInference) throws TripleStoreException, MalformedQuery, QueryRequestRefused;

	/**
	 * run a SPARQL DESCRIBE query
	 * @param resourceUri resource to describe
	 * @param theGraphUri graph URI
	 * @param bUseInference whether inference is used
	 * @return description
	 * @throws TripleStoreException
	 * @throws MalformedQuery
	 * @throws QueryRequestRefused
	 */
	public String queryDescribe(String resourceUri, String theGraphUri, boolean bUseInference) throws TripleStoreException, MalformedQuery, QueryRequestRefused;

	/**
	 * find triples matching a pattern
	 * @param triplePatterns triple pattern
	 * @param theGraphUri graph URI
	 * @return matching triples
	 * @throws TripleStoreException
	 */
	public List<Triple> queryTriples(Triple triplePatterns, String theGraphUri) throws TripleStoreException;
	
	/**
	 * insert a triple
	 * @param tripleToInsert triple
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void insertTriple(Triple tripleToInsert, String theGraphUri) throws TripleStoreException;

	/**
	 * delete a triple
	 * @param triple triple
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void deleteTriple(Triple triple, String theGraphUri) throws TripleStoreException;
	
	/**
	 * create a graph
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void createGraph(String theGraphUri) throws TripleStoreException;

	/**
	 * drop a graph
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void dropGraph(String theGraphUri) throws TripleStoreException;
	
	/**
	 * loads RDF triples into the triplestore
	 * @param triples RDF triples
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void loadGraph(List<Triple> triples, String theGraphUri) throws TripleStoreException;

	/**
	 * loads RDF triples into the triplestore and updates the triplestore schema
	 * @param triples RDF triples
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void loadTriplesWithSchemaUpdate(List<Triple> triples, String theGraphUri) throws TripleStoreException;

	/**
	 * remove all triples of a graph
	 * @param theGraphUri graph URI
	 * @throws TripleStoreException
	 */
	public void clearGraph(String theGraphUri) throws TripleStoreException;
	
	/**
	 * @return driver information
	 */
	public String getDriverInfo();
	
	/**
	 * @return license state
	 */
	public String getLicenseState();

	/**
	 * save ontology to writer
	 * @param graphURI graph URI
	 * @param outputFormat output format
	 * @param writer target writer
	 * @throws TripleStoreException 
	 */
	public void saveOntology(String graphURI, String outputFormat, Writer writer) throws TripleStoreException;
	
	/**
	 * load ontology from stream
	 * @param graphURI graph URI
	 * @param inputStream ontology input stream
	 * @param inputFormat input format
	 * @throws IOException 
	 * @throws TripleStoreException 
	 */
	public void loadOntology(String graphURI, InputStream inputStream, String inputFormat) throws TripleStoreException, IOException;

	/**
	 * load ontology from file
	 * @param graphURI graph URI
	 * @param ontologyFile ontology file
	 * @param inputFormat input format
	 * @throws FileNotFoundException
	 * @throws IOException 
	 * @throws TripleStoreException 
	 */
	public void loadOntology(String graphURI, File ontologyFile, String inputFormat) throws TripleStoreException, FileNotFoundException, IOException;
	
	/**
	 * import an ontology into a graph
	 * @param ontologyFileUri ontology file URI
	 * @param graphUri graph URI
	 * @throws TripleStoreException
	 */
	public void importOntology(String ontologyFileUri, String graphUri) throws TripleStoreException;
	
	/**
	 * @return reasoner name
	 */
	public String getReasonerName();
	
	/**
	 * set triplestore reasoner
	 * @param reasoner new reasoner
	 */
	public void setReasoner(String reasoner);
	
	/**
	 * return rule driver
	 * @return rule driver
	 */
	public TripleStoreRuleDriver getRuleDriver();

	/**
	 * return the features supported by this driver
	 * @return supported features
	 */
	public EnumSet<DriverFeature> getDriverFeatures();

	/**
	 * get the SPARQL modifier associated with this particular triplestore driver
	 * @return SPARQL modifier for this triplestore driver
	 */
	public SPARQLModifier getSPARQLModifier();
	
	/**
	 * return configuration for this triplestore
	 * @return configuration
	 */
	public Properties getConfig();

	/**
	 * copy graph
	 * @param from URI of source graph
	 * @param to URI of target graph
	 * @throws TripleStoreException
	 */
	public void copyGraph(String from, String to) throws TripleStoreException;

	/**
	 * Unlike the query and update methods, this declares no TripleStoreException and takes no
	 * graph URI. Any failure must surface as an unchecked exception, and which graphs the maker
	 * covers is left to the implementation.
	 */
	public ModelMaker getModelMaker();

	/**
	 * The subject is passed as a String rather than a Node, and there is no graph URI parameter,
	 * so which graph is read is up to the implementation. Jena's StmtIterator is closable; callers
	 * that stop early should close it.
	 */
	public StmtIterator listStatements(String subjectQName);

	/**
	 * return SPARQL query syntax used for the SELECT queries in this driver
	 * @return query syntax
	 */
	public Syntax getQuerySyntax();
}
