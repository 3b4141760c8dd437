/*
 * Exposes the rule index as a set of POST operations under /ruleparsing, each taking form-encoded
 * parameters and answering with XML. Most lookups first map the supplied identifier through
 * TSCURIStore, falling back to the identifier itself when no mapping exists, then query the
 * inherited _ruleIndexer for the given graph. Results are either handed to RuleNode.serializeAsXML
 * or written by hand with a StAX writer into an in-memory UTF-8 buffer, which is then decoded into
 * the response string. XML and factory failures are logged and returned as 400 with the exception
 * message; a decoding failure becomes 500.
 */
package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.rule.RuleIndexer.RuleNode;
import com.calvilia.triplestore.sparulmapper.Rule.RuleType;
import com.calvilia.triplestore.sparulmapper.TSCURIStore;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.reasoner.rulesys.Rule;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST accessable Webservice
 */
@Path("/ruleparsing")
public class RuleParsingRESTEndpoint extends AbstractRuleParsingEndpoint {

	/**
	 * Shared by every operation: each caught failure is logged here before its message is sent
	 * back as the response body.
	 */
	protected Logger _log = Logger.getLogger(RuleParsingRESTEndpoint.class);		
		

	/**
	 * Hands the raw form text to the inherited parseRule and returns its status string as a 200
	 * body; a RuleParserException is logged and its message returned with 400, so the client sees
	 * why the parser rejected the text.
	 */
	@POST()
	@Path("/parserule")
	@Consumes("application/x-www-form-urlencoded")		
	@Produces("application/xml")	
	public Response parseRulePOST(
			@FormParam("ruleText") String ruleText) {
		
		try {
			String status = super.parseRule(ruleText);
			
			return Response.ok(status).build();
		} catch (RuleParserException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}        		
	}
		
	
	@POST()
	@Path("/getRule")
	@Consumes("application/x-www-form-urlencoded")	
	@Produces("application/xml")	
	public Response getRule(
			@FormParam("ruleID") String ruleID, @FormParam("graph") String graph) {
		try {
			// If the store holds a mapped URI for the given ID, the rule is looked up under that
			// URI; a null result means no mapping, and the ID is used unchanged.
			Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(ruleID));
			RuleNode n = _ruleIndexer.getRule(tscURI == null ? ruleID : tscURI.getURI(), graph);
			// serializeAsXML works on a list, so the single lookup result is wrapped in a
			// one-element list.
			List<RuleNode> list = new ArrayList<RuleNode>();
			list.add(n);
			String result = RuleNode.serializeAsXML(list, graph, false);
	        
			return Response.ok(result).build();
					
		} catch (XMLStreamException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}        
	}
	
	
	@POST()
	@Path("/getRootRules")
	@Consumes("application/x-www-form-urlencoded")	
	@Produces("application/xml")	
	public Response getRootRules(
			@FormParam("graph") String graph, @FormParam("urifragment") String uriFragment) {
		try {			
					
			List<RuleNode> rules = _ruleIndexer.getRootRules(graph);
			
			// filter results.
			Iterator<RuleNode> i = rules.iterator();
			// Filters in place through the iterator, because removing from the list inside a
			// for-each loop would typically throw ConcurrentModificationException. A null fragment
			// keeps every rule; otherwise the test is a case-insensitive substring match on the
			// rule URI, e.g. fragment "Age" keeps ".../HasAge" because both lower-case to contain
			// "age".
			while(i.hasNext()) {
				RuleNode n = i.next();
				if(uriFragment != null && !n.getRule().getRuleURI().toLowerCase().contains(uriFragment.toLowerCase())) {
					i.remove();
				} 
			}
						
			String result = RuleNode.serializeAsXML(rules, graph, false);
			return Response.ok(result).build();
					
		} catch (XMLStreamException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}		
	}
	

	@POST()
	@Path("/getDependantRules")
	@Consumes("application/x-www-form-urlencoded")	
	@Produces("application/xml")	
	public Response getDependantRules(
			@FormParam("ruleID") String ruleID, @FormParam("graph") String graph) {
		try {      
			// Same ID resolution as getRule; the resolved string selects the rule whose dependants
			// the indexer returns.
			Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(ruleID));
			List<RuleNode> rules = _ruleIndexer.getDependantRules(tscURI == null ? ruleID : tscURI.getURI(), graph);
			String result = RuleNode.serializeAsXML(rules, graph, false);
	        
			return Response.ok(result).build();
		} catch (XMLStreamException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}        
			
	}
	
	@POST()
	@Path("/getDefiningRules")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")	
	public Response getDefiningRules(
			@FormParam("resource") List<String> resources,			 
			@FormParam("graph") String graph) {
			       			
		try {
			// Builds <definingRules> with one <resource id=...> per submitted resource, each
			// holding one <rule id=...> per defining rule with its native text as content; an
			// empty resource list yields an empty root element.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLStreamWriter xmlStream = null; 		
			xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer, "UTF-8");					

		    xmlStream.writeStartDocument();
		    xmlStream.writeStartElement("definingRules");
		    
		    for(String r : resources) {
		    	Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(r));
		    	// Unlike the other lookups, getDefiningRules takes a Node, so the fallback wraps
		    	// the raw value with Node.createURI; the id attribute below still carries the
		    	// value as submitted, not the mapped URI.
		    	List<RuleNode> rules = _ruleIndexer.getDefiningRules(tscURI == null ? Node.createURI(r) : tscURI, graph);
				
				xmlStream.writeStartElement("resource");
				xmlStream.writeAttribute("id", r);
				for(RuleNode node : rules) {						 
					xmlStream.writeStartElement("rule");
					xmlStream.writeAttribute("id", node.getRule().getRuleURI());
					// writeCharacters escapes markup characters, so rule text containing < or &
					// keeps the document well-formed.
					xmlStream.writeCharacters(node.getRule().getNativeRuleText());
					xmlStream.writeEndElement();  //end element rule
				}				 				 				 

				xmlStream.writeEndElement();  //end element resource
			}
		    
		    xmlStream.writeEndElement();  //end element definingRules
		    xmlStream.writeEndDocument();    
		    // The writer may hold output internally; flushing before reading the buffer makes sure
		    // the closing tags are in it.
		    xmlStream.flush();
		
		    String xmlResult;
		    
			try {
				xmlResult = buffer.toString("UTF-8");						
				return Response.ok(xmlResult).build();
					
			} catch (UnsupportedEncodingException e) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
			}
										
		} catch (XMLStreamException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			// FactoryConfigurationError is an Error rather than an Exception, raised by
			// XMLOutputFactory.newInstance when no StAX implementation can be created; it is
			// caught explicitly and reported as 400 like a stream failure.
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
		

	}
	
	@POST()
	@Path("/searchForRulesByFragment")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")	
	public Response searchForRulesByFragment(
			@FormParam("fragment") String fragment,			 
			@FormParam("graph") String graph,
			@FormParam("asTree") boolean asTree) {
			try {
		
				// A missing asTree field binds to false for the primitive boolean, so the flat
				// fragment match is returned unless the client asks for a tree, in which case
				// buildTreeFromRoot replaces the list.
				List<RuleNode> rules = _ruleIndexer.getRulesByFragment(fragment, graph);
				if(asTree) {
					rules = _ruleIndexer.buildTreeFromRoot(rules);
				}
		    
				String result = RuleNode.serializeAsXML(rules, graph, true);
    
				return Response.ok(result).build();
			} catch (XMLStreamException e) {
				_log.error(e);
				return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			} catch (FactoryConfigurationError e) {
				_log.error(e);
				return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			}
	
	}

	@POST()
	@Path("/searchForRules")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")	
	public Response searchForRules(
			@FormParam("object") String resource,			 
			@FormParam("graph") String graph) {
			
			
		try {
			// The form field is named "object" but binds to resource, which is resolved through
			// the store like a rule ID before the indexer search.
			Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(resource));
			List<RuleNode> rules = _ruleIndexer.getRules(tscURI == null ? resource : tscURI.getURI(), graph);
			String result = RuleNode.serializeAsXML(rules, graph, true);

			return Response.ok(result).build();
		} catch (XMLStreamException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}		
	
	}

	@POST()
	@Path("/serializeRulesByID")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")	
	public Response serializeRulesByID(
			@FormParam("ruleID") List<String> ruleIDs,
			@FormParam("graph") String graph) {

		try {	
			// Each known rule produces two <ruletext> elements under <serializedRules>, first the
			// easyreadible form and then the stylized one, both carrying the requested ID rather
			// than the mapped URI.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLStreamWriter xmlStream = null; 		
			xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer, "UTF-8");					

			xmlStream.writeStartDocument();
			xmlStream.writeStartElement("serializedRules");
			
			RuleSerializer easyreadible = new EasyReadibleRuleSerializer();
			RuleSerializer stylized = new StylizedEnglishRuleSerializer();
			
			for(String ruleID : ruleIDs) {
				Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(ruleID));
				RuleNode n = _ruleIndexer.getRule(tscURI == null ? ruleID : tscURI.getURI(), graph);
								
				// Unknown IDs are only logged, so the response can hold fewer rule pairs than IDs
				// requested; requesting the same ID twice emits its pair twice.
				if(n == null || n.getRule()==null) {
					_log.warn("Request for unknown rule: " + ruleID);
					continue;
				}
				
				String nativeRuleText = n.getRule().getNativeRuleText();
				
				// Both outputs default to the native text, which is what native rules and user
				// rules without stored rule text end up with.
				String prettyPrint = nativeRuleText;
				String english = nativeRuleText;
				
				// Determine if the rule is user defined:
				if(!n.getRule().isNative()) {
					if(n.getRule().getRuleText() != null) {

						// The rule text is read with the prefixes it is stored with (INSERT RULE).
						Rule r = JenaRuleUtil.parseRule(n.getRule().getRuleText(), graph);
					
						// The rule's own stored type is passed to both serializers, which per the
						// interface decides the serialization format.
						prettyPrint = easyreadible.serializeRule(r, graph, n.getRule().getType());
						english = stylized.serializeRule(r, graph, n.getRule().getType());
					}
				}
		
				writeRule(n, ruleID, prettyPrint, "easyreadible", xmlStream);
				writeRule(n, ruleID, english, "stylized", xmlStream);
			}								
	
			xmlStream.writeEndElement();  //end element serializedRules
			xmlStream.writeEndDocument();    
			xmlStream.flush();
		
			String xmlResult;
		    
			try {
				xmlResult = buffer.toString("UTF-8");						
				return Response.ok(xmlResult).build();
					
			} catch (UnsupportedEncodingException e) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
			}
		} catch (XMLStreamException e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			_log.error(e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}        	
		
	}


	/**
	 * Returns the prefix declarations for the given base graph.
	 * 
	 * @param graph
	 *            the given graph as base.
	 * @return a string representing the prefix declarations.
	 */
	private String getPrefixesForRule(String graph) {
		// Each declaration ends with ".\n", so rule text appended directly after this header
		// starts on its own line; the a, prop and cat prefixes are the graph URI plus a
		// WikiNamespace suffix, while xsd is the same for every graph.
		return 	":- module <" + graph + ">.\n" +
				":- prefix a = " + Util.quote(graph + WikiNamespace.INSTANCE.getNamespaceSuffix()) + ".\n" +
				":- prefix prop = " + Util.quote(graph + WikiNamespace.PROPERTY.getNamespaceSuffix()) + ".\n" +
				":- prefix cat = " + Util.quote(graph + WikiNamespace.CATEGORY.getNamespaceSuffix()) + ".\n" +
				":- prefix xsd = " + Util.quote(Namespace.XSD_NS.getNamespace()) + ".\n";						
	}
	

	/**
	 * Serializes and returns the given string rules.
	 * 
	 * @param ruleTuple
	 *            a list of JSON objects, each with the fields "ruletext",
	 *            "ruleID" and "native".
	 * @param graph
	 *            the graph used as base.
	 * @return a response containing the serialized rules as XML.
	 */
	@POST()
	@Path("/serializeRules")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")
	public Response serializeRules(
			@FormParam("ruletuple") List<String> ruleTuple,
			@FormParam("graph") String graph) {

		try {
			// Unlike serializeRulesByID, the rule text comes from the client; the indexer is
			// consulted only for the active flag and the rule type, and a rule it does not know is
			// still serialized, with a null type and no active attribute.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLStreamWriter xmlStream = null;
			xmlStream = XMLOutputFactory.newInstance().createXMLStreamWriter(
					buffer, "UTF-8");

			xmlStream.writeStartDocument();
			xmlStream.writeStartElement("serializedRules");

			RuleSerializer easyReadable = new EasyReadibleRuleSerializer();
			RuleSerializer stylized = new StylizedEnglishRuleSerializer();

			for (String tuple : ruleTuple) {
								
				String ruletext;
				String ruleID;
				boolean isNative;
				// parse elements:
				JSONObject o;		
				// A tuple that is not valid JSON, lacks any of the three keys or has a non-boolean
				// "native" value is logged and skipped, leaving no output for it.
				try {
					o = new JSONObject(tuple);
					ruletext = o.getString("ruletext");
					ruleID = o.getString("ruleID");
					isNative = o.getBoolean("native");
				} catch (JSONException e) {
					_log.error(e);
					continue;
				}

				Node tscURI = TSCURIStore.getInstance().getTSCURI(
						Node.createURI(ruleID));
				RuleNode n = _ruleIndexer.getRule(tscURI == null ? ruleID
						: tscURI.getURI(), graph);

				String prettyPrint;
				String english;
				
				// Native text is returned unchanged in both forms, without parsing.
				if(isNative) {
					prettyPrint = ruletext;
					english = ruletext;
					
				} else {
						
					// Client text carries no prefix declarations, so the graph-derived header is
					// prepended and the one-argument parseRule reads prefixes from the text
					// itself.
					String preRule = getPrefixesForRule(graph);
					
					String ruleToParse = preRule + ruletext;
					// Non-breaking spaces (U+00A0) are turned into plain spaces so the parser sees
					// ordinary whitespace.
					ruleToParse = ruleToParse.replace('\u00A0', ' ');
					
					Rule r;
					r = JenaRuleUtil.parseRule(ruleToParse);
					
					RuleType ruleType = null;
					if(n!=null && n.getRule()!=null) {
						ruleType = n.getRule().getType();
					}
					english = stylized.serializeRule(r, graph, ruleType);
					prettyPrint = easyReadable.serializeRule(r, graph, ruleType);
				}
		
				writeRule(n, ruleID, prettyPrint, "easyreadible", xmlStream);
				writeRule(n, ruleID, english, "stylized", xmlStream);
			}

			xmlStream.writeEndElement(); // end element serializedRules
			xmlStream.writeEndDocument();
			xmlStream.flush();

			String xmlResult;

			try {
				xmlResult = buffer.toString("UTF-8");
				return Response.ok(xmlResult).build();

			} catch (UnsupportedEncodingException e) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(e.getMessage()).build();
			}
		} catch (XMLStreamException e) {
			_log.error(e);
			return Response.status(Response.Status.BAD_REQUEST).entity(
					e.getMessage()).build();
		} catch (FactoryConfigurationError e) {
			_log.error(e);
			return Response.status(Response.Status.BAD_REQUEST).entity(
					e.getMessage()).build();
		}
	}

	/**
	 * Writes one <ruletext> element with the text as CDATA; the type attribute holds the style
	 * label passed in ("easyreadible" or "stylized" in this class), not the rule's RuleType, and
	 * active appears only when the indexer supplied a rule.
	 */
	private void writeRule(RuleNode ruleNode, String ruleID, String ruleText, String ruleType,
			XMLStreamWriter xmlStream) throws XMLStreamException {
		xmlStream.writeStartElement("ruletext");
		xmlStream.writeAttribute("id", ruleID);
		if(ruleNode != null && ruleNode.getRule()!= null)
			xmlStream.writeAttribute("active", Boolean.toString(ruleNode.getRule().isActive()));
		xmlStream.writeAttribute("status", "ok");
		xmlStream.writeAttribute("type", ruleType);
		xmlStream.writeCData(ruleText);
		xmlStream.writeEndElement(); // end element ruletext
	}

	/**
	 * Writes a <ruletext> marked status="invalid" that carries a message instead of rule text,
	 * with neither type nor active attributes.
	 */
	private void writeInvalidRule(String ruleID, String message,
			XMLStreamWriter xmlStream) throws XMLStreamException {
		xmlStream.writeStartElement("ruletext");
		xmlStream.writeAttribute("id", ruleID);
		xmlStream.writeAttribute("status", "invalid");
		xmlStream.writeCData(message);
		xmlStream.writeEndElement(); // end element ruletext
	}

}
