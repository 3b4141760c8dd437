/*
 * Writes RDF graphs as TriX XML and reads TriX or TriG back into triples. Four saveAllGraphsAsTrix
 * overloads take different graph containers (a TDB dataset, an NG4J named graph set, a Jena
 * ModelMaker, a list of URI and model pairs) and produce the same skeleton: a TriX root in the
 * TriX namespace, then for each graph a graph element whose first child is a uri element. Each
 * overload then hands the still open graph element to saveModelAsTriX, which writes the triples
 * and closes it, so callers add no end tag of their own. loadTriXorTriG goes the other way,
 * parsing with NG4J and turning each quad into a Triple.
 */
package com.calvilia.triplestore.util;

import com.calvilia.triplestore.sparulmapper.Triple;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.Lock;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.NamedGraphSet;
import de.fuberlin.wiwiss.ng4j.Quad;
import de.fuberlin.wiwiss.ng4j.impl.NamedGraphSetImpl;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class GraphFileUtils {

    /**
     * Saves all graphs in a named graph set in trix format.
     * 
     * @param namedGraphSet
     *            The named graph set
     * @param writer
     *            The writer to write to
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    public static void saveAllGraphsAsTrix(DatasetGraphTDB namedGraphSet, Writer writer)
            throws XMLStreamException, FactoryConfigurationError {
        // The stream writer wraps the caller's Writer and is never closed here, so the Writer
        // stays open and remains the caller's to close.
        XMLStreamWriter xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xmlStream.writeStartDocument();
        xmlStream.writeStartElement("TriX");
        // A namespace declaration has to follow its start element directly; it puts xmlns on the
        // TriX root, so every unprefixed child element is in the TriX namespace.
        xmlStream.writeDefaultNamespace("http://www.w3.org/2004/03/trix/trix-1/");

        // Graphs are written in the order listGraphNodes returns them; with none, the output is
        // only the TriX root element.
        Iterator<Node> models = namedGraphSet.listGraphNodes();
        while (models.hasNext()) {
            Node graph = models.next();
            xmlStream.writeStartElement("graph");

            xmlStream.writeStartElement("uri");
            xmlStream.writeCharacters(graph.getURI());
            xmlStream.writeEndElement();

            // Each graph is reopened as a named model of the dataset view, so saveModelAsTriX can
            // read it through the Model API and its lock.
            Model m = namedGraphSet.toDataset().getNamedModel(graph.getURI());
            // Besides the triples, this call writes the end tag of the graph element opened above.
            saveModelAsTriX(xmlStream, m);
        }

        xmlStream.writeEndElement();
        xmlStream.writeEndDocument();
        // Pushes any XML the stream writer still buffers into the caller's Writer before
        // returning.
        xmlStream.flush();
    }

    /**
     * Saves all graphs in a named graph set in trix format.
     * 
     * @param namedGraphSet
     *            The named graph set
     * @param writer
     *            The writer to write to
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    public static void saveAllGraphsAsTrix(NamedGraphSet namedGraphSet, Writer writer)
            throws XMLStreamException, FactoryConfigurationError {
        XMLStreamWriter xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xmlStream.writeStartDocument();
        xmlStream.writeStartElement("TriX");
        xmlStream.writeDefaultNamespace("http://www.w3.org/2004/03/trix/trix-1/");

        Iterator<NamedGraph> models = namedGraphSet.listGraphs();
        while (models.hasNext()) {
            NamedGraph graph = models.next();
            xmlStream.writeStartElement("graph");

            xmlStream.writeStartElement("uri");
            xmlStream.writeCharacters(graph.getGraphName().getURI());
            xmlStream.writeEndElement();

            // Wraps the NamedGraph as a Model, because saveModelAsTriX reads statements and takes
            // its lock through the Model API.
            Model m = ModelFactory.createModelForGraph(graph);
            saveModelAsTriX(xmlStream, m);
        }

        xmlStream.writeEndElement();
        xmlStream.writeEndDocument();
    }

    /**
     * Saves all graphs created by model maker in trix format.
     * 
     * @param modelMaker
     *            The model maker
     * @param writer
     *            The writer to write to
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     * @throws IllegalAccessException
     */
    public static void saveAllGraphsAsTrix(ModelMaker modelMaker, Writer writer)
            throws IllegalAccessException, XMLStreamException, FactoryConfigurationError {
        XMLStreamWriter xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xmlStream.writeStartDocument();
        xmlStream.writeStartElement("TriX");
        xmlStream.writeDefaultNamespace("http://www.w3.org/2004/03/trix/trix-1/");

        // Names come from the maker's own listing, so each uri element carries exactly the name
        // that openModel receives next.
        ExtendedIterator<String> models = modelMaker.listModels();
        while (models.hasNext()) {
            String graph = models.next();
            xmlStream.writeStartElement("graph");

            xmlStream.writeStartElement("uri");
            xmlStream.writeCharacters(graph);
            xmlStream.writeEndElement();

            Model m = modelMaker.openModel(graph);
            saveModelAsTriX(xmlStream, m);
        }

        xmlStream.writeEndElement();
        xmlStream.writeEndDocument();
    }

    /**
     * Saves all graphs in list of tuples in TriX format.
     * 
     * @param models
     *            The list of models (each tuple consists of graph uri and the
     *            corresponding model)
     * @param writer
     *            The writer
     * @throws IllegalAccessException
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    public static void saveAllGraphsAsTrix(List<Util.Tuple<String, Model>> models, Writer writer)
            throws IllegalAccessException, XMLStreamException, FactoryConfigurationError {
        XMLStreamWriter xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xmlStream.writeStartDocument();
        xmlStream.writeStartElement("TriX");
        xmlStream.writeDefaultNamespace("http://www.w3.org/2004/03/trix/trix-1/");

        // Tuples are written in list order; a URI that appears in two tuples yields two separate
        // graph elements, and the triples come from the tuple's model whatever its URI says.
        for (Util.Tuple<String, Model> t : models) {
            xmlStream.writeStartElement("graph");

            xmlStream.writeStartElement("uri");
            xmlStream.writeCharacters(t.getArg0());
            xmlStream.writeEndElement();

            Model m = t.getArg1();
            saveModelAsTriX(xmlStream, m);
        }

        xmlStream.writeEndElement();
        xmlStream.writeEndDocument();
    }

    /**
     * Writes one triple element per statement of m and then closes the graph element the caller
     * left open, so it must run exactly once per graph element, after its uri child. Statements
     * are read under m's read lock, released in finally even when writing throws.
     */
    private static void saveModelAsTriX(XMLStreamWriter xmlStream, Model m)
            throws XMLStreamException {
        try {
            m.enterCriticalSection(Lock.READ);
            StmtIterator it = m.listStatements();
            while (it.hasNext()) {
                Statement s = it.next();
                Resource subj = s.getSubject();
                Resource pred = s.getPredicate();
                RDFNode obj = s.getObject();

                xmlStream.writeStartElement("triple");

                // subject
                if (subj.isAnon()) {
                    // Blank subjects become id elements holding the node's label; named subjects
                    // become uri elements.
                    xmlStream.writeStartElement("id");
                    xmlStream.writeCharacters(subj.getId().getLabelString());
                    xmlStream.writeEndElement();
                } else {
                    xmlStream.writeStartElement("uri");
                    xmlStream.writeCharacters(subj.getURI());
                    xmlStream.writeEndElement();
                }

                // predicate
                if (pred.isAnon()) {
                    // Predicates follow the same rule as subjects: a blank one becomes an id
                    // element, otherwise a uri element.
                    xmlStream.writeStartElement("id");
                    xmlStream.writeCharacters(pred.getId().getLabelString());
                    xmlStream.writeEndElement();
                } else {
                    xmlStream.writeStartElement("uri");
                    xmlStream.writeCharacters(pred.getURI());
                    xmlStream.writeEndElement();
                }

                // object
                if (obj.isAnon()) {
                    xmlStream.writeStartElement("id");
                    // The object is viewed as a Resource only to reach its blank node label.
                    xmlStream.writeCharacters(obj.as(Resource.class).getId().getLabelString());
                    xmlStream.writeEndElement();
                } else if (obj.isResource()) {
                    xmlStream.writeStartElement("uri");
                    xmlStream.writeCharacters(obj.as(Resource.class).getURI());
                    xmlStream.writeEndElement();
                } else {
                    // literal
                    Literal l = obj.as(Literal.class);
                    // A literal without a datatype URI becomes plainLiteral; for example, text
                    // chat with language fr becomes a plainLiteral with xml:lang fr around chat.
                    if (l.getDatatypeURI() == null) {
                        xmlStream.writeStartElement("plainLiteral");
                        // An empty language means no tag, so the attribute is left out rather than
                        // written empty.
                        if (!"".equals(l.getLanguage())) {
                            xmlStream.writeAttribute("xml:lang", l.getLanguage());
                        }
                        xmlStream.writeCharacters(l.getString());
                        xmlStream.writeEndElement();
                    } else {
                        xmlStream.writeStartElement("typedLiteral");
                        // Typed literals keep the datatype URI as an attribute and the lexical
                        // form as text, so the value is written exactly as stored, not
                        // reformatted.
                        xmlStream.writeAttribute("datatype", l.getDatatypeURI());
                        xmlStream.writeCharacters(l.getLexicalForm());
                        xmlStream.writeEndElement();
                    }
                }
                // Closes the triple element; each statement gets exactly one.
                xmlStream.writeEndElement();
            }
            // This end tag closes the graph element opened by the calling overload, not anything
            // opened in this method.
            xmlStream.writeEndElement();
        } finally {
            // A null m already fails at enterCriticalSection; the check stops finally from
            // throwing a second NullPointerException that would replace the first.
            if (m != null) {
                m.leaveCriticalSection();
            }
        }
    }

    /**
     * Reads Trix or TriG input stream and returns list of triples.
     * 
     * @param format
     * @param is
     */
    public static List<Triple> loadTriXorTriG(String format, InputStream is) {
        List<Triple> result = new ArrayList<Triple>();

        // equalsIgnoreCase is false for null, so a null format also ends here with
        // IllegalArgumentException; spellings such as TriX, trix or TRIG all pass.
        if (!"trix".equalsIgnoreCase(format) && !"trig".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("Only TriX and TriG suppored!");
        }

        NamedGraphSet temp = new NamedGraphSetImpl();
        // The format is upper-cased, so trix reaches the reader as TRIX; the base URI is null.
        temp.read(is, format.toUpperCase(), null);
        // Node.ANY in all four positions matches every quad of every graph in the set.
        Iterator<?> it = temp.findQuads(Node.ANY, Node.ANY, Node.ANY, Node.ANY);
        while (it.hasNext()) {
            Quad q = (Quad) it.next();
            result.add(Triple.create(q));
        }
        temp.close();
        return result;
    }
}
