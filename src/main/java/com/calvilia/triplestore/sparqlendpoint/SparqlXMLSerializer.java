/*
 * Writes a two-dimensional SPARQL result array as a SPARQL XML results document into an in-memory
 * buffer and returns it as a string in the requested charset. Row 0 supplies the variable names
 * for the head, and each later row becomes a result element whose bindings are written as literal,
 * bnode or uri elements followed by their grouped metadata. annotateResultNodes tags each result
 * with a source attribute and adds that source to a set shared across rows. The set is written as
 * a trailing sources element after the results.
 */
package com.calvilia.triplestore.sparqlendpoint;

import com.calvilia.triplestore.ask2sparql.MetaProperty;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult.Binding;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult.Metadata;
import com.calvilia.triplestore.util.Namespace;
import com.hp.hpl.jena.graph.Node;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Serializes SPARQL results as SPARQL-XML into a string.
 * 
 */
public class SparqlXMLSerializer {

	/**
	 * Holds no state, so one instance is shared by all calls.
	 */
	private static MetadataComparator _metadataComparator = new MetadataComparator();


	/**
	 * Serializes the result as a SPARQL-xml (w3c) file.
	 * 
	 * @param dataResult  the data result; the first row holds the variables
	 * @param charsetencoding the charset encoding
	 * 
	 * @return the string
	 * @throws XMLStreamException 
	 */

	public static String toSPARQLXML(SPARQLResult[][] dataResult,
			String charsetencoding) throws XMLStreamException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		XMLStreamWriter xmlStream = XMLOutputFactory.newInstance()
				.createXMLStreamWriter(buffer, charsetencoding);

		xmlStream.writeStartDocument();

		xmlStream.writeStartElement("sparql");
		xmlStream.writeAttribute("xmlns", Namespace.SPARQL_XML_NS
				.getNamespace());

		// A HashSet keeps each source once, and the order in which sources are written is not
		// fixed.
		Set<String> sources = new HashSet<String>();
		

		if (dataResult != null && dataResult.length > 0) {
	
			xmlStream.writeStartElement("head");

			// Each cell of row 0 must carry a variable node in its first binding, whose name
			// labels the column.
			for (SPARQLResult column : dataResult[0]) {
				xmlStream.writeEmptyElement("variable");
				Node v = column.getFirstBinding().getValue();
				xmlStream.writeAttribute("name", v.getName());
			}

			xmlStream.writeEndElement();

			xmlStream.writeStartElement("results");

			int n = dataResult.length;
			// Starts at 1 because row 0 is the header, so an array holding only row 0 yields an
			// empty results element.
			for (int i = 1; i < n; i++) {

				xmlStream.writeStartElement("result");

				// Must run right after the result start tag, because writeAttribute applies only
				// to the element whose start tag is still open.
				annotateResultNodes(dataResult[i], sources, xmlStream);

				for (int col = 0; col < dataResult[i].length; col++) {
					// A column whose first binding value is null gets no binding element at all,
					// leaving that variable unbound in this row.
					if (dataResult[i][col].getFirstBinding().getValue() != null) {
						xmlStream.writeStartElement("binding");
						Node v = dataResult[0][col].getFirstBinding().getValue();
						xmlStream.writeAttribute("name", v.getName());
						if (dataResult[i][col] != null) {
							
							// A cell may hold several bindings, and each non-null value is written
							// inside the same binding element.
							for (Binding b : dataResult[i][col].getBindings()) {

								if (b.getValue() == null){
									continue;
								}
								
								if (b.getValue().isLiteral()) {
									Node l = b.getValue();
									xmlStream.writeStartElement("literal");
									if (l.getLiteralDatatypeURI() != null)
										xmlStream.writeAttribute("datatype", l
												.getLiteralDatatypeURI());

									// The xml:lang attribute is written only for a non-empty
									// language tag.
									if (l.getLiteralLanguage() != null && !l.getLiteralLanguage().isEmpty())
										xmlStream.writeAttribute("xml", Namespace
										.XML_NS.getNamespace(), "lang", l
										.getLiteralLanguage());
									
									xmlStream.writeCharacters(l.getLiteralLexicalForm());

									serializeMetadata(b.getMetadata(),
											xmlStream);

									xmlStream.writeEndElement();
								} else if (b.getValue().isBlank()) {

									xmlStream.writeStartElement("bnode");
									xmlStream.writeCharacters(b.getValue()
											.getBlankNodeLabel());
									serializeMetadata(b.getMetadata(),
											xmlStream);
									xmlStream.writeEndElement();
									continue;

								} else if (b.getValue().isURI()) {

									xmlStream.writeStartElement("uri");
									xmlStream.writeCharacters(b.getValue()
											.getURI());
									serializeMetadata(b.getMetadata(),
											xmlStream);
									xmlStream.writeEndElement();
									continue;
								}

							}
						}
						xmlStream.writeEndElement();
					}
				}
				xmlStream.writeEndElement();
			}

			xmlStream.writeEndElement();
		}

		if (sources.size() > 0) {
			xmlStream.writeStartElement("sources");
			for (String s : sources) {
				xmlStream.writeStartElement("source");
				xmlStream.writeCharacters(s);
				xmlStream.writeEndElement();
			}
			xmlStream.writeEndElement();
		}


		xmlStream.writeEndElement();

		xmlStream.writeEndDocument();
		xmlStream.flush();
		xmlStream.close();

		try {
			// Decodes with the same charset the writer encoded with; if that name is unsupported,
			// the platform default charset is used instead.
			String xmlResult = buffer.toString(charsetencoding);
			return xmlResult;
		} catch (UnsupportedEncodingException e1) {
			return buffer.toString();
		}
	}

	private static void serializeMetadata(List<Metadata> metadata,
			XMLStreamWriter xmlStream) throws XMLStreamException {

		if (metadata != null && metadata.size() != 0) {

			// Sorts the caller's list in place, so equal properties end up next to each other for
			// grouping.
			Collections.sort(metadata, _metadataComparator);

			// groups the sorted metadata by property, [k, j) is one group
			int k = 0, j = 0;
			while (k < metadata.size()) {

				MetaProperty temp = metadata.get(k).getProperty();

				// Advances j past every entry whose property is the same object as temp. For
				// sorted properties A, A, B the first group is k=0, j=2 and the next is k=2, j=3.
				while (j < metadata.size()
						&& temp == metadata.get(j).getProperty())
					j++;

				xmlStream.writeStartElement("metadata");

				xmlStream.writeAttribute("name", metadata.get(k).getProperty()
						.name().toLowerCase());

				// The datatype attribute comes only from the group's first entry. A literal
				// without a datatype is labelled with the RDF namespace followed by PlainLiteral.
				if (metadata.get(k).getObject().isLiteral()) {

					String plainLiteralURI = Namespace.RDF_NS+"PlainLiteral";
					String typeURI = metadata.get(k).getObject().getLiteralDatatypeURI();
					xmlStream.writeAttribute("datatype", typeURI==null?plainLiteralURI:typeURI);

				}

				List<Metadata> sublist = metadata.subList(k, j);

				for (Metadata m : sublist) {
					xmlStream.writeStartElement("value");
					// The text is the URI, the blank node label or the literal lexical form,
					// depending on the node kind.
					xmlStream.writeCharacters(m.getObject().isURI() ? m
							.getObject().getURI() : m.getObject().isBlank() ? m
							.getObject().getBlankNodeLabel() : m.getObject()
							.getLiteralLexicalForm());
					xmlStream.writeEndElement();
				}

				xmlStream.writeEndElement();

				k = j;
			}
		}
	}

	private static void annotateResultNodes(SPARQLResult[] dataResult,
			Set<String> sources, XMLStreamWriter xmlStream)
			throws XMLStreamException {

		int n = dataResult.length;
		for (int i = 0; i < n; i++) {

			for (Binding b : dataResult[i].getBindings()) {
				List<Metadata> metadata = b.getMetadata();

				for (Metadata m : metadata)
					if (m.getProperty() == MetaProperty.SWP2_AUTHORITY_ID) {
						xmlStream.writeAttribute("source", m.getObject()
								.getLiteralLexicalForm());
						sources.add(m.getObject().getLiteralLexicalForm());
						// Stops at the first authority-id metadata found, so a row gets at most
						// one source attribute even if several cells carry one.
						return;
					}
				
			}
		}
	}

	private static class MetadataComparator implements
			Comparator<Metadata> {

		@Override
		public int compare(Metadata o1, Metadata o2) {

			// Orders by property name as a string, so metadata groups are written alphabetically.
			String s1 = o1.getProperty().name();
			String s2 = o2.getProperty().name();

			return s1.compareTo(s2);
		}

	}
}
