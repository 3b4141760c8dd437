/*
 * Base for drivers. It loads an optional properties file into _config when built, keeps the
 * driver's feature set, and supplies default answers for optional operations. By default, rule
 * access, update and ontology import throw, while the SPARQL modifier, query syntax and license
 * state have fixed defaults. loadTriplesWithSchemaUpdate and the File overload of loadOntology
 * forward to the subclass's loadGraph and to its stream overload. TSCModelMaker keeps in-memory
 * OWL ontology models keyed by graph name, seeded from the driver's getGraphs, and each
 * QueryCreator class wraps one Jena QueryExecution as a Callable for one query form.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.DefaultSPARQLModifier;
import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.GraphMaker;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.ModelReader;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.NiceIterator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * All triple store drivers should extend this class.
 * It provides some useful out-of-the-box functionality.
 *
 */
public abstract class TripleStoreDriver implements ITripleStoreDriver {

    /**
     * One logger is shared by all driver instances; it records config loading.
     */
    private static final Logger _log = Logger.getLogger(TripleStoreDriver.class);

    /**
     * _modelMaker is never assigned in this class, so getModelMaker returns null unless a subclass
     * sets it.
     */
    protected Properties _config;
    protected EnumSet<DriverFeature> _driverFeatures;
    protected SPARQLModifier _sparqlmodifier;
    protected ModelMaker _modelMaker;

    private TripleStoreDriver() {
    }

    protected TripleStoreDriver(String configFile, boolean useLocalConfig) {
        // Starts with an empty feature set, so getDriverFeatures reports no features unless a
        // subclass changes _driverFeatures.
        this(configFile, EnumSet.noneOf(DriverFeature.class), useLocalConfig);
    }

    /**
     * Reads the driver configuration from the given properties file, if any.
     */
    protected TripleStoreDriver(String configFile, EnumSet<DriverFeature> features, boolean useLocalConfig) {
        // Both fields are set before the null check, so even without a file getConfig returns an
        // empty Properties rather than null.
        _config = new Properties();
        _driverFeatures = features;
        if (configFile == null) return;
        try {
            String configFilePath = configFile;
            // When useLocalConfig is true, the name is used as the path exactly as given.
            // Otherwise it is resolved through Util.getModifiableFileLocation.
            if (!useLocalConfig)
                configFilePath = Util.getModifiableFileLocation(configFile);
            _log.info("Reading config from: " + configFilePath);
            // A missing or unreadable file is only logged as a warning, and the constructor still
            // completes. _config then stays empty, or holds whatever was read before the failure.
            _config.load(new FileInputStream(configFilePath));
        } catch (FileNotFoundException e) {
            _log.warn(e);
        } catch (IOException e) {
            _log.warn(e);
        }
    }

    @Override
    public TripleStoreRuleDriver getRuleDriver() {
        // Subclasses without rule support inherit this throw, and shutDown catches this exact
        // exception type to skip stopping the rule indexer.
        throw new UnsupportedOperationException("Rule interface not supported.");
    }

    @Override
    public final EnumSet<DriverFeature> getDriverFeatures() {
        return _driverFeatures;
    }

    @Override
    public boolean useNativeSparqlUpdate() {
        return false;
    }

    @Override
    public void update(String command) throws TripleStoreException {
        // Throws IllegalAccessError, which is an Error and not the declared TripleStoreException,
        // so code that catches TripleStoreException or Exception does not intercept it.
        throw new IllegalAccessError("update not implemented.");
    }

    @Override
    public void importOntology(String source, String dest) throws TripleStoreException {
        throw new UnsupportedOperationException("IMPORT ONTOLOGY command is not supported.");
    }

    /**
     * Returns a default SPARQL modifier.
     *
     * @return
     */
    @Override
    public SPARQLModifier getSPARQLModifier() {
        // Built on the first call and reused afterwards, so changes to the modifier's state carry
        // over between calls.
        if (_sparqlmodifier == null)
            _sparqlmodifier = new DefaultSPARQLModifier();
        return _sparqlmodifier;
    }

    /**
     * @see ITripleStoreDriver#loadTriplesWithSchemaUpdate(List, String)
     */
    @Override
    public void loadTriplesWithSchemaUpdate(
            List<Triple> triples, String namedGraph) throws TripleStoreException {
        // The default ignores the schema-update part and behaves exactly like loadGraph.
        loadGraph(triples, namedGraph);
    }

    /**
     * @see ITripleStoreDriver#getQuerySyntax()
     */
    @Override
    public Syntax getQuerySyntax() {
        return Syntax.defaultQuerySyntax;
    }

    /**
     * @see ITripleStoreDriver#getLicenseState()
     */
    @Override
    public String getLicenseState() {
        return "NOT_AVAILABLE";
    }

    /**
     * @see ITripleStoreDriver#getConfig()
     */
    @Override
    public final Properties getConfig() {
        return _config;
    }

    @Override
    public void loadOntology(String graph, File input, String format) throws TripleStoreException, FileNotFoundException, IOException {
        // A missing file raises FileNotFoundException here, before the subclass is called.
        // Otherwise the buffered stream is handed to the subclass's stream overload.
        loadOntology(graph, new BufferedInputStream(new FileInputStream(input)), format);
    }

    /**
     * @see ITripleStoreDriver#shutDown()
     */
    @Override
    public void shutDown() {
        try {
            // getRuleDriver may throw the default UnsupportedOperationException, which is caught
            // below. A rule driver whose indexer is null is skipped as well.
            if (getRuleDriver() != null && getRuleDriver().getRuleIndexer() != null)
                getRuleDriver().getRuleIndexer().stop();
        } catch (UnsupportedOperationException e) {
            // no rule driver, so there is no rule indexer to stop
        }
    }

    /**
     * @see ITripleStoreDriver#getModelMaker()
     */
    @Override
    public ModelMaker getModelMaker() {
        return _modelMaker;
    }


    /*
     * Inner helper classes.
     */


    public class TSCModelMaker implements ModelMaker {

        private ITripleStoreDriver _driver;
        /**
         * Maps graph names to ontology models that exist only in memory.
         */
        private Map<String, Model> _models;

        public TSCModelMaker(ITripleStoreDriver driver) {
            _models = new HashMap<String, Model>();
            _driver = driver;
            // Creates one OWL_MEM model for each graph the driver reports when this maker is
            // built. Names requested later are created on demand by openModel.
            for (String name : driver.getGraphs())
                _models.put(name, ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM));
        }

        @Override
        public Model createDefaultModel() {
            return null;
        }

        public Model createFreshModel() {
            return null;
        }

        @Override
        public Model openModel(String name) {
            // For an unknown name, openModel creates and stores a new model, whereas getModel
            // returns null.
            if (!_models.containsKey(name))
                _models.put(name, ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM));
            return _models.get(name);
        }

        public Model openModelIfPresent(String name) {
            return null;
        }

        @Override
        public Model getModel(String url) {
            if (!_models.containsKey(url))
                return null;
            return _models.get(url);
        }

        public Model getModel(String URL, ModelReader loadIfAbsent) {
            return null;
        }

        @Override
        public Model createModel(String name, boolean strict) {
            return null;
        }

        public Model createModel(String name) {
            return null;
        }

        public Model openModel(String name, boolean strict) {
            // The strict flag is ignored; this behaves like openModel(name).
            return openModel(name);
        }

        @Override
        public void removeModel(String name) {
        }

        @Override
        public boolean hasModel(String name) {
            // Returns false whatever _models holds, even for names that openModel would return.
            return false;
        }

        @Override
        public void close() {
        }

        public GraphMaker getGraphMaker() {
            return null;
        }

        @Override
        public ExtendedIterator<String> listModels() {
            // The iterator reads the driver's getGraphs again on each step and does not look at
            // the keys of _models. Models opened under other names are therefore not listed.
            return new NiceIterator<String>() {

                public int _counter = 0;

                @Override
                public boolean hasNext() {
                    return _counter < _driver.getGraphs().length;
                }

                @Override
                public String next() {
                    return _driver.getGraphs()[_counter++];
                }
            };
        }
    }

    /**
     * Holds one QueryExecution and runs execSelect on it when call() is invoked; the Ask, Describe
     * and Construct classes below follow the same pattern.
     */
    protected class QueryCreatorSelect implements Callable<ResultSet> {
        private final QueryExecution _query;

        public QueryCreatorSelect(QueryExecution query) {
            _query = query;
        }

        @Override
        public ResultSet call() throws Exception {
            return _query.execSelect();
        }
    }

    protected class QueryCreatorAsk implements Callable<Boolean> {
        private final QueryExecution _query;

        public QueryCreatorAsk(QueryExecution query) {
            _query = query;
        }

        @Override
        public Boolean call() throws Exception {
            return _query.execAsk();
        }
    }

    protected class QueryCreatorDescribe implements Callable<Model> {
        private final QueryExecution _query;

        public QueryCreatorDescribe(QueryExecution query) {
            _query = query;
        }

        @Override
        public Model call() throws Exception {
            return _query.execDescribe();
        }
    }

    protected class QueryCreatorConstruct implements Callable<Model> {
        private final QueryExecution _query;

        public QueryCreatorConstruct(QueryExecution query) {
            _query = query;
        }

        @Override
        public Model call() throws Exception {
            return _query.execConstruct();
        }
    }

}
