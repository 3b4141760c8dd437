/*
 * Renders a Message.TreeQuery as SPARQL SELECT text. Both convert methods copy the query's
 * namespace list into a prefix-to-IRI map, then build the projection, the WHERE body and the
 * solution modifiers with it; convert also writes one PREFIX line per entry. The body is assembled
 * from category restrictions, then triples in list order, then the filters that were not moved
 * inside an OPTIONAL block. Every term goes through one toSPARQL overload, which checks names,
 * labels and IRIs against the patterns declared at the top and throws IllegalArgumentException on
 * a mismatch. All methods are static and keep no state between calls.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.parser.sparql.SPARQLUtil;

public class TreeToSPARQL {

	private static final String INDENT = "  ";

	/**
	 * Characters that cannot appear inside an IRI between angle brackets: controls and space up to
	 * 0x20, the listed punctuation, and backslash.
	 */
	private static final Pattern IRI_EXCLUDED = Pattern.compile("[\\x00-\\x20<>\"{}|^`\\\\]");
	/**
	 * The whole pattern is optional, so the empty prefix matches and is written as ":"; a name may
	 * not end with a dot.
	 */
	private static final Pattern PREFIX_NAME = Pattern.compile("(?:\\p{L}(?:[\\p{L}\\p{N}_.-]*[\\p{L}\\p{N}_-])?)?");
	/**
	 * Like PREFIX_NAME, but it may start with a digit or underscore. It may also be empty, so an
	 * IRI equal to a namespace shortens to "prefix:".
	 */
	private static final Pattern LOCAL_NAME = Pattern.compile("(?:[\\p{L}\\p{N}_](?:[\\p{L}\\p{N}_.-]*[\\p{L}\\p{N}_-])?)?");
	/**
	 * Same shape as a non-empty local name, e.g. "x123" gives "_:x123".
	 */
	private static final Pattern BNODE_LABEL = Pattern.compile("[\\p{L}\\p{N}_](?:[\\p{L}\\p{N}_.-]*[\\p{L}\\p{N}_-])?");
	private static final Pattern VAR_NAME = Pattern.compile("[\\p{L}\\p{N}_\\u00B7\\u0300-\\u036F\\u203F-\\u2040\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD]+");
	/**
	 * Accepts tags such as "en" or "en-US"; an empty tag or one with a trailing hyphen is
	 * rejected.
	 */
	private static final Pattern LANG_TAG = Pattern.compile("[a-zA-Z]+(?:-[a-zA-Z0-9]+)*");
	/**
	 * Lexical forms that may be written without quotes, one per datatype: integer "42", decimal
	 * "-3.5", double ".5e10"; "42." does not match.
	 */
	private static final Pattern BARE_INTEGER = Pattern.compile("[+-]?\\d+");
	private static final Pattern BARE_DECIMAL = Pattern.compile("[+-]?\\d*\\.\\d+");
	/**
	 * An exponent is required, so "1.5" typed xsd:double does not match and is written quoted with
	 * its datatype.
	 */
	private static final Pattern BARE_DOUBLE = Pattern.compile("[+-]?(?:\\d+\\.?\\d*|\\.\\d+)[eE][+-]?\\d+");
	private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Returns the checked value itself so that callers can validate inside String.format; a null
	 * value or a partial match throws IllegalArgumentException naming the kind.
	 */
	private static String requireMatch(Pattern pattern, String value, String kind) {
		if(value == null || !pattern.matcher(value).matches()) {
			throw new IllegalArgumentException("Invalid " + kind + ": " + value);
		}
		return value;
	}

	/**
	 * Rejects an excluded character anywhere in the IRI, then wraps it: "my:test#p" becomes
	 * "<my:test#p>", while "a b" throws.
	 */
	private static String toIriRef(String iri) {
		if(IRI_EXCLUDED.matcher(iri).find()) {
			throw new IllegalArgumentException("Invalid IRI: " + iri);
		}
		return String.format("<%s>", iri);
	}

	
	/**
	 * The result has the form "PREFIX p: <ns>\n... SELECT proj WHERE {\n  body\n} mods"; with no
	 * modifiers it still ends in "} " followed by a trailing space.
	 */
	public static String convert(final Message.TreeQuery query) {
		final Map<String, String> namespaces = new HashMap<String, String>();
		for(Message.TreeQuery.Namespace namespace : query.getNamespaceList()) {
			namespaces.put(namespace.getPrefix(), namespace.getNamespaceIri());
		}

		String prolog = toSPARQLProlog(namespaces);
		String projection = toSPARQLProjection(query.getProjectionVarList());
		String queryBody = toSPARQLQueryBody(query, namespaces);
		String modifier = toSPARQLModifier(query);
		
		return String.format("%sSELECT %s WHERE {\n%s%s\n} %s", 
			prolog, projection, INDENT, queryBody, modifier);
	}

	
	/**
	 * Builds the same SELECT without a prolog but still shortens IRIs with the query's namespaces,
	 * so the body can contain prefixed names that this text does not declare. The first body line
	 * is indented with a tab and later lines with INDENT.
	 */
	public static String convert_noNamespaces(final Message.TreeQuery query) {
		final Map<String, String> namespaces = new HashMap<String, String>();
		for(Message.TreeQuery.Namespace namespace : query.getNamespaceList()) {
			namespaces.put(namespace.getPrefix(), namespace.getNamespaceIri());
		}

		String projection = toSPARQLProjection(query.getProjectionVarList());
		String queryBody = toSPARQLQueryBody(query, namespaces);
		String modifier = toSPARQLModifier(query);
		
		return String.format("SELECT %s WHERE {\n\t%s\n} %s", 
			projection, queryBody, modifier);
	}

	
	/**
	 * Tries each namespace whose IRI starts the given IRI and whose key is a valid prefix name;
	 * the remainder must contain no slash and must fit LOCAL_NAME. With ":" bound to "my:test#",
	 * "my:test#p" gives ":p" but "my:test#a/b" falls back to "<my:test#a/b>". When several
	 * namespaces fit, HashMap iteration order decides which one is used.
	 */
	private static String nsShorten(String iri, Map<String, String> namespaces) {
		for(Map.Entry<String, String> entry : namespaces.entrySet()) {
			final Pattern pattern = Pattern.compile("[\\/]+");
			if(iri.startsWith(entry.getValue()) && PREFIX_NAME.matcher(entry.getKey()).matches()) {
				String label = iri.substring(entry.getValue().length(), iri.length());
				final Matcher matcher = pattern.matcher(label);
				if(!matcher.find() && LOCAL_NAME.matcher(label).matches()) {
					return String.format("%s:%s", entry.getKey(), label);
				}
			}
		}
		return toIriRef(iri);
	}
	
	
	/**
	 * Writes the declarations in HashMap order; an invalid prefix key or namespace IRI throws
	 * instead of producing a malformed declaration.
	 */
	private static String toSPARQLProlog(Map<String, String> namespaces) {
		List<String> prefixes = new ArrayList<String>();
		for(Map.Entry<String, String> entry : namespaces.entrySet()) {
			String prefix = String.format("PREFIX %s: %s\n", requireMatch(PREFIX_NAME, entry.getKey(), "prefix"), toIriRef(entry.getValue()));
			prefixes.add(prefix);
		}
		return join(prefixes, "");
	}
	
	
	/**
	 * Writes blank nodes as "_:label", IRIs shortened where possible and variables as "?name"; any
	 * other term type throws IllegalStateException.
	 */
	private static String toSPARQL(Message.TreeQuery.Term term, final Map<String, String> namespaces) {
		String sterm;
		switch(term.getType()) {
		case BNODE:
			sterm = String.format("_:%s", requireMatch(BNODE_LABEL, term.getValue(), "blank node label"));
			break;
		case IRI:
			sterm = nsShorten(term.getValue(), namespaces);
			break;
		case LITERAL:
			{ 
				// Escaped first so that the quoted forms below can place the value between double
				// quotes; the bare form uses the raw value, which the patterns limit to signs,
				// digits, dots, exponents or true/false.
				String evalue = SPARQLUtil.encodeString(term.getValue());
				// The datatype is checked before the language, so a term that carries both is
				// written with its datatype and its language is dropped.
				if(term.hasDatatypeIri()) {
					// Only xsd integer, decimal and double values whose text is the bare form of that
					// type, and xsd boolean values whose text is "true"/"false", are written bare,
					// e.g. "42"^^xsd:integer becomes 42. Every other typed literal stays quoted with
					// ^^datatype.
					String dt = term.getDatatypeIri();
					String v = term.getValue();
					if ((dt.equals(XMLSchema.INTEGER.stringValue()) && BARE_INTEGER.matcher(v).matches()) ||
						(dt.equals(XMLSchema.DECIMAL.stringValue()) && BARE_DECIMAL.matcher(v).matches()) ||
						(dt.equals(XMLSchema.DOUBLE.stringValue()) && BARE_DOUBLE.matcher(v).matches()) ||
						(dt.equals(XMLSchema.BOOLEAN.stringValue()) && (v.equals("true") || v.equals("false"))) )
					{
						sterm = term.getValue();
					} else {
						sterm = String.format("\"%s\"^^%s", evalue, nsShorten(term.getDatatypeIri(), namespaces));
					}
				} else {
					if(term.hasLanguage()) {
						sterm = String.format("\"%s\"@%s", evalue, requireMatch(LANG_TAG, term.getLanguage(), "language tag"));
					} else {
						sterm = String.format("\"%s\"", evalue);
					}
				}
			}
			break;
		case VAR:
			sterm = toSPARQLVar(term.getValue());
			break;
		default:
			throw new IllegalStateException(term.getType().name());
		}
		return sterm;
	}
	
	
	/**
	 * Writes one triple pattern ending in " ."; the caller decides whether to wrap it in OPTIONAL.
	 */
	private static String toSPARQL(Message.TreeQuery.Triple triple, final Map<String, String> namespaces) {
		String subject = toSPARQL(triple.getSubject(), namespaces);
		String predicate = toSPARQL(triple.getPredicate(), namespaces);
		String object = toSPARQL(triple.getObject(), namespaces);
		return String.format("%s %s %s .", subject, predicate, object);
	}

	
	/**
	 * With no category IRIs this returns an empty string, though the subject is still rendered and
	 * validated. One IRI gives "?s a :A ."; two or more give "{ ?s a :A } UNION { ?s a :B }", so
	 * the subject may belong to any listed category.
	 */
	private static String toSPARQL(Message.TreeQuery.CategoryRestriction categoryRestriction, final Map<String, String> namespaces) {
		String subject = toSPARQL(categoryRestriction.getSubject(), namespaces);

		String srestriction;
		if(categoryRestriction.getCategoryIriCount() < 1) {
			srestriction = "";   // no further category restrictions
		}
		else if(categoryRestriction.getCategoryIriCount() == 1) {
			srestriction = String.format("%s a %s .", subject, nsShorten(categoryRestriction.getCategoryIri(0), namespaces)); 
		}
		else {
			List<String> categories = new ArrayList<String>();
			for(String category: categoryRestriction.getCategoryIriList()) {
				categories.add(String.format("{ %s a %s }", subject, nsShorten(category, namespaces)));
			}
			srestriction = join(categories, " UNION ");
		}
		
		return srestriction;
	}
	
	
	private static String toSPARQLVar(String name) {
		return String.format("?%s", requireMatch(VAR_NAME, name, "variable name"));
	}

	
	/**
	 * Joins the expressions of one filter as alternatives, e.g. FILTER(?a < 10 || ?a > 20); a
	 * filter with no expressions yields an empty string.
	 */
	private static String toSPARQL(Message.TreeQuery.Filter filter, final Map<String, String> namespaces) {
		if(filter.getExpressionCount() == 0) {
			return "";
		}
		
		List<String> expressions = new ArrayList<String>();
		for(Message.TreeQuery.Filter.Expression expression : filter.getExpressionList()) {
			expressions.add(toSPARQL(expression, namespaces));
		}
		
		return String.format("FILTER(%s)", join(expressions, " || "));
	}
	

	/**
	 * An operator named by a Compare.CompareOp constant, such as LT, becomes infix when it has
	 * exactly two arguments: LT on ?a and 18 gives "?a < 18". Every other case is written as
	 * op(arg, ...), so LT with three arguments becomes "LT(...)". The name must then fit
	 * FUNCTION_NAME or IllegalArgumentException is thrown.
	 */
	private static String toSPARQL(Message.TreeQuery.Filter.Expression expression, final Map<String, String> namespaces) {
		String op = expression.getOperator();
		Compare.CompareOp cop;
		try {
			// valueOf throws for a name that is not a constant; null then selects the
			// function-call form.
			cop = Compare.CompareOp.valueOf(op);
		} catch(IllegalArgumentException e) {
			cop = null;
		}

		String sexpr;
		if(cop != null && expression.getArgumentCount() == 2) {
			String left = toSPARQL(expression.getArgument(0), namespaces);
			String right = toSPARQL(expression.getArgument(1), namespaces);
			sexpr = String.format("%s %s %s", left, cop.getSymbol(), right);
		}
		else {
			List<String> args = new ArrayList<String>();
			for(Message.TreeQuery.Term argument : expression.getArgumentList()) {
				args.add(toSPARQL(argument, namespaces));
			}
			if(op.equals("regex") && (args.size() == 2 || args.size() == 3) ) {
				// Wraps the first argument so the pattern is matched against its string form, e.g.
				// regex(str(?n), "abc").
				args.set(0, String.format("str(%s)", args.get(0)));
			}
			
			sexpr = String.format("%s(%s)", requireMatch(FUNCTION_NAME, op, "operator"), join(args, ", "));
		}
		return sexpr;
	}
	
	
	/**
	 * Writes each part on its own indented line; an empty category restriction still adds an empty
	 * line.
	 */
	private static String toSPARQLQueryBody(final Message.TreeQuery query, final Map<String, String> namespaces) {
		List<String> body = new ArrayList<String>();
		
		for(Message.TreeQuery.CategoryRestriction cr : query.getCategoryRestrictionList()) {
			body.add(toSPARQL(cr, namespaces));
		}

		// Collects the filters already placed inside an OPTIONAL block so that they are left out
		// of the top-level FILTERs.
		Set<Message.TreeQuery.Filter> optionalFilters = new HashSet<Message.TreeQuery.Filter>();
		Set<Message.TreeQuery.Term> pureOptionalVariables = getPureOptionalVariables(query); // these variables appear only in optional triples
		
		for(Message.TreeQuery.Triple triple : query.getTripleList()) {
			if(triple.getOptional()) {
				Message.TreeQuery.Term object = triple.getObject();
				List<Message.TreeQuery.Filter> filters = new ArrayList<Message.TreeQuery.Filter>();
				// A filter moves into an optional triple only when the object is a variable that
				// appears nowhere outside optional objects and the filter's expressions all start
				// with it. Two optional triples that share such an object each receive a copy of
				// the filter.
				if(object.getType() == Message.TreeQuery.TermType.VAR && 
				   query.getFilterCount() > 0                         && 
				   pureOptionalVariables.contains(object))
				{
					for(Message.TreeQuery.Filter filter : query.getFilterList()) {
						if(filterMatches1stArgs(filter, object)) {
							filters.add(filter);
							optionalFilters.add(filter);
						}
					}
				}

				if(! filters.isEmpty()) {
					body.add(String.format("OPTIONAL { %s %s }", toSPARQL(triple, namespaces), toSPARQL(filters, namespaces)));
				} else {
					body.add(String.format("OPTIONAL { %s }", toSPARQL(triple, namespaces)));
				}
			} else {
				body.add(toSPARQL(triple, namespaces));
			}
		}
		
		if(query.getFilterCount() > 0) {
			List<Message.TreeQuery.Filter> filters = new ArrayList<Message.TreeQuery.Filter>();
			filters.addAll(query.getFilterList());
			// removeAll compares filter messages with equals, so a top-level filter equal to one
			// placed in an OPTIONAL is dropped as well.
			filters.removeAll(optionalFilters);
			if(! filters.isEmpty()) {
				body.add(toSPARQL(filters, namespaces));
			}
		}
		
		return join(body, "\n" + INDENT);
	}


	/**
	 * Collects the variables that occur as the object of an optional triple and never as a subject
	 * or as the object of a required triple; predicates are ignored. For ?p :name ?n plus OPTIONAL
	 * ?p :age ?a the result is {?a}, and ?p is excluded because it is a subject.
	 */
	private static Set<Message.TreeQuery.Term> getPureOptionalVariables(Message.TreeQuery query) {
		Set<Message.TreeQuery.Term> pureOptionalVariables = new HashSet<Message.TreeQuery.Term>();
		Set<Message.TreeQuery.Term> globalVariables = new HashSet<Message.TreeQuery.Term>();
		
		for(Message.TreeQuery.Triple triple : query.getTripleList()) {
			Message.TreeQuery.Term subject = triple.getSubject();
			Message.TreeQuery.Term object  = triple.getObject();
			
			if(subject.getType() == Message.TreeQuery.TermType.VAR) {
				globalVariables.add(subject);
			}
			
			if(object.getType() == Message.TreeQuery.TermType.VAR) {
				if(triple.getOptional()) {
					pureOptionalVariables.add(object);
				} else {
					globalVariables.add(object);
				}
			}
		}
		
		pureOptionalVariables.removeAll(globalVariables);
		
		return pureOptionalVariables;
	}
	
	
	/**
	 * Returns true only if at least one expression has arguments and the first argument of each
	 * such expression equals the object; expressions without arguments are skipped. FILTER(?a < 10
	 * || ?a > 20) matches ?a, but FILTER(?a < 10 || ?b > 20) does not, and neither does 18 < ?a,
	 * whose first argument is 18.
	 */
	private static boolean filterMatches1stArgs(Message.TreeQuery.Filter filter, Message.TreeQuery.Term object) {
		boolean match = false;
		for(Message.TreeQuery.Filter.Expression expr : filter.getExpressionList()) {
			if(expr.getArgumentCount() > 0) {
				Message.TreeQuery.Term arg1 = expr.getArgument(0);
				if (arg1.equals(object)) {
					match = true;
				} else {
					return false;
				}
			} 
		}
		return match;
	}


	/**
	 * Writes each filter as its own FILTER(...) clause, separated by a newline and INDENT.
	 */
	private static String toSPARQL(Collection<Message.TreeQuery.Filter> filters, final Map<String, String> namespaces) {
		List<String> sfilters = new ArrayList<String>();
		for(Message.TreeQuery.Filter filter : filters) {
			sfilters.add(toSPARQL(filter, namespaces));
		}
		
		return join(sfilters, "\n" + INDENT);
	}
	
	
	/**
	 * Builds "ORDER BY ASC(?x) DESC(?y) OFFSET n LIMIT m" from whichever parts are set, separated
	 * by spaces, or an empty string when none are set; order keys must be valid variable names.
	 */
	private static String toSPARQLModifier(final Message.TreeQuery query) {
		List<String> mods = new ArrayList<String>();

		if(query.getOrderCount() > 0) {
			List<String> orders = new ArrayList<String>();
			for(Message.TreeQuery.Order order : query.getOrderList()) {
				if(order.getAscending()) {
					orders.add(String.format("ASC(%s)", toSPARQLVar(order.getByVar())));
				} else {
					orders.add(String.format("DESC(%s)", toSPARQLVar(order.getByVar())));
				}
			}
			mods.add(String.format("ORDER BY %s", join(orders)));
		}
		
		if(query.hasOffset()) {
			mods.add(String.format("OFFSET %d", Long.valueOf(query.getOffset())));
		}
		
		if(query.hasLimit()) {
			mods.add(String.format("LIMIT %d", Long.valueOf(query.getLimit())));
		}
		
		return join(mods);
	}

	
	/**
	 * An empty list means all variables and is written as "*".
	 */
	private static String toSPARQLProjection(List<String> projectionVarList) {
		String sprj;
		if(projectionVarList.isEmpty()) {
			sprj = "*";
		} else {
			List<String> vars = new ArrayList<String>();
			for(String var : projectionVarList) {
				vars.add(toSPARQLVar(var));
			}
			sprj = join(vars);
		}
		return sprj;
	}

	
	private static <T> String join(Collection<T> collection) {
		return join(collection, " ");
	}

	
	/**
	 * A null or empty collection gives ""; otherwise each element's toString is written, with the
	 * delimiter only between elements.
	 */
	private static <T> String join(Collection<T> collection, String delimiter) {
		if(collection != null && ! collection.isEmpty()) {
			Iterator<T> iterator = collection.iterator();
			StringBuffer buffer = new StringBuffer(iterator.next().toString());
			while(iterator.hasNext()) {
				buffer.append(delimiter).append(iterator.next().toString());
			}
			return buffer.toString();
		}
		return "";
	}

	
}
