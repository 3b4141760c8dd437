/*
 * Converts a SPARQL SELECT query string into a TreeQuery message, or throws
 * UnsupportedSPARQLException when the query leaves the subset that TreeQuery can express. convert
 * strips SELECT DISTINCT, parses the text into the openrdf query algebra and rejects explicit
 * datasets. A first pass collects all variable names, then QueryVisitor walks the algebra tree
 * once. The walk turns statement patterns into triples and category restrictions, comparisons and
 * regex calls into filters, and also records ordering, offset, limit and projected variables. Two
 * pieces of shared state, the context (regular, OPTIONAL or UNION) and the filter mode (AND or
 * OR), decide how each node is translated, so the order in which handlers set and reset them
 * matters.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.And;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.Bound;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.Compare.CompareOp;
import org.openrdf.query.algebra.CompareAll;
import org.openrdf.query.algebra.CompareAny;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Datatype;
import org.openrdf.query.algebra.Difference;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.EmptySet;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.FunctionCall;
import org.openrdf.query.algebra.Group;
import org.openrdf.query.algebra.GroupElem;
import org.openrdf.query.algebra.In;
import org.openrdf.query.algebra.Intersection;
import org.openrdf.query.algebra.IsBNode;
import org.openrdf.query.algebra.IsLiteral;
import org.openrdf.query.algebra.IsResource;
import org.openrdf.query.algebra.IsURI;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.Label;
import org.openrdf.query.algebra.Lang;
import org.openrdf.query.algebra.LangMatches;
import org.openrdf.query.algebra.LeftJoin;
import org.openrdf.query.algebra.Like;
import org.openrdf.query.algebra.LocalName;
import org.openrdf.query.algebra.MathExpr;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Namespace;
import org.openrdf.query.algebra.Not;
import org.openrdf.query.algebra.Or;
import org.openrdf.query.algebra.Order;
import org.openrdf.query.algebra.OrderElem;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.QueryModelNode;
import org.openrdf.query.algebra.QueryRoot;
import org.openrdf.query.algebra.Reduced;
import org.openrdf.query.algebra.Regex;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.Slice;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Str;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.openrdf.query.parser.sparql.ast.ASTPrefixDecl;
import org.openrdf.query.parser.sparql.ast.ASTQueryContainer;
import org.openrdf.query.parser.sparql.ast.ParseException;
import org.openrdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import org.openrdf.query.parser.sparql.ast.TokenMgrError;

import com.calvilia.triplestore.sparqlendpoint.tree.Message.TreeQuery;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.TreeQuery.CategoryRestriction;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.TreeQuery.TermType;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.TreeQuery.Triple;

public class SPARQLtoTree {
	
	/**
	 * Which part of the graph pattern is being visited; StatementPattern and the filter checks act
	 * differently per state. LeftJoin sets OPTIONAL for its right side, the outermost Union sets
	 * UNION, and Filter, LeftJoin and the outermost Union set it back to REGULAR.
	 */
	private static enum ContextState {
		REGULAR,
		OPTIONAL,
		UNION;
	}
	
	/**
	 * Whether a comparison or regex becomes a filter of its own (AND) or is held as one disjunct
	 * of the filter that the outermost Or will build (OR).
	 */
	private static enum FilterState {
		AND,
		OR;
	}

	
	/**
	 * Holds all state for one conversion and fills _queryBuilder while the algebra tree is walked;
	 * an instance is meant for a single query, since collections and the builder are never reset
	 * as a whole.
	 */
	private static class QueryVisitor extends QueryModelVisitorBase<UnsupportedSPARQLException> {
		
		/**
		 * Also used when a predicate's local name yields no usable characters.
		 */
		private static final String VAR_PREFIX = "var"; // prefix for the auto-generated variable names 
		
		
		
		/**
		 * Collects the result; createNewUniqueVar also reads its projection variables, which are
		 * only present once the ProjectionElem nodes have been visited.
		 */
		private final TreeQuery.Builder _queryBuilder = TreeQuery.newBuilder();
		private ContextState _contextState = ContextState.REGULAR;
		/**
		 * Set to OR by Or and not restored by it, which is why And, Filter and LeftJoin set it
		 * back to AND before visiting further conditions.
		 */
		private FilterState _filterState = FilterState.AND;
		/**
		 * Expressions gathered from every Compare and Regex under the outermost Or; cleared when
		 * that Or starts and after it has built its filter.
		 */
		private final List<TreeQuery.Filter.Expression> _filterDisjunctions = new ArrayList<>();
		/**
		 * Category IRIs from every rdf:type pattern inside one UNION chain, in visiting order.
		 */
		private final List<String> _categoryCollection = new ArrayList<>();
		/**
		 * A set, so repeated use of the same subject term counts once; the Union handler requires
		 * exactly one distinct subject.
		 */
		private final Set<TreeQuery.Term> _categorySubject = new HashSet<>();
		/**
		 * Nesting level of Union nodes since the UNION context began; the category restriction is
		 * emitted when it returns to zero.
		 */
		private int _unionDepth;
		/**
		 * Nesting level of Or nodes; only the Or that brings it back to zero builds and adds the
		 * filter.
		 */
		private int _disjunctionDepth;
		/**
		 * Object term of the OPTIONAL statement whose condition is being visited; set only when a
		 * LeftJoin has a condition.
		 */
		private TreeQuery.Term _optionalObject;
		/**
		 * Variables that are projected but not assured, i.e. bound only through OPTIONAL. It is
		 * set in meet(Projection) and stays empty when no Projection is visited.
		 */
		private Set<String> _optionalVarNames = new HashSet<>();
		/**
		 * Variable names used in the query and names generated by createNewUniqueVar.
		 */
		private final Set<String> _usedVarNames = new HashSet<>();
		
		/**
		 * Always throws, so code after a failed check never runs; later casts rely on this. The
		 * message is the cause followed by the node signature in parentheses.
		 */
		private void unsupported(QueryModelNode node, String cause) throws UnsupportedSPARQLException {
			throw new UnsupportedSPARQLException(String.format("%s (%s)", cause, node.getSignature()));
		}
		
		private void unsupported(QueryModelNode node) throws UnsupportedSPARQLException {
			throw new UnsupportedSPARQLException(String.format("Element not supported (%s)", node.getSignature()));
		}
		
		/**
		 * Call after the walk and appendPrefixDeclarations, otherwise namespaces are missing from
		 * the result.
		 */
		public TreeQuery getTreeQuery() {
			return _queryBuilder.build();
		}

		/**
		 * The argument is visited first so its triples, OPTIONAL and UNION parts are in place; the
		 * condition is then checked under REGULAR rules, so it may not use variables bound only
		 * through OPTIONAL, and each top-level conjunct starts as its own filter.
		 */
		@Override
		public void meet(Filter node) throws UnsupportedSPARQLException {
			node.getArg().visit(this);
			_contextState = ContextState.REGULAR;
			_filterState = FilterState.AND;
			node.getCondition().visit(this);
		}

		/**
		 * A filter can be a conjunction of filters or one disjunction of single expressions, so an
		 * And below an Or is rejected. The state is reset before the right side because a
		 * left-hand Or leaves it at OR.
		 */
		@Override
		public void meet(And node) throws UnsupportedSPARQLException {
			if (_filterState == FilterState.OR)
				unsupported(node, "Complex nesting of logical expressions (AND included in OR)");
			_filterState = FilterState.AND;
			node.getLeftArg().visit(this);
			_filterState = FilterState.AND;
			node.getRightArg().visit(this);
		}
		
		/**
		 * Nested Or nodes are flattened into one filter: for ?a = 1 || ?a = 2 || ?a = 3 the inner
		 * Or nodes only add disjuncts and the outermost one builds a filter with three
		 * expressions. All disjuncts must share the same first-argument value, so ?a = 1 || ?b = 2
		 * is rejected.
		 */
		@Override
		public void meet(Or node) throws UnsupportedSPARQLException {
			if (_disjunctionDepth == 0)
				_filterDisjunctions.clear();
			++_disjunctionDepth;
			_filterState = FilterState.OR;
			super.meet(node);
			--_disjunctionDepth;
			if (_disjunctionDepth == 0) {
				// build filter expression
				final Set<String> firstArgs = new HashSet<>();
				for (final TreeQuery.Filter.Expression expr : _filterDisjunctions) {
					if (expr.getArgumentCount() > 0) {
						firstArgs.add(expr.getArgument(0).getValue());
					}
				}
				if (firstArgs.size() > 1)
					unsupported(node, "Different variables as first argument in OR expression");
				final TreeQuery.Filter filter = TreeQuery.Filter.newBuilder()
						.addAllExpression(_filterDisjunctions)
						.build();
				this.checkFilterInContext(filter, node);
				_queryBuilder.addFilter(filter);
				_filterDisjunctions.clear();
			}
		}
		
		/**
		 * In OPTIONAL context, each expression whose first argument is a variable must use exactly
		 * the optional object term, so FILTER(?n > 3) passes only if ?n is the object of the
		 * OPTIONAL statement. In REGULAR context, no variable argument may be one that is bound
		 * only through OPTIONAL. The UNION state ends in IllegalStateException.
		 */
		private void checkFilterInContext(TreeQuery.Filter filter, QueryModelNode node) throws UnsupportedSPARQLException {
			switch (_contextState) {
			case OPTIONAL:
				for (final TreeQuery.Filter.Expression expr : filter.getExpressionList()) {
					if (expr.getArgumentCount() > 0 && expr.getArgument(0).getType() == TreeQuery.TermType.VAR && !expr.getArgument(0).equals(_optionalObject))
						unsupported(node, "Filter in OPTIONAL context has to use the optional value as first argument for every expression");
				}
				break;
			case REGULAR:
				for (final TreeQuery.Filter.Expression expr : filter.getExpressionList()) {
					for (final TreeQuery.Term arg : expr.getArgumentList()) {
						if (arg.getType() == TreeQuery.TermType.VAR && _optionalVarNames.contains(arg.getValue()))
							unsupported(node, "Filter outside OPTIONAL must not use optional values");
					}
				}
				break;
			default:
				throw new IllegalStateException(_contextState.name());
			}
		}

		/**
		 * Only the form variable OP variable-or-constant is accepted; the casts below rely on
		 * unsupported throwing. The operator's enum name is stored, for example EQ or LT.
		 */
		@Override
		public void meet(Compare node) throws UnsupportedSPARQLException {
			final ValueExpr leftArg = node.getLeftArg();
			if (!(leftArg instanceof Var))
				unsupported(node, "Complex expression or value constant in left argument of comparison");
			final ValueExpr rightArg = node.getRightArg();
			if (!(rightArg instanceof Var || rightArg instanceof ValueConstant))
				unsupported(node, "Complex expression in right argument of comparison");
			CompareOp operator = node.getOperator();

			final TreeQuery.Filter.Expression.Builder exprBuilder= TreeQuery.Filter.Expression.newBuilder();
			exprBuilder.setOperator(operator.name());
			exprBuilder.addArgument(asTerm((Var) leftArg));
			TreeQuery.Term rightTerm;
			if (rightArg instanceof Var)
				rightTerm = asTerm((Var) rightArg);
			else {
				assert rightArg instanceof ValueConstant;
				rightTerm = asTerm((ValueConstant) rightArg);
			}
			exprBuilder.addArgument(rightTerm);
			final TreeQuery.Filter.Expression expr = exprBuilder.build();
			// Under AND the single-expression filter is checked against the context at once; under
			// OR the check is deferred until the outermost Or has built the whole disjunction.
			switch (_filterState) {
			case AND:
				// a new filter is necessary
				final TreeQuery.Filter filter = TreeQuery.Filter.newBuilder()
						.addExpression(expr)
						.build();
				this.checkFilterInContext(filter, node);
				_queryBuilder.addFilter(filter);
				break;
			case OR:
				// the filter (conjuncts) together with other expressions (disjuncts) is
				// used to build the filter, afterwards it is added to the query
				_filterDisjunctions.add(expr);
				break;
			default:
				throw new IllegalStateException(_filterState.name());
			}
		}
		
		/**
		 * Only plain unbound variables can be sort keys, and every key must share one direction:
		 * ORDER BY ?a ?b is kept, ORDER BY ?a DESC(?b) is rejected.
		 */
		@Override
		public void meet(OrderElem node) throws UnsupportedSPARQLException {
			final ValueExpr expr = node.getExpr();
			if (!(expr instanceof Var)) {
				unsupported(node, "Expression used in ORDER");
			}
			Var varExpr = (Var) expr;
			if (varExpr.getValue() != null) {
				unsupported(node, "Non-variable used in ORDER");
			}
			boolean ascending = node.isAscending();
			String varName = varExpr.getName();
			if (_queryBuilder.getOrderCount() > 0) {
				for(TreeQuery.Order order : _queryBuilder.getOrderList()) {
					if (order.getAscending() != ascending) {
						unsupported(node, "Multiple sorting orders");
					}
				}
			}
			TreeQuery.Order order = TreeQuery.Order.newBuilder()
					.setAscending(ascending)
					.setByVar(varName)
					.build();
			_queryBuilder.addOrder(order);
		}
		
		/**
		 * A negative offset or limit is treated as not given and left unset; the argument is then
		 * visited so the rest of the query is translated.
		 */
		@Override
		public void meet(Slice node) throws UnsupportedSPARQLException {
			long offset = node.getOffset();
			if (offset >= 0) {
				_queryBuilder.setOffset(offset);
			}
			long limit = node.getLimit();
			if (limit >= 0) {
				_queryBuilder.setLimit(limit);
			}
			super.meet(node);
		}

		private TreeQuery.Term asTerm(ValueConstant constant) throws UnsupportedSPARQLException {
			final TreeQuery.Term.Builder term = TreeQuery.Term.newBuilder();
			asTermByValue(constant, term, constant.getValue());
			return term.build();
		}

		/**
		 * An anonymous unbound variable becomes a BNODE term, a named unbound one a VAR term, and
		 * a variable carrying a value, such as an IRI written in a pattern, is converted by that
		 * value; the hasValue test in the first branch keeps bound anonymous variables on the
		 * value path.
		 */
		private TreeQuery.Term asTerm(Var var) throws UnsupportedSPARQLException {
			final TreeQuery.Term.Builder term = TreeQuery.Term.newBuilder();
			if (var.isAnonymous() && !var.hasValue()) {
				term.setType(TermType.BNODE);
				term.setValue(var.getName());
			} else if (!var.hasValue()) {
				term.setType(TermType.VAR);
				term.setValue(var.getName());
			} else {
				final Value value = var.getValue();
				asTermByValue(var, term, value);
			}
			return term.build();
		}

		/**
		 * IRIs become IRI terms; literals become LITERAL terms with their label and, if present,
		 * datatype IRI. Language-tagged literals are rejected and other values, such as blank
		 * nodes, end in IllegalStateException. The first parameter only serves the error message.
		 */
		private void asTermByValue(ValueExpr var, final TreeQuery.Term.Builder term,
				final Value value) throws UnsupportedSPARQLException {
			if (value instanceof URI) {
				term.setType(TermType.IRI);
				term.setValue(value.stringValue());
			} else if (value instanceof Literal) {
				final Literal literal = (Literal) value;
				if (literal.getLanguage() != null)
					unsupported(var, "Language-tagged plain literal");
				term.setType(TermType.LITERAL);
				term.setValue(literal.getLabel());
				final URI datatype = literal.getDatatype();
				if (datatype != null)
					term.setDatatypeIri(datatype.stringValue());
			} else {
				throw new IllegalStateException(value.getClass().getCanonicalName());
			}
		}

		/**
		 * GRAPH patterns are rejected, then all three terms are converted and checked before the
		 * context decides what is emitted.
		 */
		@Override
		public void meet(StatementPattern node) throws UnsupportedSPARQLException {
			if (node.getContextVar() != null)
				unsupported(node, "Querying the non-default graph");
			
			final TreeQuery.Term subject = asTerm(node.getSubjectVar());
			final TreeQuery.Term predicate = asTerm(node.getPredicateVar());
			final TreeQuery.Term object = asTerm(node.getObjectVar());
			this.preCheckTriple(node, subject, predicate, object);
			
			Triple triple;
			switch (_contextState) {
			// An OPTIONAL statement must bind a variable object, cannot be an rdf:type test, and
			// is added as a triple flagged optional.
			case OPTIONAL:
				if (object.getType() != TermType.VAR)
					this.unsupported(node.getObjectVar(), "Non-variable as object in OPTIONAL statement");
				if (predicate.getType() == TermType.IRI && predicate.getValue().equals(RDF.TYPE.stringValue()))
					this.unsupported(node, "Category restriction cannot be placed in OPTIONAL clause");
				triple = this.buildTriple(subject, predicate, object, true);
				_queryBuilder.addTriple(triple);
				break;
			case REGULAR:
				// An rdf:type pattern with an IRI object becomes a category restriction for the
				// subject instead of a triple.
				if (predicate.getType() == TermType.IRI && predicate.getValue().equals(RDF.TYPE.stringValue())) {
					if (object.getType() != TermType.IRI)
						this.unsupported(node, "Category restriction expects concrete restriction on object position");
					final TreeQuery.CategoryRestriction categoryRestriction = TreeQuery.CategoryRestriction.newBuilder()
							.setSubject(subject)
							.addCategoryIri(object.getValue())
							.build();		
					_queryBuilder.addCategoryRestriction(categoryRestriction);
				}
				else {
					switch (object.getType()) {
					case VAR:
						triple = this.buildTriple(subject, predicate, object, false);
						break;
					// A constant object is replaced by a fresh variable plus an EQ filter: a
					// pattern on a predicate ending in /age with object 30 becomes a triple with
					// object ?age and the filter ?age EQ 30; if ?age is taken, ?age1 is used.
					case IRI:
					case LITERAL:
						// create new unbinded variable and filter for clause object
						final TreeQuery.Term var = createNewUniqueVar(predicate.getValue()); 
						triple = this.buildTriple(subject, predicate, var, false);
						final TreeQuery.Filter.Expression expr = TreeQuery.Filter.Expression.newBuilder()
								.setOperator(CompareOp.EQ.name())
								.addArgument(var)
								.addArgument(object)
								.build();
						final TreeQuery.Filter filter = TreeQuery.Filter.newBuilder()
								.addExpression(expr)
								.build();
						_queryBuilder.addFilter(filter);
						break;
					// Cannot occur here, because preCheckTriple has already rejected a blank node
					// object.
					case BNODE: // not supported
					default:
						throw new IllegalStateException(object.getType().name());
					}
					_queryBuilder.addTriple(triple);
				}
				break;
			// Inside a UNION only rdf:type tests with IRI objects are allowed; they are collected
			// for the enclosing Union handler instead of being added directly.
			case UNION:
				if (predicate.getType() != TermType.IRI || !predicate.getValue().equals(RDF.TYPE.stringValue()) || object.getType() != TermType.IRI)
					this.unsupported(node, "Invalid check for category in UNION statement");
				_categoryCollection.add(object.getValue());
				_categorySubject.add(subject);
				break;
			default:
				throw new IllegalStateException(_contextState.name());	
			}
			super.meet(node);
		}

		/**
		 * Derives a readable variable name from the predicate IRI and reserves it; an IRI that
		 * java.net.URI cannot parse ends in IllegalArgumentException.
		 */
		private TreeQuery.Term createNewUniqueVar(String predicate) {
			java.net.URI uPredicate;
			try {
				uPredicate = new java.net.URI(predicate);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
			String local;
			if (uPredicate.getFragment() == null) {
				// no local name defined - use ssp part
				String ssp = uPredicate.getSchemeSpecificPart();
				// For urn:x:age the scheme-specific part x:age has no slash, so the text after the
				// last colon, age, is used.
				int p = ssp.lastIndexOf('/');
				if (p < 0) p = ssp.lastIndexOf(':');
				if (p < 0) local = ssp;
				else local = ssp.substring(p + 1, ssp.length());
			} else {
				// use fragment
				local = uPredicate.getFragment();
			}
			String prefix;
			if (local.isEmpty()) {
				prefix = VAR_PREFIX;
			} else {
				// Characters outside the allowed set become underscores and runs are merged, so an
				// IRI ending in #has-name gives has_name, while a local name made only of such
				// characters collapses to _ and falls back to var.
				String p = local.replaceAll("[^a-zA-Z0-9_\u00C0-\u00D6\u00D8-\u00F6\u00F8-\u02FF\u0370-\u037D\u037F-\u1FFF\u200C-\u200D\u2070-\u218F\u2C00-\u2FEF\u3001-\uD7FF\uF900-\uFDCF\uFDF0-\uFFFD]", "_") // replace invalid chars by _
						.replaceAll("_+", "_"); // merge multiple _ into a single
				if (p.equals("_")) prefix = VAR_PREFIX;
				else prefix = p;
			}
			// Uniqueness is checked against the projection variables in the builder, the query's
			// variables and names generated before. If "age" is taken, "age1", "age2" and so on
			// are tried in order.
			List<String> vars = _queryBuilder.getProjectionVarList();
			// Set.add returns false for a name already present, so this one call both tests and
			// reserves the candidate name.
			if (!vars.contains(prefix) && _usedVarNames.add(prefix)) {
				return TreeQuery.Term.newBuilder()
						.setType(TermType.VAR)
						.setValue(prefix)
						.build();
			}
			for (int i = 1; i < Integer.MAX_VALUE; ++i) {
				final String varName = String.format("%s%d", prefix, i);
				if (!vars.contains(varName) && _usedVarNames.add(varName)) {
					return TreeQuery.Term.newBuilder()
							.setType(TermType.VAR)
							.setValue(varName)
							.build();
				}
			}
			// Reached only after every numeric suffix up to Integer.MAX_VALUE is taken.
			throw new IllegalStateException();
		}

		/**
		 * The asserts state that literal subjects and blank or literal predicates do not arrive
		 * here; blank subjects, variable predicates and blank objects are rejected with a message.
		 */
		private void preCheckTriple(StatementPattern node, TreeQuery.Term subject,
				TreeQuery.Term predicate, TreeQuery.Term object) throws UnsupportedSPARQLException {
			assert subject.getType() != TermType.LITERAL;
			if (subject.getType() == TermType.BNODE)
				this.unsupported(node.getSubjectVar(), "Blank node on subject position");
			assert predicate.getType() != TermType.BNODE;
			assert predicate.getType() != TermType.LITERAL;
			if (predicate.getType() == TermType.VAR)
				this.unsupported(node.getPredicateVar(), "Variable on predicate position");
			if (object.getType() == TermType.BNODE)
				this.unsupported(node.getObjectVar(), "Blank node on object position");
		}

		private Triple buildTriple(TreeQuery.Term subject,
				TreeQuery.Term predicate, TreeQuery.Term object, boolean optional) throws UnsupportedSPARQLException {
			final Triple triple = Triple.newBuilder().setSubject(subject).setPredicate(predicate).setObject(object)
					.setOptional(optional).build();
			return triple;
		}

		/**
		 * Only one statement pattern is allowed on the OPTIONAL side. The left side is translated
		 * in REGULAR context and the right side in OPTIONAL context. A condition is checked
		 * against the optional statement's object, then the context returns to REGULAR so later
		 * siblings are translated normally.
		 */
		@Override
		public void meet(LeftJoin node) throws UnsupportedSPARQLException {
			final TupleExpr rightArg = node.getRightArg();
			if (!(rightArg instanceof StatementPattern))
				this.unsupported(node, "Complex OPTIONAL (more than one statement/nesting)");
			_contextState = ContextState.REGULAR;
			node.getLeftArg().visit(this);
			_contextState = ContextState.OPTIONAL;
			node.getRightArg().visit(this);
			if (node.getCondition() != null) {
				_optionalObject = this.asTerm(((StatementPattern) rightArg).getObjectVar());
				_filterState = FilterState.AND;
				node.getCondition().visit(this);
			}
			_contextState = ContextState.REGULAR;
		}

		/**
		 * Accepts chains whose left side is a statement pattern and whose right side is a pattern
		 * or another such Union, like Union(p1, Union(p2, p3)). Only the outermost Union resets
		 * the collections; at depth zero all collected categories become one CategoryRestriction
		 * for the single subject.
		 */
		@Override
		public void meet(Union node) throws UnsupportedSPARQLException {
			// It is mostly relevant for checking of categories,
			// but might be relevant for other purposes as well.
			final TupleExpr leftArg = node.getLeftArg();
			final TupleExpr rightArg = node.getRightArg();
			if (!(leftArg instanceof StatementPattern) || (!(rightArg instanceof StatementPattern) && !(rightArg instanceof Union)))
				this.unsupported(node, "Complex UNION (more than one statement/nesting)");
			if (_contextState != ContextState.UNION) {
				_contextState = ContextState.UNION;
				_categoryCollection.clear();
				_categorySubject.clear();
				_unionDepth = 0;
			}
			++_unionDepth;
			leftArg.visit(this);
			rightArg.visit(this);
			--_unionDepth;
			if (_unionDepth == 0) {
				// Each accepted pattern in UNION context adds its subject, so an empty set here
				// means the walk did not go as expected.
				if (_categorySubject.size() < 1)
					throw new IllegalStateException();
				if (_categorySubject.size() > 1)
					this.unsupported(node, "Different subjects used in the same UNION pattern (check for categories)");
				assert _categorySubject.size() == 1;
				final TreeQuery.Term selected = _categorySubject.iterator().next();
				final CategoryRestriction.Builder b = CategoryRestriction.newBuilder();
				b.setSubject(selected);
				for (String category : _categoryCollection) {
					b.addCategoryIri(category);
				}
				_queryBuilder.addCategoryRestriction(b.build());
				_categoryCollection.clear();
				_categorySubject.clear();
				_contextState = ContextState.REGULAR;
			}
		}

		/**
		 * The optional variable set is computed before the children are visited so that filter
		 * checks below the projection can use it.
		 */
		@Override
		public void meet(Projection node) throws UnsupportedSPARQLException {
			initializeOptionalVarNames(node);
			super.meet(node);
		}

		/**
		 * Projected names minus assured names: for SELECT ?p ?n where ?n is bound only inside
		 * OPTIONAL, the set is {n}.
		 */
		private void initializeOptionalVarNames(Projection node) {
			_optionalVarNames = new HashSet<>(node.getBindingNames());
			_optionalVarNames.removeAll(node.getAssuredBindingNames());
		}
		
		/**
		 * Records the source name, that is the variable the element reads from; its children are
		 * not visited.
		 */
		@Override
		public void meet(ProjectionElem node) throws UnsupportedSPARQLException {
			_queryBuilder.addProjectionVar(node.getSourceName());
		}
		
		/**
		 * Allowed only as a child of LeftJoin, and then only as its left side, because
		 * meet(LeftJoin) requires the right side to be a statement pattern.
		 */
		@Override
		public void meet(SingletonSet node) throws UnsupportedSPARQLException {
			if (node.getParentNode() instanceof LeftJoin) {
				// correct - ignore (no message needed, it's done)
			} else {
				unsupported(node);
			}
		}

		/**
		 * General exception for regex expressions. used when the regular
		 * expression checker does not match.
		 * @param node
		 * @throws UnsupportedSPARQLException
		 */
		private void unsupportedRegex(QueryModelNode node)
				throws UnsupportedSPARQLException {
			this.unsupported(node, "Regular expressions must match the pattern: regex(str(?var), \"pattern\")");
		}

		/**
		 * Accepts only regex(str(?var), "pattern") with no flags, an unbound variable and a plain
		 * literal pattern without datatype. The Str node is unwrapped here and never visited,
		 * since meet(Str) would reject it. The result follows the same AND/OR handling as
		 * comparisons, with operator name regex.
		 */
		@Override
		public void meet(Regex node) throws UnsupportedSPARQLException {
			if (node.getFlagsArg() != null) {
				this.unsupportedRegex(node);
			}
			final ValueExpr arg = node.getArg();
			if (!(arg instanceof Str)) {
				this.unsupported(node);
			}
			final ValueExpr varg = ((Str) arg).getArg();
			if (!(varg instanceof Var)) {
				this.unsupported(node);
			}
			final TreeQuery.Term targ = this.asTerm((Var) varg);
			if (targ.getType() != TermType.VAR) {
				this.unsupported(node);
			}
			// check the pattern
			final ValueExpr pattern = node.getPatternArg();
			if (!(pattern instanceof ValueConstant)) {
				this.unsupported(node);
			}
			final ValueConstant vpattern = (ValueConstant) pattern;
			final TreeQuery.Term tpattern = this.asTerm(vpattern);
			if (tpattern.getType() != TermType.LITERAL || tpattern.hasDatatypeIri() || tpattern.hasLanguage()) {
				this.unsupported(node);
			}
			// create expression
			final TreeQuery.Filter.Expression expr = TreeQuery.Filter.Expression.newBuilder()
					.setOperator("regex")
					.addArgument(targ)
					.addArgument(tpattern)
					.build();
			// append filter
			switch (_filterState) {
			case AND:
				// a new filter is necessary
				final TreeQuery.Filter filter = TreeQuery.Filter.newBuilder()
						.addExpression(expr)
						.build();
				this.checkFilterInContext(filter, node);
				_queryBuilder.addFilter(filter);
				break;
			case OR:
				// the filter (conjuncts) together with other expressions (disjuncts) is
				// used to build the filter, afterwards it is added to the query
				_filterDisjunctions.add(expr);
				break;
			default:
				throw new IllegalStateException(_filterState.name());
			}
		}

		/**
		 * Visits the children so each OrderElem records its sort key.
		 */
		@Override
		public void meet(Order node) throws UnsupportedSPARQLException {
			super.meet(node);
		}

		@Override
		public void meet(QueryRoot node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(EmptySet node) throws UnsupportedSPARQLException {		
			unsupported(node);
		}

		/**
		 * Both sides are visited in the current context, so joined patterns simply add their
		 * triples, restrictions and filters side by side.
		 */
		@Override
		public void meet(Join node) throws UnsupportedSPARQLException {
			super.meet(node);
		}

		@Override
		public void meet(ProjectionElemList node) throws UnsupportedSPARQLException {			
			super.meet(node);
		}

		@Override
		public void meet(ValueConstant node) throws UnsupportedSPARQLException {			
			super.meet(node);
		}

		@Override
		public void meet(Var node) throws UnsupportedSPARQLException {
			super.meet(node);
		}

		/**
		 * Str on its own is rejected; inside regex it is handled by meet(Regex) without reaching
		 * this handler.
		 */
		@Override
		public void meet(Str node) throws UnsupportedSPARQLException {
			unsupported(node);
		}
		
		/**
		 * This handler and the many like it below reject their node kind outright, whatever it
		 * contains.
		 */
		@Override
		public void meet(MathExpr node) throws UnsupportedSPARQLException {		
			unsupported(node);
		}

		@Override
		public void meet(Label node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Lang node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(LangMatches node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Like node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(LocalName node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Max node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Min node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(MultiProjection node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Namespace node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Not node) throws UnsupportedSPARQLException {
			unsupported(node);
		}
		
		@Override
		public void meet(BNodeGenerator node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Bound node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(CompareAll node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(CompareAny node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Count node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Datatype node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Difference node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		/**
		 * Passes through, so a Distinct node adds nothing to the result.
		 */
		@Override
		public void meet(Distinct node) throws UnsupportedSPARQLException {
			super.meet(node);
		}

		@Override
		public void meet(Exists node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Extension node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(ExtensionElem node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(FunctionCall node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Group node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(GroupElem node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(In node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Intersection node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(IsBNode node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(IsLiteral node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(IsResource node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(IsURI node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(Reduced node) throws UnsupportedSPARQLException {
			unsupported(node);
		}

		@Override
		public void meet(SameTerm node) throws UnsupportedSPARQLException {
			unsupported(node);
		}
		
		/**
		 * Rejects any other node kind whose visit is routed here.
		 */
		@Override
		public void meetOther(QueryModelNode node) throws UnsupportedSPARQLException {
			unsupported(node);
		}
		
		/**
		 * Parses the query text again with the syntax tree builder to read the PREFIX declarations
		 * and adds each, in order, as a namespace; lexer and parser errors are wrapped in
		 * MalformedQueryException.
		 */
		public void appendPrefixDeclarations(String sparqlQuery) throws MalformedQueryException {
			try {
				ASTQueryContainer parseQuery = SyntaxTreeBuilder.parseQuery(sparqlQuery);
				List<ASTPrefixDecl> prefixDeclList = parseQuery.getPrefixDeclList();
				for(ASTPrefixDecl prefixDecl : prefixDeclList) {
					String prefix = prefixDecl.getPrefix();
					String namespace = prefixDecl.getIRI().getValue();
					TreeQuery.Namespace ns = TreeQuery.Namespace.newBuilder().setPrefix(prefix).setNamespaceIri(namespace).build();
					_queryBuilder.addNamespace(ns);
				}
			} catch (TokenMgrError e) {
				throw new MalformedQueryException(e);
			} catch (ParseException e) {
				throw new MalformedQueryException(e);
			}
		}
		
	}
	
	public static TreeQuery convert(String sparqlQuery) throws UnsupportedSPARQLException, MalformedQueryException {

		// Removes DISTINCT from SELECT DISTINCT: SELECT DISTINCT ?x WHERE becomes SELECT ?x WHERE.
		// An occurrence is rewritten only when no double quote lies between it and the start of
		// the text or the previous rewrite, and the match is case-sensitive.
		sparqlQuery = sparqlQuery.replaceAll("([^\"]*)(SELECT\\s+DISTINCT)", "$1SELECT");
		
		SPARQLParser parser = new SPARQLParser();
		ParsedQuery query = parser.parseQuery(sparqlQuery, null);
		// Queries naming their own default or named graphs are rejected.
		if (query.getDataset() != null)
			throw new UnsupportedSPARQLException("Only default dataset supported.");
		
		TupleExpr tupleExpr = query.getTupleExpr();
		final QueryVisitor queryVisitor = new QueryVisitor();
		// This pass records every variable name, anonymous ones included, before the main walk, so
		// names made by createNewUniqueVar never clash with names that appear later in the tree.
		tupleExpr.visit(new QueryModelVisitorBase<RuntimeException>() {
			@Override
			public void meet(Var node) {
				queryVisitor._usedVarNames.add(node.getName());
			}
		});
		tupleExpr.visit(queryVisitor);
		// Runs after the walk, so namespaces are added after all other parts of the builder.
		queryVisitor.appendPrefixDeclarations(sparqlQuery);
		return queryVisitor.getTreeQuery();
	}
	
}
