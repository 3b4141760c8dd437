package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.askparser.ASTAsk;
import com.calvilia.triplestore.askparser.ASTCategoryValue;
import com.calvilia.triplestore.askparser.ASTConceptValue;
import com.calvilia.triplestore.askparser.ASTConjunction;
import com.calvilia.triplestore.askparser.ASTInstance;
import com.calvilia.triplestore.askparser.ASTNamespaceValue;
import com.calvilia.triplestore.askparser.ASTNode;
import com.calvilia.triplestore.askparser.ASTProperty;
import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.askparser.AskTreeConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rewrites a parsed Ask tree into disjunctive normal form: the root gets one
 * Conjunction per UNION branch, and each Conjunction holds only literals
 * (Instance, NamespaceValue, ConceptValue, CategoryValue, PropertyValue). A
 * PropertyValue without value has exactly one Conjunction child of the same
 * shape, and chains "a.b::v" become PropertyValue a / Conjunction /
 * PropertyValue b. Running it on a tree in DNF gives the same tree again.
 */
class AskTreeTransformator {

	private AskTreeTransformator() {}

	public static void toDNF(ASTAsk root) {
		List<List<ASTNode>> alternatives = or(root);
		root.jjtRemoveAllChildren();
		for (List<ASTNode> alternative : alternatives)
			root.jjtAppendChild(conjunction(alternative));
	}

	/**
	 * Returns the alternatives of n in order; each is a list of literals.
	 */
	private static List<List<ASTNode>> alternatives(ASTNode n) {
		switch (n.getId()) {
			case AskTreeConstants.JJTASK:
			case AskTreeConstants.JJTNAMESPACE:
			case AskTreeConstants.JJTCATEGORY:
			case AskTreeConstants.JJTCONCEPT:
			case AskTreeConstants.JJTPROPERTY:
				return or(n);
			case AskTreeConstants.JJTINSTANCE:
			case AskTreeConstants.JJTNAMESPACEVALUE:
			case AskTreeConstants.JJTCONCEPTVALUE:
			case AskTreeConstants.JJTCATEGORYVALUE:
				List<List<ASTNode>> single = new ArrayList<List<ASTNode>>();
				single.add(Collections.singletonList(n));
				return single;
			case AskTreeConstants.JJTPROPERTYVALUE:
				return expand((ASTPropertyValue) n);
			default:
				return and(n);
		}
	}

	private static List<List<ASTNode>> or(ASTNode n) {
		List<List<ASTNode>> result = new ArrayList<List<ASTNode>>();
		for (int i = 0; i < n.jjtGetNumChildren(); i++)
			result.addAll(alternatives((ASTNode) n.jjtGetChild(i)));
		return result;
	}

	/**
	 * Cartesian product of the children's alternatives; the first child varies slowest.
	 */
	private static List<List<ASTNode>> and(ASTNode n) {
		List<List<ASTNode>> result = new ArrayList<List<ASTNode>>();
		result.add(new ArrayList<ASTNode>());
		for (int i = 0; i < n.jjtGetNumChildren(); i++) {
			List<List<ASTNode>> next = new ArrayList<List<ASTNode>>();
			for (List<ASTNode> left : result)
				for (List<ASTNode> right : alternatives((ASTNode) n.jjtGetChild(i))) {
					List<ASTNode> combined = new ArrayList<ASTNode>(left);
					combined.addAll(right);
					next.add(combined);
				}
			result = next;
		}
		return result;
	}

	/**
	 * Splits a property value into one copy per alternative of its subquery and
	 * expands a chain "a.b.c" into nested property values.
	 */
	private static List<List<ASTNode>> expand(ASTPropertyValue pv) {
		String[] hops = pv.getProperty().getSubqueryPropertyTitles();
		ASTProperty last = property(hops[hops.length - 1], reencode(pv.getProperty().getComparator()));
		List<ASTNode> inner = new ArrayList<ASTNode>();
		if (pv.getValue() != null)
			inner.add(propertyValue(last, pv.getValue(), null));
		else
			for (List<ASTNode> alternative : or(pv))
				inner.add(propertyValue(last, null, conjunction(alternative)));
		for (int h = hops.length - 2; h >= 0; h--) {
			List<ASTNode> outer = new ArrayList<ASTNode>();
			for (ASTNode x : inner)
				outer.add(propertyValue(property(hops[h], null), null, conjunction(Collections.singletonList(x))));
			inner = outer;
		}
		List<List<ASTNode>> result = new ArrayList<List<ASTNode>>();
		for (ASTNode x : inner)
			result.add(Collections.singletonList(x));
		return result;
	}

	/**
	 * setComparator maps its argument again (">" to ">="), so a stored comparator
	 * is turned back into the query syntax before it is set on a new property.
	 */
	private static String reencode(String comparator) {
		if (">".equals(comparator))
			return ">>";
		if ("<".equals(comparator))
			return "<<";
		if (">=".equals(comparator))
			return ">";
		if ("<=".equals(comparator))
			return "<";
		return comparator;
	}

	private static ASTProperty property(String title, String comparator) {
		ASTProperty p = new ASTProperty(AskTreeConstants.JJTPROPERTY);
		p.setTitle(title);
		p.setComparator(comparator);
		return p;
	}

	private static ASTPropertyValue propertyValue(ASTProperty property, String value, ASTConjunction child) {
		ASTPropertyValue v = new ASTPropertyValue(AskTreeConstants.JJTPROPERTYVALUE);
		v.setProperty(property);
		v.setValue(value);
		if (child != null)
			v.jjtAppendChild(child);
		return v;
	}

	/**
	 * A Conjunction of copies of the literals, so no node is shared between branches.
	 */
	private static ASTConjunction conjunction(List<ASTNode> literals) {
		ASTConjunction c = new ASTConjunction(AskTreeConstants.JJTCONJUNCTION);
		for (ASTNode n : literals)
			c.jjtAppendChild(copy(n));
		return c;
	}

	private static ASTNode copy(ASTNode n) {
		switch (n.getId()) {
			case AskTreeConstants.JJTINSTANCE:
				ASTInstance inst = new ASTInstance(AskTreeConstants.JJTINSTANCE);
				inst.setInstance(((ASTInstance) n).getInstance());
				return inst;
			case AskTreeConstants.JJTNAMESPACEVALUE:
				ASTNamespaceValue ns = new ASTNamespaceValue(AskTreeConstants.JJTNAMESPACEVALUE);
				ns.setNamespace(((ASTNamespaceValue) n).getNamespace());
				return ns;
			case AskTreeConstants.JJTCONCEPTVALUE:
				ASTConceptValue concept = new ASTConceptValue(AskTreeConstants.JJTCONCEPTVALUE);
				concept.jjtSetValue(n.jjtGetValue());
				return concept;
			case AskTreeConstants.JJTCATEGORYVALUE:
				ASTCategoryValue cat = new ASTCategoryValue(AskTreeConstants.JJTCATEGORYVALUE);
				cat.setTitle(((ASTCategoryValue) n).getTitle());
				return cat;
			case AskTreeConstants.JJTPROPERTYVALUE:
				ASTPropertyValue pv = (ASTPropertyValue) n;
				ASTConjunction child = null;
				if (pv.jjtGetNumChildren() > 0) {
					ASTNode c = (ASTNode) pv.jjtGetChild(0);
					List<ASTNode> literals = new ArrayList<ASTNode>();
					for (int i = 0; i < c.jjtGetNumChildren(); i++)
						literals.add((ASTNode) c.jjtGetChild(i));
					child = conjunction(literals);
				}
				return propertyValue(pv.getProperty(), pv.getValue(), child);
			default:
				return n;
		}
	}
}
