/*
 * Base class for the driver tests. It holds the driver under test in a protected field that each
 * subclass assigns, and it offers helpers that build SPARUL commands and SPARQL queries against
 * one fixed sample graph. Every helper prepends the shared PREFIXES block, so test text can use
 * short names such as wiki: or prop:. Update helpers parse the text with SparulParser and execute
 * the resulting command on a driver. Query helpers echo the query to standard output and then ask
 * the driver to evaluate it against SAMPLE_GRAPH_URI.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongTripleException;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.sparulparser.TokenMgrError;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class AbstractDriverTest
    // class for code used by all driver test
{
    protected final static String SAMPLE_GRAPH_URI = "obl:reserved:defaultModule";
    protected final static String WIKI_URI = "http://example.org/wiki/a/";
    protected final static String CATEGORY_URI = "http://example.org/wiki/cat/";
    protected final static String PROPERTY_URI = "http://example.org/wiki/property/";
    protected final static String EXAMPLE_URI = "http://example.com/";

    /**
     * Built once, when the class loads, by the static block below; it ends with a newline, so any
     * query text can follow it directly.
     */
    protected static String PREFIXES;

    static {
        PREFIXES = "PREFIX xsd:<" + Namespace.XSD_NS + ">\n";
        PREFIXES += "PREFIX rdf:<" + Namespace.RDF_NS + ">\n";
        PREFIXES += "PREFIX rdfs:<" + Namespace.RDFS_NS + ">\n";
        PREFIXES += "PREFIX owl:<" + Namespace.OWL_NS + ">\n";
        PREFIXES += "PREFIX wiki:<" + WIKI_URI + ">\n";
        PREFIXES += "PREFIX cat:<" + CATEGORY_URI + ">\n";
        PREFIXES += "PREFIX prop:<" + PROPERTY_URI + ">\n";
        PREFIXES += "PREFIX ex:<" + EXAMPLE_URI + ">\n";
        PREFIXES += "PREFIX tsctype:<" + Namespace.USERTYPE_NS + ">\n";
        PREFIXES += "PREFIX haloprop:<" + Namespace.HALOPROP_NS + ">\n";
    }

    /**
     * Stays null until a subclass assigns it; printKB and the query helpers dereference it
     * directly, so calling them before that throws a NullPointerException.
     */
    protected ITripleStoreDriver driver = null;
    /**
     * Shared per test instance and filled only by getSomeTriples.
     */
    List<Triple> triples = new ArrayList<>();

    /**
     * Appends five triples to the shared list and returns that same list, so a second call on the
     * same instance yields ten entries.
     */
    protected List<Triple> getSomeTriples() throws WrongTripleException {
        Triple t1 = Triple
                .parse("<" + WIKI_URI + "subj1> <" + WIKI_URI + "pred1> <" + WIKI_URI + "obj1>");
        Triple t2 = Triple
                .parse("<" + WIKI_URI + "subj2> <" + WIKI_URI + "pred1> <" + WIKI_URI + "obj3>");
        Triple t3 = Triple
                .parse("<" + WIKI_URI + "subj2> <" + WIKI_URI + "pred2> <" + WIKI_URI + "obj3>");
        Triple t4 = Triple
                .parse("<" + WIKI_URI + "subj2> <" + WIKI_URI + "pred2> <" + WIKI_URI + "obj4>");
        // The fifth triple has a typed xsd:string literal object, so the list mixes resource
        // objects and literal objects.
        Triple t5 = Triple.parse(
                "<" + WIKI_URI + "subj2> <" + WIKI_URI + "pred2> \"Jane Doe\"^^<"
                        + Namespace.XSD_NS + "string>");

        triples.add(t1);
        triples.add(t2);
        triples.add(t3);
        triples.add(t4);
        triples.add(t5);
        return triples;
    }

    protected void printKB() {
        System.out.println(driver.toString());
    }

    /**
     * SparulImporter reads the commands from the named file and applies them to the driver field;
     * a missing file surfaces as FileNotFoundException.
     */
    protected void runSPARULScript(String file) throws FileNotFoundException {
        SMWSyncStoreJava.SparulImporter si = new SMWSyncStoreJava.SparulImporter(new File(file));
        si.importCommands(driver);
    }

    protected void sparulCommand(String command)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        // The parsed text is PREFIXES followed by the command, so any prefix the command uses must
        // be declared in that block.
        ASTSparul ast = SparulParser.parse(PREFIXES + command);
        SparulCommand.parse(ast).execute(driver);
    }

    /**
     * Same as the one-argument form, but the parameter shadows the driver field, so the command
     * runs on the given driver instead.
     */
    protected void sparulCommand(String command, ITripleStoreDriver driver)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        ASTSparul ast = SparulParser.parse(PREFIXES + command);
        SparulCommand.parse(ast).execute(driver);
    }

    protected void sparulInsert(String triples)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        // For example, sparulInsert("wiki:a wiki:p wiki:b .") builds "INSERT INTO
        // <obl:reserved:defaultModule> { wiki:a wiki:p wiki:b .  } ", which sparulCommand then
        // prefixes and runs.
        sparulCommand("INSERT INTO <" + SAMPLE_GRAPH_URI + "> { " + triples + "  } ");
    }

    protected void sparulInsertMapping(String from, String to)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        // Builds "INSERT MAPPING from : to"; the two parts are inserted verbatim, so they must
        // already be valid tokens for the parser.
        sparulCommand("INSERT MAPPING " + from + " : " + to);
    }

    protected void sparulModifyMapping(String oldFrom, String newFrom)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        sparulCommand("MODIFY MAPPING " + oldFrom + " : " + newFrom);
    }

    protected void sparulDeleteMapping(String to)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        sparulCommand("DELETE MAPPING " + to);
    }

    protected void sparulTriGInsert(String trigData)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        // The TriG text is wrapped by Util.quote, so it reaches the parser as a single quoted
        // argument of INSERT DATA rather than as inline triples.
        sparulCommand("INSERT DATA " + Util.quote(trigData));
    }

    /**
     * A call with exactly one String resolves to the single-String overload above, so this one
     * runs only for zero or several arguments or for an array.
     */
    protected void sparulInsert(String... triples)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        sparulCommand("INSERT INTO <" + SAMPLE_GRAPH_URI + "> { "
                + Util.join(triples, 0, "") + "  } ");
    }

    protected void sparulInsert(ITripleStoreDriver driver, String... triples)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        // Goes through the two-argument sparulCommand, so the insert runs on the given driver and
        // not on the driver field.
        sparulCommand("INSERT INTO <" + SAMPLE_GRAPH_URI + "> { "
                + Util.join(triples, 0, "") + "  } ", driver);
    }

    protected void sparulDelete(String triples)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        sparulCommand("DELETE FROM <" + SAMPLE_GRAPH_URI + "> { " + triples + "  } ");
    }

    protected void sparulTriGDelete(String triples)
        throws ParseException,
            TokenMgrError,
            TripleStoreException,
            UnknownSparulCommand,
            WrongSparulCommand {
        sparulCommand("DELETE DATA " + Util.quote(triples));
    }

    /**
     * Rewriters run in argument order. Each pass parses the previous pass's output with PREFIXES
     * prepended again. With no rewriters, the query comes back unchanged and without prefixes.
     */
    protected String rewriteQuery(String query, SPARQLRewriter... rewriters) {
        ArrayList<String> params = new ArrayList<>();
        // Built from an empty parameter list, so every rewriter receives the same parameter
        // object.
        AskParams askParams = AskParams.parseParams(params);

        for (SPARQLRewriter r : rewriters) {
            Query q = QueryFactory.create(PREFIXES + query);
            query = r.rewriteQuery(q, askParams, null).toString();
        }
        return query;
    }

    protected Node[][] sparqlSelectQuery(String query)
        throws TripleStoreException,
            MalformedQuery,
            QueryRequestRefused {
        // Prints the query as the caller wrote it, without the prefix block.
        System.out.println(query);
        return driver.querySelect(PREFIXES + query, SAMPLE_GRAPH_URI, true);
    }

    protected Node[][] sparqlSelectQueryWithRewriters(String query)
        throws TripleStoreException,
            MalformedQuery,
            QueryRequestRefused {
        System.out.println(query);
        // Parsed with the driver's own query syntax. Its serialization carries the parsed
        // prefixes, so the query sent on the next line needs no PREFIXES added again.
        Query q = QueryFactory.create(PREFIXES + query, driver.getQuerySyntax());
        // Hands the query to every rewriter registered with the singleton manager, with null
        // parameters and the sample graph.
        q = SMWSyncStoreJava.SPARQLRewriterManager.getInstance().fireRewriteQuery(q, null, SAMPLE_GRAPH_URI);
        return driver.querySelect(q.toString(), SAMPLE_GRAPH_URI, true);
    }

    /**
     * Unlike the one-argument form, which always passes true, this lets the caller choose the
     * reasoning flag.
     */
    protected Node[][] sparqlSelectQuery(String query, boolean reasoning)
        throws TripleStoreException,
            MalformedQuery,
            QueryRequestRefused {
        System.out.println(query);
        return driver.querySelect(PREFIXES + query, SAMPLE_GRAPH_URI, reasoning);
    }

    protected boolean sparqlAskQuery(String query)
        throws TripleStoreException,
            MalformedQuery,
            QueryRequestRefused {
        System.out.println(query);
        return driver.queryAsk(PREFIXES + query, SAMPLE_GRAPH_URI, true);
    }

    protected String sparqlConstructQuery(String query)
        throws TripleStoreException,
            MalformedQuery,
            QueryRequestRefused {
        System.out.println(query);
        // Construct and describe queries pass false as the third argument, where select and ask
        // pass true.
        return driver.queryConstruct(PREFIXES + query, SAMPLE_GRAPH_URI, false);
    }

    protected String sparqlDescribeQuery(String query)
        throws TripleStoreException,
            MalformedQuery,
            QueryRequestRefused {
        System.out.println(query);
        return driver.queryDescribe(PREFIXES + query, SAMPLE_GRAPH_URI, false);
    }
}
