/*
 * Maps each named metadata property to one or two triple-pattern templates, and tags each template
 * with the named graph it must be matched in. The placeholders are <graph>, <value> and blank-node
 * labels written _:n. apply fills these placeholders for one graph term and selection path,
 * expands namespace prefixes, and appends the results to a map keyed by graph that the caller
 * owns. getVariableName gives the same value variable that apply binds, without its leading
 * question mark, so a caller can select or filter on it. fromString turns a property name into a
 * constant and falls back to UNKNOWN.
 */
package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.util.Graph;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public enum MetaProperty {

    /**
     * Single pattern in the provenance graph: a two-hop path from the graph through the asserting
     * blank node to the authority, which becomes the value.
     */
    SWP2_AUTHORITY(new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority <value>",Graph.LOD_PROVENANCE_GRAPH,false)),
    /**
     * Split across two graphs. The first pattern, in the provenance graph, binds the authority as
     * _:2, and the second reads its ID in the datasource graph. apply renames _:2 to the same
     * ?_tempVar_<unique>_2 in both, so the two patterns join on it.
     */
    SWP2_AUTHORITY_ID(
            new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority _:2 . ",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:ID <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    IMPORT_GRAPH_CREATED(new TriplePattern("<graph> smw-lde:transformedBy _:1 . _:1 smw-lde:created <value>",Graph.LOD_PROVENANCE_GRAPH,false)),


    /**
     * The _FROM datasource properties share this shape: find the authority of the asserting node
     * in the provenance graph, then read one datasource attribute of it in the datasource graph.
     */
    DATA_DUMP_LOCATION_FROM(
            new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority _:2",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:dataDumpLocation <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    HOMEPAGE_FROM(
            new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority _:2",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:homepage <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    SAMPLE_URI_FROM(
            new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority _:2",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:sampleURI <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    SPARQL_ENDPOINT_LOCATION_FROM(
            new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority _:2",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:sparqlEndpointLocation <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    DATASOURCE_LABEL_FROM(
            new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:authority _:2",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:label <value>",Graph.LOD_DATASOURCE_GRAPH,false)),


    SWP2_KEYINFO(new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:keyInfo <value>",Graph.LOD_PROVENANCE_GRAPH,false)),
    SWP2_SIGNATURE(new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:signature <value>",Graph.LOD_PROVENANCE_GRAPH,false)),
    SWP2_SIGNATURE_METHOD(new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:signatureMethod <value>",Graph.LOD_PROVENANCE_GRAPH,false)),
    SWP2_VALID_FROM(new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:validFrom <value>",Graph.LOD_PROVENANCE_GRAPH,false)),
    SWP2_VALID_UNTIL(new TriplePattern("<graph> swp:assertedBy _:1 . _:1 swp:validUntil <value>",Graph.LOD_PROVENANCE_GRAPH,false)),

    /**
     * These _FROM variants reach the datasource through the transformation's datasourceLink and
     * its linksFrom side, not through the asserting authority.
     */
    DATASOURCE_VOCABULARY_FROM (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern(" _:2 smw-lde:linksFrom _:3 . _:3 smw-lde:vocabulary <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_ID_FROM (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksFrom _:3 . _:3 smw-lde:ID <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_CHANGEFREQ_FROM (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern(" _:2 smw-lde:linksFrom _:3 . _:3 smw-lde:changeFreq <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_DESCRIPTION_FROM (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksFrom _:3 . _:3 smw-lde:description <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_LASTMOD_FROM (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksFrom _:3 . _:3 smw-lde:lastmod <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_LINKEDDATA_PREFIX_FROM (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksFrom _:3 . _:3 smw-lde:linkedDataPrefix <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_URIREGEXPATTERN_FROM    (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksFrom _:3 . _:3 smw-lde:uriRegexPattern <value>",Graph.LOD_DATASOURCE_GRAPH, false)),

    /**
     * _TO variants mirror the link-based _FROM ones but follow linksTo, so they describe the
     * target datasource of the same link.
     */
    DATA_DUMP_LOCATION_TO(
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:dataDumpLocation <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    HOMEPAGE_TO(
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:homepage <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    SAMPLE_URI_TO(
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern(" _:2 smw-lde:linksTo _:3 . _:3 smw-lde:sampleURI <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    SPARQL_ENDPOINT_LOCATION_TO(
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH,false),
            new TriplePattern(" _:2 smw-lde:linksTo _:3 . _:3 smw-lde:sparqlEndpointLocation <value>",Graph.LOD_DATASOURCE_GRAPH,false)),
    DATASOURCE_VOCABULARY_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern(" _:2 smw-lde:linksTo _:3 . _:3 smw-lde:vocabulary <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_ID_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:ID <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_CHANGEFREQ_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern(" _:2 smw-lde:linksTo _:3 . _:3 smw-lde:changeFreq <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_DESCRIPTION_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:description <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_LABEL_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:label <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_LASTMOD_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:lastmod <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_LINKEDDATA_PREFIX_TO (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2 ",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:linkedDataPrefix <value>",Graph.LOD_DATASOURCE_GRAPH, false)),
    DATASOURCE_URIREGEXPATTERN_TO    (
            new TriplePattern("<graph> swp:transformedBy _:1 . _:1 smw-lde:datasourceLink _:2",Graph.LOD_PROVENANCE_GRAPH, false),
            new TriplePattern("_:2 smw-lde:linksTo _:3 . _:3 smw-lde:uriRegexPattern <value>",Graph.LOD_DATASOURCE_GRAPH, false)),

    /**
     * Revision number and last editor are read from the asserting node, like the swp properties
     * above.
     */
    IMPORT_GRAPH_REVISION_NO (new TriplePattern("<graph> swp:assertedBy _:1 . _:1 smw-lde:revisionNo <value>",Graph.LOD_PROVENANCE_GRAPH,false)),
    IMPORT_GRAPH_LAST_CHANGED_BY (new TriplePattern("<graph> swp:assertedBy _:1 . _:1 smw-lde:lastChangedBy <value>",Graph.LOD_PROVENANCE_GRAPH,false)),


    /**
     * Rating patterns are matched in the rating graph, where the graph term appears as the object
     * of ratedInformation and the rating node is the blank _:1.
     */
    RATING_VALUE (new TriplePattern("_:1 smw-lde:ratedInformation <graph>. _:1 smw-lde:ratingValue <value>",Graph.LOD_RATING_GRAPH,false)),

    /**
     * Here <value> is in subject position, so the variable binds whatever rates the rating node,
     * not a literal on it.
     */
    RATING_USER (new TriplePattern("<value> smw-lde:rates _:1 . _:1 smw-lde:ratedInformation <graph>",Graph.LOD_RATING_GRAPH,false)),
    RATING_CREATED (new TriplePattern("_:1 smw-lde:ratedInformation <graph>. _:1 smw-lde:created <value>",Graph.LOD_RATING_GRAPH,false)),
    RATING_ASSESSMENT (new TriplePattern("_:1 smw-lde:ratedInformation <graph>. _:1 smw-lde:ratingAssessment <value>",Graph.LOD_RATING_GRAPH,false)),
    /**
     * Returned by fromString for names that match no constant.
     */
    UNKNOWN(null, null);

    /**
     * Properties used when a caller does not name its own set: the authority ID, four
     * source-datasource attributes and the import creation time.
     */
    public final static EnumSet<MetaProperty> DEFAULTMETADATAPROPERTIES = EnumSet.of(MetaProperty.SWP2_AUTHORITY_ID,
            MetaProperty.DATA_DUMP_LOCATION_FROM,
            MetaProperty.HOMEPAGE_FROM,
            MetaProperty.SAMPLE_URI_FROM,
            MetaProperty.SPARQL_ENDPOINT_LOCATION_FROM,
            MetaProperty.IMPORT_GRAPH_CREATED
    );

    /**
     * Templates in the order they are filled and appended by apply; one-pattern constants have
     * length 1.
     */
    private TriplePattern[] _triplePattern;


    private MetaProperty(TriplePattern... triplePattern) {
        _triplePattern = triplePattern;
    }

    /**
     * Fills every template of this constant and appends each filled pattern to resultMap under its
     * graph, keeping the template's order and optional flag. The returned string is only the last
     * filled pattern, or "" if there are none, so callers that need all of them must read
     * resultMap.
     */
    public String apply(String graph, String selectionPath, String unique, Map<Graph,List<TriplePattern>> resultMap) {

        String result="";
        for (int i=0;i<_triplePattern.length;i++) {
            TriplePattern t = _triplePattern[i];
            result = t.getTriplePattern().replace("<graph>", graph);
            // The value variable joins this constant's encoded name and the encoded selectionPath.
            // For SWP2_AUTHORITY it is "?_meta_" + encoded "SWP2_AUTHORITY" + "_" + encoded
            // selectionPath, which is getVariableName's result with a leading "?".
            result = result.replace("<value>", "?_meta_" + Util.encodeAsAlphanumeric(this.name()) + "_" + Util.encodeAsAlphanumeric(selectionPath));
            // Each Namespace prefix followed by a colon is replaced by its full namespace string,
            // for example "swp:" becomes the namespace of the swp prefix.
            for (Namespace ns: Namespace.values()) {
                result=result.replace(ns.getPrefix()+ ":", ns.getNamespace() );
                // Blank-node labels become variables scoped by unique, so two apply calls with
                // different unique values never share temporaries. With unique "3", "_:2" becomes
                // "?_tempVar_3_2". Running this inside the loop repeats the work, but the output
                // no longer contains "_:" after the first pass.
                result=result.replaceAll("_:(\\d+)", "?_tempVar_"+unique+"_$1" );
            }

            // Graphs seen for the first time get a new list, so patterns for one graph collect in
            // call order across all apply calls that share the map.
            if (resultMap.containsKey(t.getGraph())) {
                List<TriplePattern> list = resultMap.get(t.getGraph());
                list.add(new TriplePattern(result, t.getGraph(), t.isOptional()));
            }else{
                List<TriplePattern> list = new ArrayList<TriplePattern>();
                list.add(new TriplePattern(result, t.getGraph(), t.isOptional()));
                resultMap.put(t.getGraph(),list);
            }
        }
        return result;
    }

    /**
     * Kept in step with the naming in apply; a change to one must be made in the other or
     * selections will not match the bound variable.
     */
    public String getVariableName(String selectionPath) {
        return "_meta_" + Util.encodeAsAlphanumeric(this.name()) + "_" + Util.encodeAsAlphanumeric(selectionPath);
    }

    /**
     * Uses the exact, case-sensitive constant name. Only IllegalArgumentException is caught, so a
     * null name still throws the NullPointerException that valueOf raises.
     */
    public static MetaProperty fromString(String metaproperty) {
        try {
            return valueOf(metaproperty);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

    /**
     * Holds a pattern's text, its target graph and whether it is optional. It is used both for the
     * templates with placeholders and for the filled copies that apply adds to the result map.
     */
    public static class TriplePattern{
        private String _triplePattern;
        /**
         * false for every constant shown, and apply copies it unchanged into each filled pattern.
         */
        private boolean _optional;
        private Graph _graph;

        /**
         * Private, so instances are made only inside this enum: the constants' templates and the
         * filled copies built in apply.
         */
        private TriplePattern(String triplePattern, Graph graph, boolean optional){
            _triplePattern = triplePattern;
            _graph = graph;
            _optional = optional;
        }

        public boolean isOptional() {
            return _optional;
        }

        public String getTriplePattern() {
            return _triplePattern;
        }

        public Graph getGraph() {
            return _graph;
        }

    }

}
