package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.util.DateUtil;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;

import java.text.ParseException;

/**
 * Serializes filters as plain SPARQL. Filters are joined with "&&" by
 * SPARQLConstraint, so none of them gets outer parentheses.
 */
public class DefaultSPARQLModifier implements SPARQLModifier {

	/**
	 * Regex metacharacters escaped in "~" patterns.
	 */
	private static final String REGEX_SPECIALS = "\\.[]{}()+?^$|";

	public String serializeFilter(String baseURI, PropertyType ptype, String var, String comp, ASTPropertyValue value, String lang) {
		// "!~" is the negation of "~"
		if ("!~".equals(comp))
			return "!(" + serializeFilter(baseURI, ptype, var, "~", value, lang) + ")";
		if ("~".equals(comp))
			return serializeLike(ptype, var, value);
		String op = comp == null ? "=" : "!".equals(comp) ? "!=" : comp;
		if (ptype == PropertyType._wpg) {
			String[] nsAndTitle = NamespaceTransformer.parsePrefixedTitle(value.getValueAsDBKey(), lang);
			return var + " " + op + " " + Util.createIRI(baseURI, nsAndTitle[0], nsAndTitle[1]);
		}
		return var + " " + op + " " + literal(ptype, convert(ptype, value.getValue(), lang));
	}

	public String getAdditionalPrefixes() {
		return "";
	}

	/**
	 * Numbers match within +-1, units likewise on their number, anything else by a
	 * case-insensitive regex in which "*" is a wildcard.
	 */
	private String serializeLike(PropertyType ptype, String var, ASTPropertyValue value) {
		switch (ptype) {
			case _num:
			case _flt:
			case _int:
			case _integer:
			case _dec:
				double n = Double.parseDouble(value.getValue());
				return var + " > " + (n - 1) + " && " + var + " < " + (n + 1);
			case _qty:
			case _tem:
				double q = Double.parseDouble(value.getValueAsUnit());
				// getUnit() returns the whole value when there is no unit
				String unit = value.getUnit().equals(value.getValue()) ? "" : " " + value.getUnit();
				return var + " > " + literal(ptype, (q - 1) + unit) + " && " + var + " < " + literal(ptype, (q + 1) + unit);
			default:
				return "regex(str(" + var + "), \"" + pattern(value.getValue()) + "\", \"i\")";
		}
	}

	/**
	 * Without "*" the text may occur anywhere. With "*" the pattern is anchored
	 * except where the text starts or ends with "*", and an inner "*" matches anything.
	 */
	private static String pattern(String text) {
		if (!text.contains("*"))
			return escape(text);
		String body = text.substring(text.startsWith("*") ? 1 : 0);
		if (body.endsWith("*"))
			body = body.substring(0, body.length() - 1);
		String pattern = text.startsWith("*") ? "" : "^";
		String[] parts = body.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
			pattern += (i > 0 ? ".*" : "") + escape(parts[i]);
		return pattern + (text.endsWith("*") ? "" : "$");
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (REGEX_SPECIALS.indexOf(c) >= 0)
				sb.append("\\\\");
			sb.append(c == '\\' ? "\\\\" : String.valueOf(c));
		}
		return sb.toString();
	}

	private static String literal(PropertyType ptype, String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"^^" + ptype.getPrefixURI();
	}

	private static String convert(PropertyType ptype, String value, String lang) {
		if (ptype == PropertyType._boo) {
			if ("no".equalsIgnoreCase(value))
				return "false";
			if ("yes".equalsIgnoreCase(value))
				return "true";
		} else if (ptype == PropertyType._dat) {
			return convertDate(value, lang);
		}
		return value;
	}

	/**
	 * The XSD forms are tried first: convertDate(v, lang) fails on a full XSD
	 * date and would keep "2008-7-8" unpadded.
	 */
	private static String convertDate(String value, String lang) {
		try {
			return DateUtil.XSD_DATEFORMAT.format(DateUtil.XSD_DATEFORMAT.parse(value));
		} catch (ParseException e) {
		}
		try {
			return DateUtil.XSD_DATEFORMAT.format(DateUtil.XSD_SHORTDATEFORMAT.parse(value));
		} catch (ParseException e) {
		}
		try {
			return DateUtil.convertDate(value, lang);
		} catch (ParseException e) {
		}
		try {
			return DateUtil.convertDate(value);
		} catch (ParseException e) {
			return value;
		}
	}
}
