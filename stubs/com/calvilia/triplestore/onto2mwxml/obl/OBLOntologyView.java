/*
 * Stand-in for the ObjectLogic (.obl) view of Onto2MWXML. The real view reads ObjectLogic through a
 * reasoner engine that is not available here. This one reads only the plain frame forms into an
 * OntModel like the one OWLOntologyView gives:
 *   :- ontology = "uri".   :- default prefix = "ns".   :- prefix p = "ns".   (other directives are skipped)
 *   C[].  (class)   C::D.  (subclass)   i:C.  (instance)   C[p*=>T].  (property signature)   i[p->v].  (fact)
 * Names are name, p#name or <uri>; a name with arguments, n(a,b), becomes a term URI obl:term#n(a,b);
 * _string, _integer ... are XSD datatypes. Rules are not read.
 */
package com.calvilia.triplestore.onto2mwxml.obl;

import com.calvilia.triplestore.onto2mwxml.MWOntologyTransformer;
import com.calvilia.triplestore.onto2mwxml.OntologyView;
import com.calvilia.triplestore.onto2mwxml.Rule;
import com.calvilia.triplestore.onto2mwxml.Util;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the whole file into tokens with one regular expression, drops whitespace and comments,
 * and then reads statements until the tokens run out. Each statement is either a directive or a
 * frame, and each must end with a dot. Prefixes from directives are looked up when a later name is
 * read, so they must come before the names that use them. In this stub, getRules throws
 * UnsupportedOperationException.
 */
public class OBLOntologyView implements OntologyView {

	private static final Pattern TOKEN = Pattern.compile("\\s+|//[^\\n]*|/\\*.*?\\*/|\"(?:[^\"\\\\]|\\\\.)*\"|<[^>]*>"
			+ "|:-|::|\\*?=>|->|-?\\d+(?:\\.\\d+)?(?!\\w)|[A-Za-z_]\\w*(?:#\\w+)?|[\\[\\](),.:=]", Pattern.DOTALL);

	private OntModel model;
	private List<String> tokens;
	private int pos;

	@Override
	public void loadOntology(File file, String baseURI, OntModelSpec oms, String lang) throws FileNotFoundException {
		model = ModelFactory.createOntologyModel(oms);
		String text;
		try {
			text = Util.readFile(file.getPath());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length()) {
			if (!m.find(at) || m.start() != at) {
				throw new IllegalArgumentException("OBL: cannot read " + file + " at: " + text.substring(at, Math.min(text.length(), at + 30)));
			}
			String t = m.group();
			if (!t.trim().isEmpty() && !t.startsWith("//") && !t.startsWith("/*")) {
				tokens.add(t);
			}
			at = m.end();
		}
		pos = 0;
		while (pos < tokens.size()) {
			if (accept(":-")) {
				readDirective();
			} else {
				readFrame();
			}
			expect(".");
		}
	}

	private void readDirective() {
		if (accept("ontology")) {
			expect("=");
			model.createOntology(unquote(next()));
		} else if (accept("default")) {
			expect("prefix");
			expect("=");
			model.setNsPrefix("", unquote(next()));
		} else if (accept("prefix")) {
			String prefix = next();
			expect("=");
			model.setNsPrefix(prefix, unquote(next()));
		} else {
			while (!peek().equals(".")) {
				pos++;
			}
		}
	}

	private void readFrame() {
		Resource subject = readName();
		if (accept("::")) {
			model.createClass(subject.getURI()).addSuperClass(model.createClass(readName().getURI()));
		} else if (accept(":")) {
			model.add(subject, RDF.type, model.createClass(readName().getURI()));
		}
		if (!accept("[")) {
			return;
		}
		if (accept("]")) {
			model.createClass(subject.getURI());
			return;
		}
		do {
			Resource p = readName();
			if (accept("->")) {
				model.add(subject, model.createProperty(p.getURI()), readValue());
			} else {
				if (!accept("=>")) {
					expect("*=>");
				}
				Resource range = readName();
				OntClass domain = model.createClass(subject.getURI());
				if (range.getURI().startsWith(XSDDatatype.XSD)) {
					domain.addSuperClass(model.createAllValuesFromRestriction(null, model.createDatatypeProperty(p.getURI()), range));
				} else {
					domain.addSuperClass(model.createAllValuesFromRestriction(null, model.createObjectProperty(p.getURI()), model.createClass(range.getURI())));
				}
			}
		} while (accept(","));
		expect("]");
	}

	private RDFNode readValue() {
		String t = peek();
		if (t.startsWith("\"")) {
			pos++;
			return model.createLiteral(unquote(t));
		} else if (t.matches("-?\\d+")) {
			pos++;
			return model.createTypedLiteral(t, XSDDatatype.XSDinteger);
		} else if (t.matches("-?\\d+\\.\\d+")) {
			pos++;
			return model.createTypedLiteral(t, XSDDatatype.XSDdecimal);
		} else if (t.equals("true") || t.equals("false")) {
			pos++;
			return model.createTypedLiteral(t, XSDDatatype.XSDboolean);
		}
		return readName();
	}

	private Resource readName() {
		String t = next();
		String uri;
		if (t.startsWith("<")) {
			uri = t.substring(1, t.length() - 1);
		} else if (t.startsWith("_")) {
			uri = XSDDatatype.XSD + "#" + t.substring(1);
		} else if (t.indexOf('#') > 0) {
			uri = model.expandPrefix(t.replace('#', ':'));
		} else {
			uri = model.getNsPrefixURI("") + t;
		}
		if (accept("(")) {
			String term = t + "(";
			while (!peek().equals(")")) {
				term += next();
			}
			pos++;
			uri = MWOntologyTransformer.OBL_TERM_MARKER + term + ")";
		}
		return model.createResource(uri);
	}

	private static String unquote(String t) {
		return t.substring(1, t.length() - 1).replace("\\\"", "\"");
	}

	private String peek() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("OBL: unexpected end of file");
		}
		return tokens.get(pos);
	}

	private String next() {
		String t = peek();
		pos++;
		return t;
	}

	private boolean accept(String t) {
		if (pos < tokens.size() && tokens.get(pos).equals(t)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String t) {
		if (!accept(t)) {
			throw new IllegalArgumentException("OBL: expected '" + t + "' but found '" + (pos < tokens.size() ? tokens.get(pos) : "end of file") + "'");
		}
	}

	@Override
	public OntModel asOntModel(OntModelSpec spec) {
		return model;
	}

	@Override
	public List<Rule> getRules() {
		// The stand-in reads no rules.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getExternalArtifacts() {
		return null;
	}
}
