/*
 * Stands in for a triple store without connecting to one: write, graph and rule operations only
 * print a line to standard output, and querySelect makes up a fixed-size table from the variables
 * it finds in the query text. queryTriples answers a few property names with one made-up Has_type
 * triple. The driver returns itself as its rule driver, so rule calls reach the same print-only
 * methods. Ask, construct and describe queries are refused with QueryRequestRefused.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.ask2sparql.DefaultSPARQLModifier;
import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.explanation.IExplanation;
import com.calvilia.triplestore.rule.RuleIndexer;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.sparulmapper.WrongTripleException;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Driver implementation for debugging purposes.
 *
 */
@Version(major = 0, minor = 1)
public class TestDriver extends TripleStoreDriver implements TripleStoreRuleDriver {

    /**
     * A null config file makes the base constructor stop right after creating an empty Properties,
     * so no file is read and the feature set is empty.
     */
    public TestDriver() {
        super(null, false);
    }

    @Override
    public SPARQLModifier getSPARQLModifier() {
        // A new modifier is built on every call and is not cached in _sparqlmodifier.
        // serializeFilter passes its arguments unchanged to the default, so the only change from
        // the default is the extra tsctype prefix bound to USERTYPE_NS.
        return new DefaultSPARQLModifier() {

            @Override
            public String serializeFilter(String localnsPrefix, PropertyType type, String var, String comparator, ASTPropertyValue conv, String lang) {
                return super.serializeFilter(localnsPrefix, type, var, comparator, conv, lang);
            }

            @Override
            public String getAdditionalPrefixes() {
                return "PREFIX tsctype:<" + Namespace.USERTYPE_NS + ">";
            }
        };
    }

    @Override
    public String getDriverInfo() {
        return "- TestDriver - used by Unit tests and for debugging purposes.";
    }

    @Override
    public boolean isInitialized(String graph) {
        return true;
    }

    /**
     * Shared by all callers and read and incremented only while holding the lock on this in
     * createBlankNodeID.
     */
    private long blankNodeCounter = 0;

    @Override
    public String createBlankNodeID() {
        // The lock makes the read and increment of the counter atomic, so two IDs made in the same
        // millisecond still differ by suffix, as in "bl<millis>_0" and "bl<millis>_1".
        synchronized (this) {
            return "bl" + System.currentTimeMillis() + "_" + (blankNodeCounter++);
        }
    }

    @Override
    public void createGraph(String name) throws TripleStoreException {
        System.out.println("Create graph: " + name);
    }

    @Override
    public void deleteTriple(Triple t, String namedgraph) throws TripleStoreException {
        System.out.println("Delete: " + t.toString());
    }

    @Override
    public void dropGraph(String name) throws TripleStoreException {
        System.out.println("Drop graph: " + name);
    }

    @Override
    public void insertTriple(Triple t, String namedgraph) throws TripleStoreException {
        System.out.println("Insert: " + t.toString());
    }

    @Override
    public void loadGraph(List<Triple> triples, String graph) throws TripleStoreException {
        for (Triple t : triples)
            System.out.println("Import: " + t.toString());
    }

    @Override
    public Node[][] querySelect(String sparqlText, String graph, boolean reasoning) throws TripleStoreException {
        // Every "?word" token in the text counts, even one inside a string literal. Repeats
        // collapse in the HashSet, so column order follows the set's iteration order, not the
        // order in the query.
        Pattern p = Pattern.compile("\\?\\w+");
        Set<Node> vars = new HashSet<Node>();
        Matcher m = p.matcher(sparqlText);
        while (m.find()) {
            vars.add(Node.createVariable(m.group().substring(1)));
        }
        // Row 0 is a header that holds the variable nodes, and rows 1 to 9 hold nine rows of
        // made-up bindings. With no variables, all ten rows are empty arrays.
        Node[][] result = new Node[10][vars.size()];
        Node[] varArray = vars.toArray(new Node[vars.size()]);
        result[0] = varArray;
        for (int i = 1; i < result.length; i++) {
            for (int j = 0; j < varArray.length; j++) {
                // The column's variable name picks the kind of value. A name ending in "data" gets
                // the literal "datum" plus the column index, and any other name gets a URI ending
                // in "inst" plus that index. For example, if ?xdata sits in column 1, every data
                // row holds the literal "datum1".
                if (result[0][j].getName().endsWith("data"))
                    result[i][j] = Node.createLiteral("datum" + j);
                else
                    result[i][j] = Node.createURI("http://wiki/a/inst" + j);
            }
        }
        return result;
    }

    @Override
    public TripleStoreRuleDriver getRuleDriver() {
        // Returning this lets the base shutDown get past its rule-driver check. getRuleIndexer
        // then returns null, so that shutDown has nothing to stop.
        return this;
    }

    @Override
    public List<Triple> queryTriples(Triple t, String graph) throws TripleStoreException {
        List<Triple> list = new ArrayList<Triple>();
        try {
            // Only the subject's local name is compared, exactly and case-sensitively, and any
            // other name gives an empty list. A WrongTripleException from Triple.parse is
            // swallowed, which also leaves the list empty, since at most one triple is ever added.
            if (t.getSubject().getLocalName().equals("HasName"))
                list.add(Triple
                        .parse("<http://wiki/property/HasName> <http://wiki/property/Has_type> <" + Namespace.XSD_NS + "string>"));
            else if (t.getSubject().getLocalName().equals("IsMarried"))
                list.add(Triple.parse("<http://wiki/property/IsMarried> <http://wiki/property/Has_type> <" + Namespace.XSD_NS + "boolean>"));
            else if (t.getSubject().getLocalName().equals("HasAge"))
                list.add(Triple
                        .parse("<http://wiki/property/HasAge> <http://wiki/property/Has_type> <" + Namespace.XSD_NS + "double>"));
            else if (t.getSubject().getLocalName().equals("HasTemperature"))
                list.add(Triple
                        .parse("<http://wiki/property/HasTemperature> <http://wiki/property/Has_type> <" + Namespace.USERTYPE_NS + "unit>"));
            else if (t.getSubject().getLocalName().equals("WasBuilt"))
                list.add(Triple
                        .parse("<http://wiki/property/wasBuilt> <http://wiki/property/Has_type> <" + Namespace.XSD_NS + "dateTime>"));
            else if (t.getSubject().getLocalName().equals("Started"))
                list.add(Triple
                        .parse("<http://wiki/property/Started> <http://wiki/property/Has_type> <" + Namespace.XSD_NS + "dateTime>"));
            else if (t.getSubject().getLocalName().equals("Homepage"))
                list.add(Triple
                        .parse("<http://wiki/property/Homepage> <http://wiki/property/Has_type> <" + Namespace.XSD_NS + "anyURI>"));
        } catch (WrongTripleException e) {
        }

        return list;
    }

    @Override
    public void shutDown() {
        // This overrides the base shutDown without calling super, so the base step that stops the
        // rule indexer does not run.
        System.out.println("shutdown");
    }

    @Override
    public void deleteRule(String graph, String ruleID) {
        System.out.println("Delete rule: " + ruleID);
    }

    @Override
    public void insertRule(String graph, Rule rule) {
        System.out.println("Insert rule: " + rule.getRuleURI());
    }

    @Override
    public void clearGraph(String namedGraph) throws TripleStoreException {
        System.out.println("Clear graph: " + namedGraph);
    }

    @Override
    public List<Rule> getAllRules(String graph) {
        // Returns a new empty list on each call, so callers may add to it.
        return new ArrayList<Rule>();
    }

    @Override
    public IExplanation getExplanationService() {
        return null;
    }

    @Override
    public String getReasonerName() {
        return "default";
    }

    @Override
    public String formatRule(Rule rule, String graph) {
        return rule.getNativeRuleText();
    }

    @Override
    public String[] getGraphs() {
        // This is the only graph the driver reports. A TSCModelMaker built on this driver
        // therefore starts with a single "testonto" model, and its listModels yields only that
        // name.
        return new String[]{"testonto"};
    }

    @Override
    public String serializeRule(com.hp.hpl.jena.reasoner.rulesys.Rule ruleAbstraction, String graph) {
        return null;
    }

    /**
     * A null indexer is what the base shutDown treats as having nothing to stop.
     */
    @Override
    public RuleIndexer getRuleIndexer() {
        return null;
    }

    @Override
    public void loadOntology(String graph, InputStream input, String format) {
        System.out.println("load graph: " + graph);
    }

    @Override
    public void saveOntology(String graph, String format, Writer writer) throws TripleStoreException {
        System.out.println("save graph: " + graph);
    }

    @Override
    public void setReasoner(String reasonerID) {
    }

    @Override
    public boolean queryAsk(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
        // queryAsk, queryConstruct and queryDescribe all refuse in the same way, so callers see
        // QueryRequestRefused rather than a result.
        throw new QueryRequestRefused("Test driver does not implement this.");
    }

    @Override
    public String queryConstruct(String sparqlText, String defaultgraph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
        throw new QueryRequestRefused("Test driver does not implement this.");
    }

    @Override
    public String queryDescribe(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
        throw new QueryRequestRefused("Test driver does not implement this.");
    }

    @Override
    public void copyGraph(String sourceGraph, String targetGraph) throws TripleStoreException {
        System.out.println("copy triples from " + sourceGraph + " to " + targetGraph);
    }

    @Override
    public boolean supportsNamedGraphs() {
        // Named graphs are not supported. The graph arguments taken by the other methods are only
        // printed or ignored.
        return false;
    }

    /**
     * Returns null rather than an empty iterator, so callers must check before they iterate.
     */
    @Override
    public StmtIterator listStatements(String sourceGraph) {
        return null;
    }

}
