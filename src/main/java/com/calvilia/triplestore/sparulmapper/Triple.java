/*
 * Wraps Jena's triple with an optional graph node, so that one instance can stand for either a
 * triple or a quad. Every instance is obtained through the static create methods. These look the
 * four nodes up in the shared static cache, and on a miss they build a new object and return what
 * the cache's put gives back. Two parse methods build instances: one from a SparulParser syntax
 * node, resolving prefixed names against a prefix map, and one from a plain whitespace-separated
 * string matched by a regex. The remaining static helpers turn lists of these triples into SPARQL
 * SELECT strings, or rewrite, group, test and ground them against result rows.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.sparulparser.ASTVarOrTerm;
import com.calvilia.triplestore.sparulparser.ASTVarOrTermOrLiteral;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;

import de.fuberlin.wiwiss.ng4j.Quad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a RDF triple. A triple object can be created by
 * parsing a simple string or a SimpleNode object that comes from the 
 * SparulParser.
 * 
 */
public class Triple extends com.hp.hpl.jena.graph.Triple {

	/**
	 * Shared by every instance and every thread that calls create; each create overload reads it
	 * with get before any construction.
	 */
	protected static TSCTripleCache mycache = new TSCTripleCache();
	
	/**
	 * A null value means the triple belongs to no named graph; sameAs and matches branch on this,
	 * and equals ignores it entirely.
	 */
	private Node graph;
	
	/**
	 * Copies the quad's four nodes, so the graph name becomes this triple's graph.
	 */
	private Triple(Quad q) {
		this(q.getSubject(), q.getPredicate(), q.getObject(), q.getGraphName());
	}
	
	/**
	 * Keeps only subject, predicate and object; the result is always graph-less.
	 */
	private Triple(com.hp.hpl.jena.graph.Triple t) {
		this(t.getSubject(), t.getPredicate(), t.getObject());
		graph = null;
	}
	
	private Triple(Node s, Node p, Node o) {
		super(s, p, o);
		graph = null;
	}

	private Triple(Node s, Node p, Node o, Node graph) {
		super(s, p, o);
		this.graph = graph;
	}

	/**
	 * The cache key includes the quad's graph name, so the same subject, predicate and object in
	 * two graphs give two distinct cache entries.
	 */
	public static Triple create(Quad q) {
		Node s = q.getSubject();
		Node p = q.getPredicate();
		Node o = q.getObject();
		Node graph = q.getGraphName();
		
		Triple already = mycache.get(s,p,o,graph);
		return already == null ? mycache.put(new Triple(s,p,o,graph)) : already;
	}
	
	/**
	 * The lookup uses a null graph, so the result is shared with create(s, p, o) for the same
	 * three nodes.
	 */
	public static Triple create(com.hp.hpl.jena.graph.Triple t) {
		Node s = t.getSubject();
		Node p = t.getPredicate();
		Node o = t.getObject();
		
		Triple already = mycache.get(s,p,o,null);
		return already == null ? mycache.put(new Triple(s,p,o,null)) : already;
	}
	
	public static Triple create(Node s, Node p, Node o) {
		Triple already = mycache.get(s,p,o,null);
		return already == null ? mycache.put(new Triple(s,p,o,null)) : already;
	}

	public static Triple create(Node s, Node p, Node o, Node graph) {
		Triple already = mycache.get(s,p,o,graph);
		return already == null ? mycache.put(new Triple(s,p,o,graph)) : already;
	}

	/**
	 * A graph-less triple equals only graph-less arguments; otherwise all four nodes must be
	 * equal. For example, a triple in graph G compared with a null graph returns false, because
	 * G.equals(null) is false.
	 */
	public boolean sameAs(Node s, Node p, Node o, Node graph) {
		if(getGraph() == null)
		  return graph == null && super.sameAs(s,p,o);
		else {
			return getSubject().equals(s) && getPredicate().equals(p) && getObject().equals(o) && getGraph().equals(graph);
		  }
	}

	/**
	 * This triple's own nodes act as the pattern, since matches is called on them with the
	 * arguments. With no graph, only a null graph argument can match.
	 */
	public boolean matches(Node s, Node p, Node o, Node graph) {
		if(getGraph() == null)
		  return graph == null && super.matches(s,p,o);
		else {
		  return getGraph().matches(graph) && getSubject().matches(s) && getPredicate().matches(p) && getObject().matches(o);
		}
	}

	private final static Pattern _triplePattern = Pattern.compile("\\?[\\w_]+|[^\\s\"]+:[^\\s]+|\"[[^\\\"]|\\\"]+\"([\\^]{2}([\\w_]+:[\\w_]+|<[^>]+>)|@[a-zA-Z]+(-[a-zA-Z0-9]+)*)?|<[^>]+>"); 

	public Node getGraph() {
		return graph;
	}

	/**
	 * Children are read by position: 0 subject, 1 predicate and 3 graph must be VarOrTerm nodes,
	 * and 2 the object must be a VarOrTermOrLiteral node. A child whose type does not fit its
	 * position is skipped, and with no fourth child the triple is graph-less.
	 */
	public static Triple parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand
	{
		String subject = null;
		String predicate = null;
		String object = null;
		String graph = null;
		boolean obj_is_literal = false;
		boolean subj_is_variable = false;
		boolean pred_is_variable = false;
		boolean obj_is_variable = false;
		boolean graph_is_variable = false;
		boolean subj_is_iri = false;
		boolean pred_is_iri = false;
		boolean obj_is_iri = false;
		boolean graph_is_iri = false;
		String literaltypePrefixURI = null;
		String literaltypeURI = null;
		String literalLang = null;

		
		for(int i = 0; i < node.jjtGetNumChildren(); i++)
		{
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);

			// VarOrTerm node
			if ( n.getId() == SparulTreeConstants.JJTVARORTERM )
			{
				ASTVarOrTerm varOrTerm = (ASTVarOrTerm) n;
				switch(i)
				{
					case 0:
						// An IRI takes priority; if there is neither an IRI nor a variable, the
						// term is taken as a prefixed name and resolved later.
						subj_is_variable = (varOrTerm.getVariable() != null);
						subj_is_iri = (varOrTerm.getIRI() != null);
						if (subj_is_iri)
							subject = varOrTerm.getIRI();
						else
							subject = (subj_is_variable) ? varOrTerm.getVariable() : varOrTerm.getQName();
						break;
					case 1:
						pred_is_variable = (varOrTerm.getVariable() != null);
						pred_is_iri = (varOrTerm.getIRI() != null);
						if (pred_is_iri)
							predicate = varOrTerm.getIRI();
						else
							predicate = (pred_is_variable) ? varOrTerm.getVariable() : varOrTerm.getQName();
						break;
					case 3:
						graph_is_variable = (varOrTerm.getVariable() != null);
						graph_is_iri = (varOrTerm.getIRI() != null);
						
						if (graph_is_iri)
							graph = varOrTerm.getIRI();
						else	
							graph = (graph_is_variable) ? varOrTerm.getVariable() : varOrTerm.getQName();
				}
			}	
			
			// VarOrTermOrLiteral node
			if ( n.getId() == SparulTreeConstants.JJTVARORTERMORLITERAL )
			{

				ASTVarOrTermOrLiteral varOrTerm = (ASTVarOrTermOrLiteral) n;
				switch(i)
				{
				case 2:
					obj_is_variable = (varOrTerm.getVariable() != null);
					obj_is_iri = (varOrTerm.getIRI() != null);

					if (obj_is_iri)
					{
						object = varOrTerm.getIRI();
						obj_is_literal = false;
					}
					else
					{
						// Priority for the object text: a literal (unquoted) only when there is
						// neither a prefixed name nor a variable, then the prefixed name, then the
						// variable. The datatype and language fields are kept for the literal
						// branch further down.
						object = ((varOrTerm.getQName() == null) && (varOrTerm.getVariable() == null)) ? Util.unquote(varOrTerm.getLiteral())
								: (varOrTerm.getVariable() == null) ? varOrTerm.getQName() : varOrTerm.getVariable();
						obj_is_literal = (varOrTerm.getLiteral() != null);
						literaltypePrefixURI = varOrTerm.getTypeQName();
						literaltypeURI = varOrTerm.getTypeIRI();
						literalLang = varOrTerm.getLang();
					}
				}
			}	
		}

		Node subject_r = null;
		Node predicate_r = null;
		Node object_r = null;
		Node graph_r = null;

		// Subject resolution: a variable or IRI is used directly. Otherwise the text is split at
		// its first colon; prefix "_" gives a blank node with that label, and any other prefix
		// must be in the map. For example, "ex:name" with ex mapped to U gives the URI U + "name".
		if ( subj_is_variable )
		{
			subject_r = Node.createVariable(subject);
		}
		else if ( subj_is_iri )
		{
			subject_r = Node.createURI(subject);			
		}
		else
		{
			// Only the first colon splits, so "ex:a:b" has namespace "ex" and local part "a:b";
			// text with no colon fails with NO_PREFIX.
			int nsIndex = subject.indexOf(':');
			if (nsIndex == -1)
				throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.NO_PREFIX, subject);
			String subj_name = subject.substring(nsIndex + 1);
			String subj_ns = subject.substring(0, nsIndex);
			
			// The "_" prefix is exempt from the map check because it denotes a blank-node label,
			// not a namespace.
			if ( ! subj_ns.equals("_") && prefixes.get(subj_ns) == null )
				throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_PREFIX, subj_ns);
			
			subject_r = (subj_ns.equals("_")) ? Node.createAnon(new AnonId(subj_name)) : Node.createURI(prefixes.get(subj_ns).getURI() + subj_name);
		}
		
		// Same resolution rules as the subject: variable, IRI, blank node, or prefixed name
		// expanded through the map.
		if ( pred_is_variable )
		{
			predicate_r = Node.createVariable(predicate);
		}
		else if ( pred_is_iri )
		{
			predicate_r = Node.createURI(predicate);			
		}
		else
		{
			int nsIndex = predicate.indexOf(':');
			if (nsIndex == -1)
				throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.NO_PREFIX, predicate);
			String pred_name = predicate.substring(nsIndex + 1);
			String pred_ns = predicate.substring(0, nsIndex);

			if ( ! pred_ns.equals("_") && prefixes.get(pred_ns) == null )
				throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_PREFIX, pred_ns);
			predicate_r = (pred_ns.equals("_")) ? Node.createAnon(new AnonId(pred_name)) : Node.createURI(prefixes.get(pred_ns).getURI() + pred_name);
		}

		// The graph is resolved only when a fourth child supplied it; otherwise graph_r stays null
		// and create yields a graph-less triple.
		if ( graph != null )
		{
			if ( graph_is_variable )
			{
				graph_r = Node.createVariable(graph);
			}
			else if ( graph_is_iri )
			{
				graph_r = Node.createURI(graph);			
			}
			else
			{
				int nsIndex = graph.indexOf(':');
				if (nsIndex == -1)
					throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.NO_PREFIX, graph);
						
				String graph_name = graph.substring(nsIndex + 1);
				String graph_ns = graph.substring(0, nsIndex);
				
				if ( ! graph_ns.equals("_") && prefixes.get(graph_ns) == null )
					throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_PREFIX, graph_ns);
				
				graph_r = (graph_ns.equals("_")) ? Node.createAnon(new AnonId(graph_name)) : Node.createURI(prefixes.get(graph_ns).getURI() + graph_name);
			}
		}

		
		Triple t;
		// Literal cases: no datatype and no language gives a plain literal, a language tag gives a
		// language literal, and a datatype gives a typed literal. A prefixed datatype is expanded
		// through the map and an IRI datatype is used as is; both are normalised by fixSomeTypes
		// before the node is built.
		if ( obj_is_literal )
		{
			if ( (literaltypePrefixURI == null) && (literaltypeURI == null) )
				if (literalLang == null )
					t = Triple.create(subject_r, predicate_r, Node.createLiteral(object), graph_r);
				else
					t = Triple.create(subject_r, predicate_r, Node.createLiteral(object, literalLang, false), graph_r);
			else if (literaltypePrefixURI != null)
			{
				// The -1 limit keeps a trailing empty part, so "xsd:" splits into "xsd" and "".
				String[] typeURI = literaltypePrefixURI.split(":", -1);
				if ( ! prefixes.containsKey(typeURI[0]) )
					throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_PREFIX, typeURI[0]);
				PropertyType pt = PropertyType.getPropertyTypeFromURI(prefixes.get(typeURI[0]).getURI() + typeURI[1]);
				object = NodeUtil.fixSomeTypes(object, pt);

				// A datatype that PropertyType marks as _udf becomes a BaseDatatype named by the
				// expanded URI, and its value is wrapped in a TypedValue carrying that URI.
				if ( pt == PropertyType._udf )
				{
					String userDefinedType = prefixes.get(typeURI[0]).getURI() + typeURI[1];
			
					t = Triple.create(subject_r, predicate_r, Node.createUncachedLiteral(new BaseDatatype.TypedValue(object, userDefinedType), null, new BaseDatatype(userDefinedType)), graph_r);			
				}
				else
					t = Triple.create(subject_r, predicate_r, Node.createLiteral(object, null, pt.getRDFDatatype()), graph_r);
			}
			else
			{
				// The datatype is already a full IRI here, so no prefix check is needed before the
				// lookup.
				PropertyType pt = PropertyType.getPropertyTypeFromURI(literaltypeURI);
				object = NodeUtil.fixSomeTypes(object, pt);

				if ( pt == PropertyType._udf )
					t = Triple.create(subject_r, predicate_r, Node.createUncachedLiteral(new BaseDatatype.TypedValue(object, literaltypeURI), null, new BaseDatatype(literaltypeURI)), graph_r);			
				else
					t = Triple.create(subject_r, predicate_r, Node.createLiteral(object, null, pt.getRDFDatatype()), graph_r);
			}
		}
		else if ( obj_is_iri )
		{
			object_r = Node.createURI(object);
			t = Triple.create(subject_r, predicate_r, object_r, graph_r);
		}
		else
		{
			// The object is neither a literal nor an IRI, so it is either a variable or a prefixed
			// name resolved with the same rules as the subject.
			if ( obj_is_variable )
			{
				object_r = Node.createVariable(object);
			}
			else
			{
				int nsIndex = object.indexOf(':');
				if (nsIndex == -1)
					throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.NO_PREFIX, object);
				String obj_name = object.substring(nsIndex + 1);
				String obj_ns = object.substring(0, nsIndex);
				
				if ( ! obj_ns.equals("_") && prefixes.get(obj_ns) == null )
					throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_PREFIX, obj_ns);

				object_r = (obj_ns.equals("_")) ? Node.createAnon(new AnonId(obj_name)) : Node.createURI(prefixes.get(obj_ns).getURI() + obj_name);
			}

			t = Triple.create(subject_r, predicate_r, object_r, graph_r);
		}

		return t;
	}
	
	/**
	 * Accepts three or four tokens, and only the first three are turned into nodes. A fifth token,
	 * or fewer than three, raises NO_TRIPLE. The result never has a graph.
	 */
	public static Triple parse(String triple) throws WrongTripleException
	{
		Matcher m = _triplePattern.matcher(triple);
		String[] resources = new String[4];
		
		int i = 0;
		
		// i counts tokens already stored, so the check fires just before a fifth would be written
		// past the array's four slots.
		while ( m.find() )
		{
			if ( i > 3 )
				throw new WrongTripleException(WrongTripleException.TripleParserError.NO_TRIPLE, triple);
			
			resources[i] = m.group();
			i++;
		}
		if ( i < 3 )
			throw new WrongTripleException(WrongTripleException.TripleParserError.NO_TRIPLE, triple);
		Node subject;
		if ( resources[0].startsWith("?") )
			subject = Node.createVariable(resources[0].substring(1));
		else if ( resources[0].startsWith("_:") )
			subject = Node.createAnon(new AnonId(resources[0].substring(2)));
		else if ( resources[0].charAt(0) == '<' && resources[0].charAt(resources[0].length()-1) == '>' )
			subject = Node.createURI(resources[0].substring(1, resources[0].length() - 1));
		else
			subject = Node.createURI(resources[0]);
		
		Node predicate;
		if ( resources[1].startsWith("?") )
			predicate = Node.createVariable(resources[1].substring(1));
		else if ( resources[1].startsWith("_:") )
			predicate = Node.createAnon(new AnonId(resources[1].substring(2)));
		else if ( resources[1].charAt(0) == '<' && resources[1].charAt(resources[1].length()-1) == '>' )
			predicate = Node.createURI(resources[1].substring(1, resources[1].length() - 1));
		else
		predicate = Node.createURI(resources[1]);
		
		// Only the object position may be a literal, and NodeUtil decides that from the raw token,
		// so the URI rules below never see a quoted token.
		boolean objectIsLiteral = NodeUtil.isLiteral(resources[2]);
		
		if ( objectIsLiteral )
			return Triple.create(subject, predicate, NodeUtil.createLiteral(resources[2]));
		else
		{
			Node object;
			if ( resources[2].startsWith("?") )
				object = Node.createVariable(resources[2].substring(1));
			else if ( resources[2].startsWith("_:") )
				object = Node.createAnon(new AnonId(resources[2].substring(2)));
			else if ( resources[2].charAt(0) == '<' && resources[2].charAt(resources[2].length()-1) == '>' )
				object = Node.createURI(resources[2].substring(1, resources[2].length() - 1));
			else
			object = Node.createURI(resources[2]);
			
			return Triple.create(subject, predicate, object);			
		}
	}
	
	/**
	 * Returns prefixes, then SELECT, then FROM, then the given WHERE body. Variable names come
	 * from the construct triples and are printed in HashSet order, so their order is not fixed.
	 * For example, triples {?s ex:p ?o} give "SELECT ?s ?o" in either order. With no variables the
	 * first triple is used for the dummy pattern, so an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public static String getSparqlQueryForTriples(String prefixes, List<Triple> constructPatternTriples, String wherePattern, Set<Node> graph){
		
		Set<String> variables = new HashSet<String>();
		for( Triple t : constructPatternTriples)
		{
			if( t.getSubject().isVariable())
				variables.add(t.getSubject().getName());
			if( t.getPredicate().isVariable())
				variables.add(t.getPredicate().getName());
			if( (t.getObject()!= null) && t.getObject().isVariable())
				variables.add(t.getObject().getName());
			if( (t.getGraph()!= null) && t.getGraph().isVariable())
				variables.add(t.getGraph().getName());
		}
		String selectClause;
		
		if(variables.isEmpty()){
			//at least one variable is needed to run a select query. Therefore the fake variable ?__dummy_variable__ is added, which is not used in the where clause
			selectClause = "SELECT ?__dummy_variable__\n";
		}else{
			selectClause = "SELECT ";
				for( String v : variables)	
				{
					selectClause += "?"+v + " ";
				}
			selectClause +="\n";
		}
		
		// Null and variable graph nodes are left out because a FROM clause needs a concrete URI.
		String fromClause = "";
		for(Node g : graph){
			if(g != null && ! g.isVariable()){
				fromClause += "FROM <" + g.getURI() + ">\n";
			}
		}
		
		String whereClause = "WHERE {\n";
		whereClause += wherePattern;
		if(variables.isEmpty()){
			//adding at least one where clause for the fake variable ?__dummy_variable__
			Triple t = constructPatternTriples.get(0);
			whereClause += "\t";
			String object;
			
			// A non-URI object is treated as a literal here. A plain literal carries its own
			// terminating ". ", while a typed one gets ^^<datatype>.
			if(t.getObject().isURI())
				object = NodeUtil.toNodeValue(t.getObject());
			else if(t.getObject().getLiteralDatatypeURI() == null)
				object = Util.quote(t.getObject().getLiteralLexicalForm()) + ". ";
			else
				object = Util.quote(t.getObject().getLiteralLexicalForm()) + "^^<" + t.getObject().getLiteralDatatypeURI()+">";
			
			Node tripleGraph = t.getGraph();
			// A GRAPH block is added only when the triple's graph is not already one of the FROM
			// graphs, since triples in those graphs are matched by the default graph.
			if(tripleGraph!= null && ! graph.contains(tripleGraph)){
				whereClause+="GRAPH " + NodeUtil.toNodeValue(t.getGraph()) + " { ";
			}
			
			whereClause += NodeUtil.toNodeValue(t.getSubject()) + " ?__dummy_variable__ " + object; 
			if(tripleGraph!= null && ! graph.contains(tripleGraph)){
				whereClause+=" }";
			}
		}
			
		whereClause+="\n}";
		return prefixes + selectClause + fromClause + whereClause;
	}
	
	
	/**
	 * Unlike the overload above, the WHERE body is built from the triples themselves. Node.ANY
	 * subjects and objects are turned into ?ANY_SUBJECT and ?ANY_OBJECT and also selected. Each
	 * triple goes on its own tab-indented line.
	 */
	public static String getSparqlQueryForTriples(List<Triple> triplePattern, Set<Node> graph)
	{
		Set<String> variables = new HashSet<String>();
		for( Triple t : triplePattern)
		{
			if( t.getSubject().isVariable())
				variables.add(t.getSubject().getName());
			// The identity check works because Node.ANY is a single shared constant in Jena.
			if( t.getSubject()!= null && t.getSubject() == Node.ANY)
				variables.add("ANY_SUBJECT");
			if( t.getPredicate().isVariable())
				variables.add(t.getPredicate().getName());
			if( (t.getObject()!= null) && t.getObject().isVariable())
				variables.add(t.getObject().getName());
			if( (t.getObject()!= null) && t.getObject() == Node.ANY)
				variables.add("ANY_OBJECT");
			if( (t.getGraph()!= null) && t.getGraph().isVariable())
				variables.add(t.getGraph().getName());
		}
		String selectClause;
		
		if(variables.isEmpty()){
			//at least one variable is needed to run a select query. Therefore the fake variable ?__dummy_variable__ is added, which is not used in the where clause
			selectClause = "SELECT ?__dummy_variable__\n";
		}else{
			selectClause = "SELECT ";
				for( String v : variables)	
				{
					selectClause += "?"+v + " ";
				}
			selectClause +="\n";
		}
		
		
		String fromClause = "";
		for(Node g : graph){
			if(g != null && ! g.isVariable()){
				fromClause += "FROM  <" + g.getURI() + ">\n";
			}
		}
		
		String whereClause = "WHERE {\n";
		
		for (Triple t : triplePattern){
			whereClause += "\t";
			Node tripleSubject = t.getSubject();
			Node triplePredicate = t.getPredicate();
			Node tripleObject = t.getObject();
			Node tripleGraph = t.getGraph();
			
			if(tripleGraph!= null && ! graph.contains(tripleGraph)){
				// Variable nodes are printed with toString, which for a Jena variable gives the
				// name with its leading question mark; other nodes go through NodeUtil.
				whereClause+="GRAPH " + (tripleGraph.isVariable() ? tripleGraph.toString() : NodeUtil.toNodeValue(tripleGraph)) + " { ";
			}
			
			if( tripleSubject == Node.ANY)
				whereClause += "?ANY_SUBJECT ";
			else
				whereClause += (tripleSubject.isVariable() ? tripleSubject.toString() : NodeUtil.toNodeValue(t.getSubject())) + " ";
			whereClause += (triplePredicate.isVariable() ? triplePredicate.toString() : NodeUtil.toNodeValue(t.getPredicate())) + " ";
			if(tripleObject != null){
				if( tripleObject == Node.ANY)
					whereClause += "?ANY_OBJECT.";
				else
					whereClause += (tripleObject.isVariable() ? tripleObject.toString() : NodeUtil.toNodeValue(t.getObject())) + ". ";
			}
			else{
				if(t.getObject().getLiteralDatatypeURI() == null)
					whereClause += Util.quote(t.getObject().getLiteralLexicalForm()) + ". ";
				else 
					whereClause+= Util.quote(t.getObject().getLiteralLexicalForm()) + "^^<" + t.getObject().getLiteralDatatypeURI()+">"+" . " ;
			}
			
			if(tripleGraph!= null && ! graph.contains(tripleGraph)){
				whereClause+=" }";
			}
			whereClause += "\n";
		}
		// The dummy pattern is added after the real ones only when no variable was found, so that
		// the SELECT list has something to bind.
		if(variables.isEmpty()){
			//adding at least one where clause for the fake variable ?__dummy_variable__
			Triple t = triplePattern.get(0);
			whereClause += "\t";
			String object;
			
			if(t.getObject().isURI())
				object = NodeUtil.toNodeValue(t.getObject());
			else if(t.getObject().getLiteralDatatypeURI() == null)
				object = Util.quote(t.getObject().getLiteralLexicalForm()) + ". ";
			else
				object = Util.quote(t.getObject().getLiteralLexicalForm()) + "^^<" + t.getObject().getLiteralDatatypeURI()+">";
			
			Node tripleGraph = t.getGraph();
			if(tripleGraph!= null && ! graph.contains(tripleGraph)){
				whereClause+="GRAPH " + NodeUtil.toNodeValue(t.getGraph()) + " { ";
			}
			
			whereClause += NodeUtil.toNodeValue(t.getSubject()) + " ?__dummy_variable__ " + object;
			
			
			if(tripleGraph!= null && ! graph.contains(tripleGraph)){
				whereClause+=" }";
			}
			whereClause += "\n";
		}
		whereClause+="}";
		return selectClause + fromClause + whereClause;
	}
	
	/**
	 * Same shape as the overload above, but the graphs are listed as FROM NAMED, so triples are
	 * reached only through GRAPH blocks. Node.ANY gets no special handling here.
	 */
	public static String getSparqlQueryForTriplesNamed(List<Triple> triplePattern, Set<Node> graph)
	{
		Set<String> variables = new HashSet<String>();
		for( Triple t : triplePattern)
		{
			if( t.getSubject().isVariable())
				variables.add(t.getSubject().getName());
			if( t.getPredicate().isVariable())
				variables.add(t.getPredicate().getName());
			if( (t.getObject()!= null) && t.getObject().isVariable())
				variables.add(t.getObject().getName());
			if( (t.getGraph()!= null) && t.getGraph().isVariable())
				variables.add(t.getGraph().getName());
		}
		String selectClause;
		
		if(variables.isEmpty()){
			//at least one variable is needed to run a select query. Therefore the fake variable ?__dummy_variable__ is added, which is not used in the where clause
			selectClause = "SELECT ?__dummy_variable__\n";
		}else{
			selectClause = "SELECT ";
				for( String v : variables)	
				{
					selectClause += "?"+v + " ";
				}
			selectClause +="\n";
		}
		
		String fromClause = "";
		for(Node g : graph){
			if(g != null && ! g.isVariable()){
				fromClause += "FROM NAMED <" + g.getURI() + ">\n";
			}
		}
		
		String whereClause = "WHERE {\n";
		
		for (Triple t : triplePattern){
			whereClause += "\t";
			Node tripleSubject = t.getSubject();
			Node triplePredicate = t.getPredicate();
			Node tripleObject = t.getObject();
			Node tripleGraph = t.getGraph();
			
			if(tripleGraph!= null && ! tripleGraph.equals(graph)){
				whereClause+="GRAPH " + (tripleGraph.isVariable() ? tripleGraph.toString() : NodeUtil.toNodeValue(tripleGraph)) + " { ";
			}
			whereClause += (tripleSubject.isVariable() ? tripleSubject.toString() : NodeUtil.toNodeValue(t.getSubject())) + " ";
			whereClause += (triplePredicate.isVariable() ? triplePredicate.toString() : NodeUtil.toNodeValue(t.getPredicate())) + " ";
			if(tripleObject != null){
				whereClause += (tripleObject.isVariable() ? tripleObject.toString() : NodeUtil.toNodeValue(t.getObject())) + ". ";
			}
			else{
				if(t.getObject().getLiteralDatatypeURI() == null)
					whereClause += Util.quote(t.getObject().getLiteralLexicalForm()) + ". ";
				else 
					whereClause+= Util.quote(t.getObject().getLiteralLexicalForm()) + "^^<" + t.getObject().getLiteralDatatypeURI()+">"+" . " ;
			}
			if(tripleGraph!= null && ! tripleGraph.equals(graph)){
				whereClause+=" }";
			}
			whereClause += "\n";
		}
		if(variables.isEmpty()){
			//adding at least one where clause for the fake variable ?__dummy_variable__
			Triple t = triplePattern.get(0);
			whereClause += "\t";
			String object;
			
			if(t.getObject().isURI())
				object = NodeUtil.toNodeValue(t.getObject());
			else if(t.getObject().getLiteralDatatypeURI() == null)
				object = Util.quote(t.getObject().getLiteralLexicalForm()) + ". ";
			else
				object = Util.quote(t.getObject().getLiteralLexicalForm()) + "^^<" + t.getObject().getLiteralDatatypeURI()+">";
			
			Node tripleGraph = t.getGraph();
			if(tripleGraph!= null && ! tripleGraph.equals(graph)){
				whereClause+="GRAPH " + NodeUtil.toNodeValue(t.getGraph()) + " { ";
			}
			
			whereClause += NodeUtil.toNodeValue(t.getSubject()) + " ?__dummy_variable__ " + object;
			
			if(tripleGraph!= null && ! tripleGraph.equals(graph)){
				whereClause+=" }";
			}
			whereClause += "\n";
		}
		whereClause+="}";
		return selectClause + fromClause + whereClause;
	}
	
	
	/**
	 * The graph is left out; a new array is built on every call, so changing it does not affect
	 * the triple.
	 */
	public Node[] getResources()
	{
		return new Node[]{this.getSubject(), this.getPredicate(), this.getObject()};
	}
	
	
	
	
	/**
	 * A blank node becomes the variable "__b" plus the absolute value of its hash code, so the
	 * same blank node in several positions maps to the same variable. Math.abs of
	 * Integer.MIN_VALUE stays negative, so that name carries a minus sign. The graph is kept
	 * unchanged.
	 */
	public static Triple replaceBlankNodesByVariables( Triple t )
	{
		Node s = (t.getSubject().isBlank()) ? Node.createVariable("__b" + Math.abs(t.getSubject().hashCode())) : t.getSubject();;
		Node p = (t.getPredicate().isBlank()) ? Node.createVariable("__b" + Math.abs(t.getPredicate().hashCode())) : t.getPredicate();
		Node o = (t.getObject().isBlank()) ? Node.createVariable("__b" + Math.abs(t.getObject().hashCode())) : t.getObject();
		return Triple.create(s, p, o, t.getGraph());
	}

	/**
	 * HashMap accepts a null key, so graph-less triples are grouped under null. Each list keeps
	 * the input order.
	 */
	public static Map<Node, List<Triple>> splitIntoGraphs(List<Triple> triples)
	{
		Map<Node, List<Triple>> graphMap = new HashMap<Node, List<Triple>>();
		List<Triple> list;
		
		for ( Triple t : triples )
		{
			Node g = t.getGraph();
			if ( ! graphMap.containsKey(g) )
			{
				list = new ArrayList<Triple>();
				graphMap.put(g,list);
			}
			else
				list = graphMap.get(g);
			
			list.add(t);
		}
		
		return graphMap;
	}

	/**
	 * Jena counts blank nodes as concrete, hence the extra blank-node test. The non-short-circuit
	 * & evaluates every triple, and an empty list returns true.
	 */
	public static boolean isGround(List<Triple> triples)
	{
		boolean isGround = true;
		for(Triple t : triples){
			isGround &= t.isConcrete() & !t.containsBlankNode();
		}
		return isGround;
	}
	
	/**
	 * Only subject, predicate and object are checked; a blank graph node is not considered.
	 */
	public boolean containsBlankNode() {
		return (this.getSubject().isBlank() || this.getPredicate().isBlank() || this.getObject().isBlank());
	}
	
	
	/**
	 * variableMap maps each variable node to its column in sparqlResults. Null is returned when
	 * the subject, predicate or object is unbound in that row, while an unbound graph simply gives
	 * a graph-less triple. A variable missing from the map unboxes null and throws
	 * NullPointerException.
	 */
	public static Triple groundTriple(Node[] sparqlResults, Map<Object, Integer> variableMap, Triple t)
	{
		Node ground_subject = 	(t.getSubject().isVariable()) ? sparqlResults[variableMap.get(t.getSubject())] : t.getSubject();
		Node ground_predicate = (t.getPredicate().isVariable()) ? sparqlResults[variableMap.get(t.getPredicate())] : t.getPredicate();
		Node ground_object;
		Node ground_graph = (t.getGraph() != null && t.getGraph().isVariable()) ? sparqlResults[variableMap.get(t.getGraph())] : t.getGraph();
		Triple ground_triple;
		if ( t.getObject().isVariable() )
		{
			ground_object = sparqlResults[variableMap.get(t.getObject())];
			if ( ground_subject == null || ground_predicate == null || ground_object == null )
				return null;
			
			ground_triple = Triple.create(ground_subject, ground_predicate, ground_object, ground_graph);
		}
		else
		{
			if ( ground_subject == null || ground_predicate == null || t.getObject() == null )
				return null;
			ground_triple = Triple.create(ground_subject, ground_predicate, t.getObject(), ground_graph);
		}
		
		return ground_triple;
	}
	
	/**
	 * Compares subject, predicate and object only, so the same triple in two graphs counts as
	 * equal; a null object on both sides also counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( obj == null || ! (obj instanceof Triple) )
			return false;
		
		Triple t = (Triple) obj;
		return (getSubject().equals(t.getSubject()) &&
				getPredicate().equals(t.getPredicate()) &&
				( (getObject() == null && t.getObject() == null ) || (getObject().equals(t.getObject())) ));
	}
	
}
