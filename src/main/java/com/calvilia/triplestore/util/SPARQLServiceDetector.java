package com.calvilia.triplestore.util;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.expr.ExprFunctionOp;
import com.hp.hpl.jena.sparql.expr.ExprVisitorBase;
import com.hp.hpl.jena.sparql.expr.ExprWalker;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementFetch;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitor;

import java.util.List;

/**
 * A query counts as containing SERVICE only when the visitor finds an ElementService as a direct
 * child of a group. The visitor reaches groups through OPTIONAL, UNION, named graphs, subqueries,
 * MINUS and EXISTS.
 */
public class SPARQLServiceDetector {

    /**
     * This privately nested class visits the subparts of a SPARQL query and
     * records whether a SERVICE clause occurs in a group.
     *
     */
    private static class SparqlQueryVisitor implements ElementVisitor {

        /**
         * True if a SERVICE clause has been found
         */
        private boolean _containsService;

        public boolean containsService() {
            return _containsService;
        }

        @Override
        public void visit(ElementTriplesBlock arg0) {
        }

        @Override
        public void visit(ElementPathBlock el) {
        }

        @Override
        public void visit(ElementFilter arg0) {
            // FILTER (NOT) EXISTS holds its pattern in the expression.
            ExprWalker.walk(new ExprVisitorBase() {
                @Override
                public void visit(ExprFunctionOp op) { op.getElement().visit(SparqlQueryVisitor.this); }
            }, arg0.getExpr());
        }

        @Override
        public void visit(ElementAssign elementAssign) {
        }

        @Override
        public void visit(ElementUnion union) {
            List<Element> elements = union.getElements();
            for (Element e : elements) {
                e.visit(this);
            }
        }

        @Override
        public void visit(ElementOptional op) {
            op.getOptionalElement().visit(this);
        }

        /**
         * A SERVICE child sets the flag; every other child is visited.
         */
        @Override
        public void visit(ElementGroup eg) {
            List<Element> elements = eg.getElements();
            int n = elements.size();
            for (int i = 0; i < n; i++) {
                Element e = elements.get(i);
                if (e instanceof ElementGroup)
                    this.visit((ElementGroup) e);
                else if (e instanceof ElementOptional)
                    this.visit((ElementOptional) e);
                else if (e instanceof ElementUnion)
                    this.visit((ElementUnion) e);
                else if (e instanceof ElementService) {
                    // The flag is never reset. Traversal continues after a match and only the
                    // final value is read.
                    _containsService = true;
                }
                else
                    e.visit(this);
            }
        }

        @Override
        public void visit(ElementDataset arg0) {

        }

        @Override
        public void visit(ElementNamedGraph ng) {
            if (ng.getElement() != null)
                ng.getElement().visit(this);
        }

        @Override
        public void visit(ElementExists exists) {
            exists.getElement().visit(this);
        }

        @Override
        public void visit(ElementNotExists notExists) {
            notExists.getElement().visit(this);
        }

        /**
         * Empty on purpose: a SERVICE element visited directly does not set the flag; only the
         * group loop does.
         */
        @Override
        public void visit(ElementService service) {

        }

        @Override
        public void visit(ElementFetch fetch) {
        }

        @Override
        public void visit(ElementSubQuery subQuery) {
            // Subqueries are searched through their inner query pattern.
            subQuery.getQuery().getQueryPattern().visit(this);
        }

        @Override
        public void visit(ElementMinus minus) {
            minus.getMinusElement().visit(this);
        }

        @Override
        public void visit(ElementBind bind) {
        }
    }

    /**
     * Checks whether the SPARQL query text contains SERVICE clauses or not.
     *
     * @param queryText
     *            SPARQL query
     * @return True if SPARQL query contains SERVICE clauses
     */
    public static boolean containsServiceClause(String queryText) {
        // Parsed with ARQ syntax, so ARQ extensions are accepted. Invalid text makes Jena throw a
        // parse exception instead of returning false.
        Query query = QueryFactory.create(queryText, Syntax.syntaxARQ);
        return containsServiceClause(query);
    }

    /**
     * Checks whether the SPARQL query contains SERVICE clauses or not.
     *
     * @param query
     *            Parsed SPARQL query
     * @return True if SPARQL query contains SERVICE clauses
     */
    public static boolean containsServiceClause(Query query) {
        Element qp = query.getQueryPattern();
        // A query without a pattern, e.g. a DESCRIBE with no WHERE clause, cannot contain SERVICE.
        if (qp == null)
            return false;
        // A fresh visitor per call keeps the sticky flag from carrying over between queries.
        SparqlQueryVisitor pv = new SparqlQueryVisitor();
        qp.visit(pv);
        return pv.containsService();
    }
}
