/*
 * Fixed set of graph URIs: one literal metadata graph and five graphs whose URIs append a name to
 * the LOD graphs namespace. Each constant keeps its URI in _uri.
 */
package com.calvilia.triplestore.util;

/**
 * Well-known graph URIs.
 */
public enum Graph {
    WIKI_METADATA("http://diqa-pm.com/triplestore_basic/metadata"), LOD_MAPPING_GRAPH(
            Namespace.LOD_GRAPHS_NS.getNamespace() + "MappingRepository"), LOD_RATING_GRAPH(
            Namespace.LOD_GRAPHS_NS.getNamespace() + "RatingGraph"), LOD_USER_GRAPH(
            Namespace.LOD_GRAPHS_NS.getNamespace() + "UserInformation"), LOD_PROVENANCE_GRAPH(
            Namespace.LOD_GRAPHS_NS.getNamespace() + "ProvenanceGraph"), LOD_DATASOURCE_GRAPH(
            Namespace.LOD_GRAPHS_NS.getNamespace() + "DataSourceInformationGraph");
    private String _uri;

    private Graph(String uri) {
        _uri = uri;
    }

    public String getGraphURI() {
        return _uri;
    }

    @Override
    public String toString() {
        // Returning the URI means string concatenation yields the graph URI, not the constant
        // name.
        return getGraphURI();
    }
}
