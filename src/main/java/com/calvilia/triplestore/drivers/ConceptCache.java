/*
 * Caches ASK concepts per named graph in one shared instance. The cache keeps itself current by
 * listening to SPARUL changes. An inserted triple whose predicate is the usertype "concept" URI
 * adds a concept, and a deleted one removes it. Loading a graph resets that graph's entry, and
 * dropping a graph removes it. Rules and modification finalization are ignored. The outer graph
 * map is synchronized, while each per-graph map is a plain HashMap.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.AskConcept;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.SparulCommandModifier;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.Namespace;
import com.hp.hpl.jena.graph.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConceptCache implements SparulCommandModifier {
    private static ConceptCache _instance;
    private final Map<String, Map<String, AskConcept>> _graphToConceptCache = Collections
            .synchronizedMap(new HashMap<String, Map<String, AskConcept>>());

    /**
     * Lazily creates the single instance; the method is synchronized so that two threads cannot
     * each create one.
     */
    public static synchronized ConceptCache getInstance() {
        if (_instance == null) {
            _instance = new ConceptCache();
        }
        return _instance;
    }

    protected ConceptCache () {
    }

    public void addAllConcepts(Collection<AskConcept> concepts, String graph) {
        for (AskConcept c : concepts) {
            addConcept(c, graph);
        }
    }

    /**
     * The lookup and insert of a missing graph map happen under one lock, so two threads cannot
     * install different maps for the same graph. The final put runs outside that lock on an
     * unsynchronized map. A repeated title replaces the earlier concept.
     */
    public void addConcept(AskConcept concept, String graph) {
        Map<String, AskConcept> store;
        synchronized (_graphToConceptCache) {
            store = _graphToConceptCache.get(graph);
            if (store == null) {
                store = new HashMap<>();
                _graphToConceptCache.put(graph, store);
            }
        }
        store.put(concept.getTitle(), concept);
    }

    public void removeConcept(String title, String graph) {
        Map<String, AskConcept> store = _graphToConceptCache.get(graph);
        if (store == null)
            return;
        store.remove(title);
    }

    public AskConcept getConcept(String title, String graph) {
        Map<String, AskConcept> store = _graphToConceptCache.get(graph);
        if (store == null)
            return null;
        return store.get(title);
    }

    /**
     * Returns the live per-graph map, not a copy, or null for a graph that has never been loaded
     * or added.
     */
    public Map<String, AskConcept> getConceptMap(String graph) {
        Map<String, AskConcept> store = _graphToConceptCache.get(graph);
        return store;
    }

    @Override
    public void onLoad(String baseURI, String lang) {
        // Replaces any existing map for the graph, so concepts cached earlier for that URI are
        // discarded on reload.
        _graphToConceptCache.put(baseURI, new HashMap<>());
    }

    @Override
    public void onInsertRule(Rule r, String graph) {
    }

    @Override
    public void onInsert(Triple t, String graph) {
        Node pred = t.getPredicate();
        if (pred.getURI().equals(Namespace.USERTYPE_NS + "concept")) {
            Node subj = t.getSubject();
            Node obj = t.getObject();
            String conceptTitle = subj.getLocalName();
            String conceptText = obj.getLiteralLexicalForm();
            // Maps the single-character comparison signs to ASCII operators, for example "≥18"
            // becomes ">=18" before the AskConcept is built.
            conceptText = conceptText.replace("≥", ">=").replace("≤", "<=");
            addConcept(new AskConcept(conceptTitle, conceptText), graph);
        }
    }

    @Override
    public void finalizeModification(String namedGraph) {
    }

    @Override
    public void onDelete(Triple t, String graph) {
        Node pred = t.getPredicate();
        // Only the subject's local name identifies the concept, so deleting any concept triple for
        // that subject removes the cached entry, whatever its object.
        if (pred.getURI().equals(Namespace.USERTYPE_NS + "concept")) {
            Node subj = t.getSubject();
            String conceptTitle = subj.getLocalName();
            removeConcept(conceptTitle, graph);
        }
    }

    @Override
    public void onDropRule(String ruleID, String graph) {
    }

    @Override
    public void onDrop(String baseURI) {
        _graphToConceptCache.remove(baseURI);
    }
}
