/*
 * Static helpers that convert between literal text written in SPARUL and Jena literal nodes,
 * render nodes back to query syntax, relabel blank nodes in triple lists and normalize some
 * property values. createLiteral and serializeLiteral work roughly as inverses: the first parses
 * quoted, language-tagged, typed, numeric and boolean forms, and the second writes quoted text
 * with an @language tag or a ^^<datatype> suffix.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.util.DateUtil;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NodeUtil {
	
	private static final Pattern _literalPattern = Pattern.compile("(^\"[[^\\\"]|\\\"]+\"(([\\^]{2}([\\w_]+:[\\w_]+|<[^>]+>))|(@[a-zA-Z]+(-[a-zA-Z0-9]+)*))?$)|(^[+-]?[0-9]+$)|(^[+-]?[0-9]*\\.[0-9]+([eE][+-]?[0-9]+)?$)|(^true$)|(^false$)");
	private static final Pattern _plainLiteral = Pattern.compile("^\"([[^\\\"]|\\\"]+)\"$");
	private static final Pattern _plainLiteralWithLang = Pattern.compile("^\"([[^\\\"]|\\\"]+)\"@([a-zA-Z]+(?:-[a-zA-Z0-9]+)*)$");
	private static final Pattern _typedLiteral = Pattern.compile("^\"([[^\\\"]|\\\"]+)\"[\\^]{2}([\\w_]+:[\\w_]+|<[^>]+>)$|(^[+-]?[0-9]+)$|(^[+-]?[0-9]*\\.[0-9]+[eE][+-]?[0-9]+?$)|(^true$)|(^false$)");
	
	/**
	 * Accepts any of these forms: a double-quoted string with an optional ^^ datatype (prefixed
	 * name or <IRI>) or @ language tag, a signed integer, a decimal with an optional exponent, or
	 * the bare words true and false. null gives false.
	 */
	public static boolean isLiteral(String literal) {
		if (literal == null)
			return false;
		return _literalPattern.matcher(literal).find();
	}
	
	public static Node createLiteral(String literal) {
		if (literal == null)
			return null;
		
		// Checks run in a fixed order and the first match decides the result: plain quoted text,
		// then quoted text with a language tag, then anything numeric, then the typed pattern.
		Matcher m = _plainLiteral.matcher(literal);
		if (m.find()) 
			return Node.createLiteral(m.group(1));
		
		m = _plainLiteralWithLang.matcher(literal);
		if (m.find()) {
			String value = m.group(1);
			String lang = m.group(2);
			return Node.createLiteral(value, lang, false);
		}
		
		// Anything Double.parseDouble accepts becomes xsd:double with its text unchanged, so "42"
		// yields "42"^^xsd:double rather than an integer.
		try {
			Double.parseDouble(literal);
			return Node.createLiteral(literal, null, XSDDatatype.XSDdouble);
		} catch (NumberFormatException e) { } 

		m = _typedLiteral.matcher(literal);
		if (m.find()) {
			// unquoted alternatives (numbers, booleans) have no first group
			String value = m.group(1) != null ? m.group(1) : literal;
			String type = m.group(2);
			
			// Untyped matches that are not numeric get one more check: true or false, in any
			// letter case, becomes a lower-case xsd:boolean literal.
			if (type == null) {
				try {
					Double.valueOf(value);
					return Node.createLiteral(value, null, XSDDatatype.XSDdouble);
				} catch (NumberFormatException e) { }
				
				String lcValue = value.toLowerCase();
				if (lcValue.equals("false") || lcValue.equals("true"))
					return Node.createLiteral(lcValue, null, XSDDatatype.XSDboolean);
				
				return Node.createLiteral(value);
			}

			// A datatype in angle brackets is looked up by IRI with the brackets stripped,
			// otherwise by prefixed name. For example, "5"^^xsd:int gives the value 5 and the type
			// xsd:int.
			PropertyType pt;
			if (type.startsWith("<") && type.endsWith(">"))
				pt = PropertyType.getPropertyTypeFromURI(type.substring(1, type.length()-1));
			else
				pt = PropertyType.getPropertyTypeFromXSD(type);
			
			return Node.createLiteral(Util.unquote(value), null, pt.getRDFDatatype());
		}

		// Input matching none of the patterns becomes a plain literal of the whole string, quotes
		// included.
		return Node.createLiteral(literal);
	}
	
	public static String serializeLiteral(Node literal) {
		if (!literal.isLiteral())
			return null;
		// Untyped literals keep a non-empty language tag as @lang. Typed literals always get ^^
		// followed by the full datatype IRI in angle brackets, never a prefixed name.
		if (literal.getLiteralDatatypeURI() == null) {
			if (literal.getLiteralLanguage() == null || literal.getLiteralLanguage().isEmpty())
				return Util.quote(literal.getLiteralLexicalForm());
			else
				return Util.quote(literal.getLiteralLexicalForm()) + "@" + literal.getLiteralLanguage();
		} else
			return Util.quote(literal.getLiteralLexicalForm())
				+ "^^<" + literal.getLiteralDatatypeURI() + ">";
	}
	
	/**
	 * Replaces each triple in the list in place. Each blank subject, predicate or object becomes a
	 * new blank node labelled with its old label followed by uniqueID, after any {{{local}}}
	 * marker in uniqueID is replaced by a blank node label. The graph is carried over unchanged.
	 */
	public static void makeBlankNodesUnique(List<Triple> triples, String uniqueID) {
		int n = triples.size();
		for (int i = 0; i < n; i++) {
			Triple t = triples.get(i);

			Node subject;
			if (t.getSubject().isBlank()) {
				uniqueID = uniqueID.replace("{{{local}}}", t.getSubject().getBlankNodeLabel());
				subject = Node.createAnon(new AnonId(t.getSubject().getBlankNodeLabel() + uniqueID));
			}
			else
				subject = t.getSubject();
			
			Node predicate;
			if (t.getPredicate().isBlank()) {
				uniqueID = uniqueID.replace("{{{local}}}", t.getPredicate().getBlankNodeLabel());
				predicate = Node.createAnon(new AnonId(t.getPredicate().getBlankNodeLabel() + uniqueID));
			}
			else
				predicate = t.getPredicate();
			
			Node object;
			if (t.getObject().isBlank()) {
				uniqueID = uniqueID.replace("{{{local}}}", t.getObject().getBlankNodeLabel());
				object = Node.createAnon(new AnonId(t.getObject().getBlankNodeLabel() + uniqueID));
			}
			else
				object = t.getObject();
			
			triples.set(i, Triple.create(subject, predicate, object, t.getGraph()));
		}
	}

	/**
	 * Literals go through serializeLiteral, blank nodes become _:label, and every other node
	 * becomes <IRI>.
	 */
	public static String toNodeValue(Node n) {
		return n.isLiteral() ? serializeLiteral(n) : 
			n.isBlank() ? "_:"+n.getBlankNodeLabel() : "<" + n.getURI() + ">";
	}
	
	/**
	 * Dates are converted by DateUtil. For booleans, "1" or "true" in any letter case gives
	 * "true", and every other value, such as "0" or "yes", gives "false". Other types pass through
	 * unchanged.
	 */
	public static String fixSomeTypes(String object, PropertyType pt) {
		// Hack for SMW
		if (PropertyType._dat == pt) {
			return DateUtil.convertDateSMW2XSD(object);
		}
		
		if (PropertyType._boo == pt) {
			return Boolean.toString(object.equals("1") || object.equalsIgnoreCase("true"));
		}
		
		return object;
	}
}
