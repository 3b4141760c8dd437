/*
 * Wraps an NG4J named graph as a Jena StmtIterator. The constructor opens one find over the graph,
 * hasNext and nextStatement delegate to it and convert each Triple node by node, and close
 * releases it.
 */
package com.calvilia.triplestore.drivers.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.util.iterator.Map1;

import de.fuberlin.wiwiss.ng4j.NamedGraph;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Presents a named graph's triples as Statements built in a private default model. Only hasNext
 * and next read the graph.
 */
public class JenaQuadStmtIterator implements StmtIterator {

	/**
	 * Opened once in the constructor and shared by hasNext, nextStatement and close; each next
	 * call advances it by exactly one triple.
	 */
	private ExtendedIterator<Triple> iterator;
	/**
	 * Each iterator gets its own model, so returned statements are not tied to any store model or
	 * to the source graph.
	 */
	private Model defModel = ModelFactory.createDefaultModel();
	
	public JenaQuadStmtIterator(NamedGraph _namedGraph) {
		// Matches every triple of the graph.
		iterator = _namedGraph.find(Node.ANY, Node.ANY, Node.ANY);
	}

	@Override
	public Statement next() {
		// Same conversion as nextStatement, so mixing next and nextStatement walks one shared
		// sequence.
		return nextStatement();
	}

	@Override
	public Statement nextStatement() throws NoSuchElementException {
		// Throws NoSuchElementException once the underlying iterator is exhausted.
		Triple t = iterator.next();
		
		Resource s;
		// Blank subjects keep their label through AnonId, so a blank node labelled b0 in two
		// triples yields equal resources in defModel.
		if (t.getSubject().isBlank())
			s = defModel.createResource(new AnonId(t.getSubject().getBlankNodeLabel()));
		else
			s = defModel.createResource(t.getSubject().getURI());
		
		// The predicate must be a URI node.
		Property p = defModel.createProperty(t.getPredicate().getURI()); 
		
		RDFNode o;
		// Checks blank, then URI, then literal; a literal whose datatype URI is null becomes a
		// plain literal from its lexical form, otherwise it keeps its datatype, e.g. "5" typed as
		// an integer stays typed.
		if (t.getObject().isBlank())
			o = defModel.createResource(new AnonId(t.getObject().getBlankNodeLabel()));
		else
			if (t.getObject().isURI())
				o = defModel.createResource(t.getObject().getURI());
			else
				if (t.getObject().getLiteralDatatypeURI() == null)
					o = defModel.createLiteral(t.getObject().getLiteralLexicalForm());
				else
					o = defModel.createTypedLiteral(t.getObject().getLiteralLexicalForm(), t.getObject().getLiteralDatatype());
		
		Statement stmt = defModel.createStatement(s, p, o);
		return stmt;
	}

	@Override
	public void remove()  {
		
	}

	@Override
	public <X extends Statement> ExtendedIterator<Statement> andThen(Iterator<X> other) {
		return null;
	}

	@Override
	public ExtendedIterator<Statement> filterKeep(Filter<Statement> f) {
		return null;
	}

	@Override
	public ExtendedIterator<Statement> filterDrop(Filter<Statement> f) {
		return null;
	}

	@Override
	public <U> ExtendedIterator<U> mapWith(Map1<Statement, U> map1) {
		return null;
	}

	@Override
	public List<Statement> toList() {
		return null;
	}

	@Override
	public Set<Statement> toSet() {
		return null;
	}

	@Override
	public void close() {
		// Releases the graph iterator opened in the constructor.
		iterator.close();
		
	}
	
	@Override
	public boolean hasNext() {
		// Reads only the graph iterator, never defModel.
		return iterator.hasNext();
	}

	@Override
	public Statement removeNext() {
		return null;
	}


}
