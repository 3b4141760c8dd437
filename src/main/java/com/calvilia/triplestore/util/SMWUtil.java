package com.calvilia.triplestore.util;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.sparulmapper.WrongTripleException;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility class that allows adding language of a Graph.
 * The information is stored to the metadata graph.
 *
 */
public class SMWUtil {

    /**
     * The two caches below are static, unsynchronized and keyed only by graph name, so all drivers
     * share them.
     */
    private static final Logger _log = Logger.getLogger(SMWUtil.class);

    /**
     * Mapping from graph name to language hint (mostly 'en'). The language
     * is the content language that the graph has.
     */
    private static final Map<String, String> LANGUAGE_HINTS = new HashMap<String, String>();

    /**
     * Mapping from graph name to base URI.
     */
    private static final Map<String, String> BASE_URIS = new HashMap<String, String>();

    /**
     * Adds a language hint to metadata graph.
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param graph
     *            Graph name
     * @param lang
     *            Language code (mostly 'en')
     * @throws TripleStoreException
     */
    public static void addGraphLanguageHint(ITripleStoreDriver driver, String graph, String lang)
            throws TripleStoreException {
        // The cache is updated before the store is written, so it keeps the new value even if the
        // insert below fails.
        LANGUAGE_HINTS.put(graph, lang);
        // The metadata graph is created on demand before it is queried or written.
        if (!driver.isInitialized(Graph.WIKI_METADATA.getGraphURI())) {
            driver.createGraph(Graph.WIKI_METADATA.getGraphURI());
        }
        // Removing older values first keeps at most one content language per graph; the readers
        // take only the first triple they find.
        clearOldMetadataAboutGraph(driver, "hasContentLanguage", graph);

        // add the metadata of the graph
        Node s = Node.createURI(graph);
        Node p = Node.createURI(Namespace.METADATA_NS + "/hasContentLanguage");
        Node o1 = Node.createLiteral(lang);
        driver.insertTriple(Triple.create(s, p, o1), Graph.WIKI_METADATA.getGraphURI());
        _log.info("Added '" + lang + "' as content language for " + graph);
    }

    /**
     * Adds base URI information to metadata graph. I.e. it declares for the
     * repository of the main graph of a wiki which is the base URI of data.
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param graph
     *            Graph name
     * @param baseURI
     *            Base URI of data (wiki:)
     * @throws TripleStoreException
     */
    public static void addBaseURI(ITripleStoreDriver driver, String graph, String baseURI) throws TripleStoreException {
        // A null graph is silently ignored here, unlike in addGraphLanguageHint.
        if (graph == null)
            return;

        BASE_URIS.put(graph, baseURI);
        if (!driver.isInitialized(Graph.WIKI_METADATA.getGraphURI())) {
            driver.createGraph(Graph.WIKI_METADATA.getGraphURI());
        }
        clearOldMetadataAboutGraph(driver, "hasBaseURI", graph);

        // add the metadata of the graph
        Node s = Node.createURI(graph);
        Node p = Node.createURI(Namespace.METADATA_NS + "/hasBaseURI");
        Node o1 = Node.createLiteral(baseURI);
        driver.insertTriple(Triple.create(s, p, o1), Graph.WIKI_METADATA.getGraphURI());
        _log.info("Added '" + baseURI + "' as base URI for " + graph);
    }

    /**
     * Removes old metadata about the graph before adding new metadata to the
     * repository.
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param property
     *            Local name of the metadata property
     * @param graph
     *            Graph name
     */
    private static void clearOldMetadataAboutGraph(ITripleStoreDriver driver, String property, String graph) {
        // Query failures are only logged, so callers go on to insert anyway. A failing delete ends
        // the loop and leaves the remaining triples in place.
        Node s = Node.createURI(graph);
        Node p = Node.createURI(Namespace.METADATA_NS + "/" + property);
        Node o = Node.createVariable("o");
        try {
            List<Triple> triples = driver.queryTriples(Triple.create(s, p, o), Graph.WIKI_METADATA.getGraphURI());
            for (Triple t : triples) {
                driver.deleteTriple(t, Graph.WIKI_METADATA.getGraphURI());
            }
        } catch (TripleStoreException e) {
            _log.error(e);
        }
    }

    /**
     * Returns the language hint as found in the meta data graph.
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param graph
     *            Graph name
     * @return the language hint, 'en' if none is found
     */
    public static String getGraphLanguageHint(ITripleStoreDriver driver, String graph) throws TripleStoreException {
        // A null or empty graph yields "en" without touching the store or the cache.
        if (graph == null || graph.isEmpty()) {
            return "en";
        }

        // check if info has been queried before
        if (!LANGUAGE_HINTS.containsKey(graph)) {
            // Both the stored value and the "en" fallback are cached, so store changes made other
            // than through addGraphLanguageHint are not seen until the entry is removed.
            Node s = Node.createURI(graph);
            Node p = Node.createURI(Namespace.METADATA_NS + "/hasContentLanguage");
            Node o = Node.createVariable("lang");
            List<Triple> triples = driver.queryTriples(Triple.create(s, p, o), Graph.WIKI_METADATA.getGraphURI());
            if (triples.size() > 0) {
                LANGUAGE_HINTS.put(graph, triples.get(0).getObject().getLiteralLexicalForm());
            } else {
                LANGUAGE_HINTS.put(graph, "en");
            }
        }
        return LANGUAGE_HINTS.get(graph);
    }

    /**
     * Return all graphs in {@code driver} that are registered (using
     * addGraphLanguageHint)
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @return List of graphs
     * @throws TripleStoreException
     */
    public static List<String> getAllRegisteredWikiGraphs(ITripleStoreDriver driver) throws TripleStoreException {
        List<String> result = new ArrayList<String>();
        // Only graphs with a content-language triple are listed; graphs that have only a base URI
        // are not. Non-URI subjects are skipped.
        Node s = Node.createVariable("graph_");
        Node p = Node.createURI(Namespace.METADATA_NS + "/hasContentLanguage");
        Node o = Node.createVariable("lang");
        List<Triple> triples = driver.queryTriples(Triple.create(s, p, o), Graph.WIKI_METADATA.getGraphURI());
        for (Triple t : triples) {
            if (t.getSubject().isURI())
                result.add(t.getSubject().getURI());
        }
        return result;
    }

    /**
     * Returns the base URI information for a specific graph. If no graph is
     * given, the first registered base URI is returned.
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param graph
     *            Graph name
     * @return the base URI, or null if none is registered
     * @throws TripleStoreException
     */
    public static String getBaseURI(ITripleStoreDriver driver, String graph) throws TripleStoreException {
        // An empty name is treated like null: the subject becomes a variable and any graph's base
        // URI may match.
        if (graph != null && graph.isEmpty()) {
            graph = null;
        }

        // check if info has been queried before
        if (!BASE_URIS.containsKey(graph)) {
            Node s = graph == null ? Node.createVariable("graph_") : Node.createURI(graph);
            Node p = Node.createURI(Namespace.METADATA_NS + "/hasBaseURI");
            Node o = Node.createVariable("baseURI");
            List<Triple> triples = driver.queryTriples(Triple.create(s, p, o), Graph.WIKI_METADATA.getGraphURI());
            if (triples.size() > 0) {
                String baseURI = triples.get(0).getObject().getLiteralLexicalForm();
                // The value is cached under the matching graph's URI, not under null. A call
                // without a graph therefore queries the store every time and returns the first
                // triple found.
                BASE_URIS.put(triples.get(0).getSubject().getURI(), baseURI);
                return baseURI;
            }

        }

        // Reached when the cache already held the graph or the query found nothing; in the latter
        // case this is null, and nothing is cached, so the next call queries again.
        return BASE_URIS.get(graph);
    }

    /**
     * Return all (graph,baseURI) pairs in a tuple
     *
     * @param driver
     * @return list of (graph,baseURI) tuples
     * @throws TripleStoreException
     */
    public static List<Util.Tuple<String, String>> getAllBaseURI(ITripleStoreDriver driver) throws TripleStoreException {
        // Reads the store directly and neither consults nor fills BASE_URIS.
        List<Util.Tuple<String, String>> results = new ArrayList<Util.Tuple<String, String>>();

        Node s = Node.createVariable("graph");
        Node p = Node.createURI(Namespace.METADATA_NS + "/hasBaseURI");
        Node o = Node.createVariable("baseURI");
        List<Triple> triples = driver.queryTriples(Triple.create(s, p, o), Graph.WIKI_METADATA.getGraphURI());
        for (Triple t : triples) {
            String baseURI = t.getObject().getLiteralLexicalForm();
            results.add(new Util.Tuple<String, String>(t.getSubject().getURI(), baseURI));
        }

        return results;
    }

    /**
     * This operation extracts the types for all properties in
     * {@code properties} and adds them to {@code propTypes}. The data is
     * queried from the triple store. This is necessary to deduce the type of
     * a value.
     *
     * @param propTypes
     *            Map from property to type
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param properties
     *            Collection of property names for which the type shall be
     *            queried.
     * @param baseURI
     *            This is wiki base URI (e.g. wiki:)
     * @throws TripleStoreException
     */
    public static void getPropertyTypes(Map<String, PropertyType> propTypes, ITripleStoreDriver driver,
            List<String> properties, String baseURI) throws TripleStoreException {
        try {
            for (String prop : properties) {
                // The pattern is <baseURI+suffix+prop> <baseURI+suffix+Has_type> ?type, and it is
                // queried in the graph whose name equals baseURI.
                Triple triplePattern = Triple.parse("<" + baseURI + WikiNamespace.PROPERTY.getNamespaceSuffix() + prop
                        + "> <" + baseURI + WikiNamespace.PROPERTY.getNamespaceSuffix() + "Has_type> " + "?type");

                triplePattern = SparulCommand.mapTriple(triplePattern);

                List<Triple> types = driver.queryTriples(triplePattern, baseURI);
                // Only the first result counts. A missing type and an unrecognized type URI both
                // fall back to _wpg, and existing entries in propTypes are overwritten.
                if (types.size() == 0 || types.get(0).getObject() == null) {
                    // property has no type => all its values have type
                    // wiki page by default
                    propTypes.put(prop, PropertyType._wpg);
                } else {
                    String typeURI = types.get(0).getObject().getURI();
                    PropertyType t = PropertyType.getPropertyTypeFromURI(typeURI);
                    if (t == null) {
                        t = PropertyType._wpg;
                    }
                    propTypes.put(prop, t);
                }

            }
        } catch (WrongTripleException e) {
            // should not happen, since we constructed the triple pattern
            // ourselves
            _log.error(e);
        }
    }

    /**
     * Remove all information about graphs
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     */
    public static void clearAllGraphs(ITripleStoreDriver driver) {
        // Drops every graph the driver reports, including the metadata graph. A failure is logged
        // per graph and the loop continues.
        for (String graph : driver.getGraphs()) {
            LANGUAGE_HINTS.remove(graph);
            BASE_URIS.remove(graph);
            try {
                driver.clearGraph(graph);
                driver.dropGraph(graph);
            } catch (TripleStoreException e) {
                _log.error(e);
            }
        }
    }

    /**
     * Remove all information about graph {@code graph}
     *
     * @param driver
     *            {@link ITripleStoreDriver} object
     * @param graph
     *            Graph name
     */
    public static void clearGraphs(ITripleStoreDriver driver, String graph) {
        // Only the cached entries and the metadata triples are removed; the graph's own data is
        // not touched.
        LANGUAGE_HINTS.remove(graph);
        BASE_URIS.remove(graph);
        clearOldMetadataAboutGraph(driver, "hasBaseURI", graph);
        clearOldMetadataAboutGraph(driver, "hasContentLanguage", graph);
    }
}
