/*
 * Adds metadata triple patterns to a SPARQL query in two passes over its pattern tree, then
 * extends the projection with the metadata variables. A first visitor gathers every triple found
 * inside groups, unions, optionals and named graphs. It merges triples whose object is another
 * triple's subject into chains. The second visitor uses those chains to find the triple that ends
 * a printout's dotted variable path and, together with any query-wide metadata request, builds
 * GRAPH blocks of metadata patterns for the enclosing named graph. The blocks collected in nested
 * groups are appended to the outermost group, and the collected variable names become result
 * variables with ascending order, while results pass through unchanged.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.ask2sparql.AskPrintout;
import com.calvilia.triplestore.ask2sparql.MetaProperty;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparulmapper.WrongTripleException;
import com.calvilia.triplestore.util.Graph;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.TriplePath;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * This class rewrites a SPARQL query object depending on requested metadata.
 * 
 * 1. Print-out statements. For each {@link AskPrintout} with
 * {@link AskPrintout#selectMetadata()} set to true, the triples on the
 * printout's variable path are expanded with metadata constraints and the
 * metadata variables are added to the selection.
 * 
 * 2. A metadata request in the query parameters. The variables of the
 * triple patterns are expanded with the requested metadata properties
 * and the resulting variables are added to the selection.
 */
public class SPARQLMetadataRewriter extends SPARQLRewriter {

	public SPARQLMetadataRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
	}

	/**
	 * Returns true in every case; the rewrite relies on named-graph elements, since metadata
	 * patterns are only built after a GRAPH element has set the current graph.
	 */
	@Override
	public boolean onlyInQuadMode() {
		return true;
	}

	/**
	 * A visitor implementation that parses the SPARQL query and
	 * inserts metadata constraints to select or subselect metadata
	 * constraints.
	 */
	private class MetadataRewriterVisitor implements ElementVisitor {

		/**
		 * GRAPH elements built by createNewGroup across all visited groups; they are appended only
		 * to the group visited at level 0, so nested groups contribute to the outermost group
		 * rather than to themselves.
		 */
		private List<ElementNamedGraph> _metadataConstraints;
		private PathVisitor _pv;
		private AskParams askParams;
		/**
		 * Shared by both createMetadataConstraints overloads and never reset, so each applied meta
		 * property gets a distinct suffix within one rewrite: the first gets "0", the next "1",
		 * and so on.
		 */
		private int counter = 0;
		/**
		 * Depth of non-pattern elements entered from a group; a top-level GRAPH wrapping a group
		 * puts that inner group at level 1, so its metadata lands in the surrounding top group.
		 */
		private int _level = 0;
		/**
		 * Name of the most recently entered named graph; it is not reset on leaving, and while it
		 * is null any triple needing metadata throws IllegalStateException.
		 */
		private Node _currentGraph;
		/**
		 * Result variable names in insertion order: printout metadata variables first, then those
		 * from the query-wide request, the latter without repeats.
		 */
		private List<String> _selectedVars;

		public MetadataRewriterVisitor(AskParams askParams, PathVisitor pv) {
			_metadataConstraints = new ArrayList<ElementNamedGraph>();
			_pv = pv;
			this.askParams = askParams;
			_selectedVars = new ArrayList<String>();
			// Only printouts that ask for metadata contribute here, each of their meta properties
			// yielding one variable name derived from the printout's variable path.
			for (AskPrintout po : this.askParams.getPrintOuts()) {
				if (po.selectMetadata()) {
					AskPrintout.MetadataRequest metaRequest = po.getMetadataRequest();
					for (MetaProperty mp : metaRequest.getMetaProperties()) {
						String sv = mp.getVariableName(po
								.getVariablePath());
						_selectedVars.add(sv);
					}
				}
			}
		}

		@Override
		public void visit(ElementTriplesBlock triplesBlock) {
		}

		@Override
		public void visit(ElementFilter filter) {
		}

		@Override
		public void visit(ElementAssign assign) {
		}

		@Override
		public void visit(ElementUnion union) {
			List<Element> elements = union
					.getElements();
			for (Element e : elements) {
				e.visit(this);
			}
		}

		@Override
		public void visit(ElementOptional op) {
			op.getOptionalElement().visit(this);
		}

		@Override
		public void visit(ElementGroup eg) {
			Vector<Element> patterns = new Vector<Element>();
			List<Element> elements = eg.getElements();
			for (Element e : elements) {
				// Triple, filter and path blocks are kept for addMetadata and not visited;
				// everything else, such as unions, optionals and named graphs, is descended with
				// the level raised.
				if (e instanceof ElementTriplesBlock
						|| e instanceof ElementFilter
						|| e instanceof ElementPathBlock) {
					patterns.add(e);
					continue;
				}
				_level++;
				e.visit(this);
				_level--;
			}

			// A WrongTripleException from parsing a metadata pattern is swallowed, so GRAPH blocks
			// already added remain and the rest of this group's work is skipped.
			try {
				addMetadata(eg, patterns);
			} catch (WrongTripleException e1) {
			}
			// Only the outermost group receives the accumulated GRAPH blocks, appended after its
			// existing elements.
			if (_level == 0) {
				for (Element e : _metadataConstraints) {
					eg.addElement(e);
				}
			}
		}

		private void addMetadata(ElementGroup elementGroup,
				Vector<Element> patterns) throws WrongTripleException {
			if (patterns.size() == 0) {
				return;
			}

			// First pass: for each printout asking for metadata, every triple that ends the
			// printout's variable path in a merged chain gets that printout's metadata patterns; a
			// triple matching several printouts gets patterns for each.
			for (Element e : patterns) {
				List<AskPrintout> printouts = askParams.getPrintOuts();
				if (!(e instanceof ElementTriplesBlock)
						&& !(e instanceof ElementPathBlock))
					continue;

				if (e instanceof ElementTriplesBlock) {
					ElementTriplesBlock b = (ElementTriplesBlock) e;
					for (AskPrintout po : printouts) {
						if (po.selectMetadata() == false)
							continue;
						BasicPattern bp = b.getPattern();
						Iterator<Triple> i = bp.iterator();
						while (i.hasNext()) {
							Triple t = i.next();
							if (_pv.isInPath(po, t)) {
								if (_currentGraph == null)
									throw new IllegalStateException(
											"Could not rewrite query with metadata. Missing dataspace?");
								Map<Graph, List<MetaProperty.TriplePattern>> metadataConstraints = createMetadataConstraints(
										po, _currentGraph.toString());
								createNewGroup(metadataConstraints);
							}
						}
					}
				} else if (e instanceof ElementPathBlock) {
					ElementPathBlock b = (ElementPathBlock) e;
					for (AskPrintout po : printouts) {
						if (po.selectMetadata() == false)
							continue;
						Iterator<TriplePath> i = b.getPattern().iterator();
						while (i.hasNext()) {
							TriplePath tp = i.next();
							if (_pv.isInPath(po, tp.asTriple())) {
								if (_currentGraph == null)
									throw new IllegalStateException(
											"Could not rewrite query with metadata. Missing dataspace?");
								Map<Graph, List<MetaProperty.TriplePattern>> metadataConstraints = createMetadataConstraints(
										po, _currentGraph.toString());
								createNewGroup(metadataConstraints);
							}
						}
					}
				}
			}

			// Create constraint on specific variables
			if (askParams.getMetadataRequest() != null) {
				// Second pass, run only with a query-wide metadata request: each triple may expand
				// one variable, and alreadyExpanded is fresh per block, so a variable shared by
				// two blocks gets its patterns once in each.
				for (Element e : patterns) {
					if (!(e instanceof ElementTriplesBlock)
							&& !(e instanceof ElementPathBlock))
						continue;

					if (e instanceof ElementTriplesBlock) {
						ElementTriplesBlock b = (ElementTriplesBlock) e;
						BasicPattern bp = b.getPattern();
						Iterator<Triple> i = bp.iterator();
						Set<Node> alreadyExpanded = new HashSet<Node>();
						while (i.hasNext()) {
							Triple t = i.next();
							createMetadataSelections(t, alreadyExpanded);
						}
					} else if (e instanceof ElementPathBlock) {
						ElementPathBlock b = (ElementPathBlock) e;
						Iterator<TriplePath> i = b.getPattern().iterator();
						Set<Node> alreadyExpanded = new HashSet<Node>();
						while (i.hasNext()) {
							TriplePath tp = i.next();
							Triple t = tp.asTriple();
							// asTriple gives null for property-path patterns, which are skipped.
							if (t == null) continue;
							createMetadataSelections(t, alreadyExpanded);
						}
					}
				}
			}
		}

		private void createMetadataSelections(Triple t, Set<Node> alreadyExpanded)
				throws WrongTripleException {
			// Picks the variable to expand: the object when it is a variable and the subject is
			// not, else a variable subject, else a variable predicate. For ?s p ?o that is ?s, for
			// <a> p ?o it is ?o, for <a> ?p <b> it is ?p, and a triple of constants expands
			// nothing.
			Node associatedVariable = null;
			if (t.getObject().isVariable() && !t.getSubject().isVariable())
				associatedVariable = t.getObject();
			else if (t.getSubject().isVariable())
				associatedVariable = t.getSubject();
			else if (t.getPredicate().isVariable())
				associatedVariable = t.getPredicate();
			if (associatedVariable != null
					&& !alreadyExpanded.contains(associatedVariable)) {
				if (_currentGraph == null)
					throw new IllegalStateException(
							"Could not rewrite query with metadata. Missing dataspace?");
				alreadyExpanded.add(associatedVariable);
				Map<Graph, List<MetaProperty.TriplePattern>> metadataConstraints = createMetadataConstraints(
						associatedVariable, askParams.getMetadataRequest(),
						_currentGraph.toString());
				createNewGroup(metadataConstraints);

				for (MetaProperty mp : askParams.getMetadataRequest()
						.getMetaProperties()) {
					// Names are built per requested property from _meta_, the property name, an
					// underscore and the variable name, passed through encodeAsAlphanumeric and
					// added only once.
					String sparqlVar = Util
							.encodeAsAlphanumeric("_meta_" + mp.name() + "_"
									+ associatedVariable.getName());
					if (!_selectedVars.contains(sparqlVar))
						_selectedVars.add(sparqlVar);
				}
			}
		}

		private void createNewGroup(
				Map<Graph, List<MetaProperty.TriplePattern>> metadataConstraints) throws WrongTripleException {
			// Key order of the HashMap is unspecified, so graphs are sorted by URI to emit GRAPH
			// blocks in a stable order.
			List<Graph> listOfGraphs = new ArrayList<Graph>(metadataConstraints.keySet());
			Collections.sort(listOfGraphs, new Comparator<Graph>() {

				@Override
				public int compare(Graph o1, Graph o2) {
					return o1.getGraphURI().compareTo(o2.getGraphURI());
				}
			});
			for (Graph graph : listOfGraphs) {
				ElementGroup newGroup = new ElementGroup();
				ElementNamedGraph newgraph = new ElementNamedGraph(
						Node.createURI(graph.getGraphURI()), newGroup);
				for (MetaProperty.TriplePattern t : metadataConstraints.get(graph)) {
					// A pattern string may hold several triples separated by a dot and whitespace;
					// each piece is parsed on its own and may throw WrongTripleException.
					String[] triples = t.getTriplePattern().split("\\.\\s");
					ElementGroup group = new ElementGroup();
					ElementOptional optionalPart = new ElementOptional(group);
					for (String tr : triples) {
						com.calvilia.triplestore.sparulmapper.Triple temp = com.calvilia.triplestore.sparulmapper.Triple
								.parse(tr);
						Node subject = temp.getSubject();
						Node predicate = temp.getPredicate();
						Node object = temp.getObject();
						group.addTriplePattern(com.hp.hpl.jena.graph.Triple
								.create(subject, predicate, object));
					}

					// Optional patterns are wrapped in OPTIONAL so rows lacking that metadata are
					// kept; the others must match.
					if (t.isOptional())
						newGroup.addElement(optionalPart);
					else
						newGroup.addElement(group);
				}
				// A graph holding a single element is rebuilt to contain that element directly
				// instead of a group around it.
				if (newGroup.getElements().size() == 1)
					newgraph = new ElementNamedGraph(
							Node.createURI(graph.getGraphURI()), newGroup
									.getElements().get(0));
				_metadataConstraints.add(newgraph);
			}
		}

		@Override
		public void visit(ElementDataset dataset) {
		}

		@Override
		public void visit(ElementNamedGraph ng) {
			// Sets the current graph before descending, so patterns inside use this graph's name
			// for their metadata; a named graph without an element is skipped.
			if (ng.getElement() != null) {
				_currentGraph = ng.getGraphNameNode();
				ng.getElement().visit(this);
			}
		}

		@Override
		public void visit(ElementService service) {
		}

		/**
		 * Subqueries are not descended, so their triples get no metadata.
		 */
		@Override
		public void visit(ElementSubQuery subQuery) {
		}

		private Map<Graph, List<MetaProperty.TriplePattern>> createMetadataConstraints(
				AskPrintout po, String graph) {
			Map<Graph, List<MetaProperty.TriplePattern>> result = new HashMap<Graph, List<MetaProperty.TriplePattern>>();
			AskPrintout.MetadataRequest metaRequest = po.getMetadataRequest();
			for (MetaProperty mp : metaRequest.getMetaProperties()) {
				// UNKNOWN properties are skipped; every other property writes its patterns into
				// result keyed by graph, using the printout's variable path and the next counter
				// value.
				if (mp != MetaProperty.UNKNOWN)
					mp.apply(graph, po.getVariablePath(), ""
							+ counter++, result);
			}
			return result;
		}

		/**
		 * Same as the printout overload, but keyed on one query variable's name instead of a
		 * variable path.
		 */
		private Map<Graph, List<MetaProperty.TriplePattern>> createMetadataConstraints(
				Node variable, AskPrintout.MetadataRequest metaRequest, String graph) {
			Map<Graph, List<MetaProperty.TriplePattern>> result = new HashMap<Graph, List<MetaProperty.TriplePattern>>();
			for (MetaProperty mp : metaRequest.getMetaProperties()) {
				if (mp != MetaProperty.UNKNOWN)
					mp.apply(graph, variable.getName(), ""
							+ counter++, result);
			}
			return result;
		}

		/**
		 * Add all variables that should pertain to metadata selection to the query.
		 */
		public Query addSelectedVariables(Query q) {
			// Each name becomes a result variable and an ascending sort key, placed after any sort
			// keys the query already has.
			for (String v : _selectedVars) {
				q.addResultVar(v);
				q.addOrderBy(v, Query.ORDER_ASCENDING);
			}
			return q;
		}

		@Override
		public void visit(ElementPathBlock pathBlock) {
		}

		@Override
		public void visit(ElementExists exists) {
		}

		@Override
		public void visit(ElementNotExists notExists) {
		}

		@Override
		public void visit(ElementFetch fetch) {
		}

		@Override
		public void visit(ElementMinus el) {
		}

		@Override
		public void visit(ElementBind bind) {
		}

	}

	/**
	 * Merge paths in the pattern to a single bucket.
	 */
	private class PathVisitor implements ElementVisitor {

		/**
		 * Chains of triples, each starting as a single triple; merge joins them and marks absorbed
		 * chains with null.
		 */
		private List<LinkedList<Triple>> _paths;

		@Override
		public void visit(ElementTriplesBlock triplesBlock) {
		}

		@Override
		public void visit(ElementFilter filter) {
		}

		@Override
		public void visit(ElementAssign assign) {
		}

		@Override
		public void visit(ElementUnion eu) {
			List<Element> elements = eu.getElements();
			for (Element e : elements) {
				e.visit(this);
			}
		}

		@Override
		public void visit(ElementOptional eo) {
			eo.getOptionalElement().visit(this);
		}

		public PathVisitor() {
			_paths = new ArrayList<LinkedList<Triple>>();
		}

		@Override
		public void visit(ElementGroup eg) {
			List<Element> elements = eg.getElements();
			for (Element e : elements) {
				// Each triple from a triple or path block becomes its own one-element chain,
				// property paths with a null asTriple are skipped, and other elements are
				// descended.
				if (e instanceof ElementTriplesBlock) {
					ElementTriplesBlock b = (ElementTriplesBlock) e;
					BasicPattern bp = b.getPattern();
					Iterator<Triple> i = bp.iterator();
					while (i.hasNext()) {
						Triple t = i.next();
						LinkedList<Triple> triples = new LinkedList<Triple>();
						triples.add(t);
						_paths.add(triples);
					}
				} else if (e instanceof ElementPathBlock) {
					ElementPathBlock b = (ElementPathBlock) e;
					List<TriplePath> bp = b.getPattern().getList();
					Iterator<TriplePath> i = bp.iterator();
					while (i.hasNext()) {
						Triple t = i.next().asTriple();
						if (t == null) continue;
						LinkedList<Triple> triples = new LinkedList<Triple>();
						triples.add(t);
						_paths.add(triples);
					}
				} else {
					e.visit(this);
				}
			}
		}

		@Override
		public void visit(ElementDataset dataset) {
		}

		@Override
		public void visit(ElementNamedGraph ng) {
			ng.getElement().visit(this);
		}

		@Override
		public void visit(ElementService service) {
		}

		@Override
		public void visit(ElementSubQuery subQuery) {
		}

		public void merge() {
			// Repeats full passes until one makes no join. A chain whose first subject equals
			// another's last object gets that chain prepended; the reverse case appends it. For
			// [?a p ?b] and [?b q ?c] the first becomes [?a p ?b, ?b q ?c] and the second slot
			// turns null, which keeps indices valid during the pass.
			boolean fix = false;
			while (!fix) {
				fix = true;
				for (int i = 0; i < _paths.size(); i++) {
					for (int j = 0; j < _paths.size(); j++) {
						if (i != j) {
							LinkedList<Triple> a = _paths.get(i);
							LinkedList<Triple> b = _paths.get(j);
							if (a == null || b == null)
								continue;
							if (a.getFirst().getSubject()
									.equals(b.getLast().getObject())) {
								a.addAll(0, b);
								_paths.set(j, null);
								fix = false;
							} else if (b.getFirst().getSubject()
									.equals(a.getLast().getObject())) {
								a.addAll(b);
								_paths.set(j, null);
								fix = false;
							}
						}
					}
				}
			}

			// removeAll with a one-element null list drops every null slot left by merging.
			List<?> l = new ArrayList<Object>();
			l.add(null);
			_paths.removeAll(l);
		}

		/**
		 * Returns true if the given triple ends a path whose predicates
		 * match the variable path of the printout.
		 */
		public boolean isInPath(AskPrintout po, Triple t) {
			// Splitting on dots turns author.name into two fragments; a chain matches when its
			// first predicates' local names equal the fragments in order and the triple at the
			// last fragment's position is t. For [?x author ?y, ?y name ?z] only ?y name ?z
			// matches; shorter chains and non-URI predicates never match.
			String[] fragments = po.getVariablePath().split("\\.");
			for (LinkedList<Triple> p : _paths) {
				if (fragments.length > p.size())
					continue;
				boolean equal = true;
				for (int i = 0; i < fragments.length; i++) {
					Triple triple = p.get(i);
					if (!triple.getPredicate().isURI()
							|| !fragments[i].equals(triple.getPredicate().getLocalName())){
						equal = false;
						break;
					}
					if (equal && i == fragments.length - 1 && p.get(fragments.length - 1).equals(t)) { 
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public void visit(ElementPathBlock pathBlock) {
		}

		@Override
		public void visit(ElementExists exists) {
		}

		@Override
		public void visit(ElementNotExists notExists) {
		}

		@Override
		public void visit(ElementFetch fetch) {
		}

		@Override
		public void visit(ElementMinus el) {
		}

		@Override
		public void visit(ElementBind bind) {
		}
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		Element qp = query.getQueryPattern();
		
		// A query without a pattern is returned unchanged.
		if(qp==null)
			return query;

		// 1st step: Merge paths
		PathVisitor pv = new PathVisitor();
		// Paths must be merged before the second visitor runs, since isInPath reads the merged
		// chains.
		qp.visit(pv);
		pv.merge();

		// 2nd Step: Create metadata nodes
		MetadataRewriterVisitor v = new MetadataRewriterVisitor(askParams,pv);
		// The visitor changes the pattern in place; only the projection and ordering are then
		// applied to the query object.
		qp.visit(v);

		//Add all select variables for metadata to the query
		query = v.addSelectedVariables(query);
		return query;
	}

	/**
	 * Returns the result array unchanged.
	 */
	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}

}
