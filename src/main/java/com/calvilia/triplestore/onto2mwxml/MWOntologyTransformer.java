/*
 * Turns a Jena ontology model into a MediaWiki XML import stream with semantic annotations.
 * serializeOntology drives the run in a fixed order. It loads bundle settings from a JSON file
 * next to the input, fills in defaults for bundle ID, version and prefix, then writes the header
 * and pages. Pages come for named classes, then datatype, object and annotation properties, then
 * individuals, then a namespace mappings page and a bundle page; finally the settings are saved
 * back. Page ids, the URI mappings and both prefix maps are instance fields that grow with every
 * page and every title computed. Every getTitle call can register a prefix, which is why the
 * namespace mappings page comes after the content pages.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.ontology.ConversionException;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Selector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of the OntologyTransformer interface. Converts
 * ontologies in any of the serialization formats supported by Jena.
 */
public class MWOntologyTransformer implements OntologyTransformer {

    /**
     * Keys of the JSON settings file that loadBundleMetaDataFromFile reads and
     * saveBundleMetaDataToFile writes; the PROP_DEPLOY_ keys live inside the nested object stored
     * under PROP_DEPLOYDESCRIPTOR, and PROP_ONTOLOGY_URI is written but not read back.
     */
    public static final String PROP_NS_MAPPINGS    = "ns_mappings";
    public static final String PROP_BASE_URI       = "base_uri";
    public static final String PROP_BUNDLE_ID      = "bundle_id";
    public static final String PROP_ONTOLOGY_URI   = "ontology_uri";
    public static final String PROP_DEPLOYDESCRIPTOR = "deploydescriptor";
    public static final String PROP_DEPLOY_ID = "id";
    public static final String PROP_DEPLOY_VERSION = "version";
    public static final String PROP_DEPLOY_PATCHLEVEL = "patchlevel";
    public static final String PROP_DEPLOY_MAINTAINER = "maintainer";
    public static final String PROP_DEPLOY_VENDOR = "vendor";
    public static final String PROP_DEPLOY_INSTDIR = "instdir";
    public static final String PROP_DEPLOY_DESCRIPTION = "description";
    public static final String PROP_DEPLOY_HELPURL = "helpURL";
    public static final String PROP_DEPLOY_LICENSE = "license";
    public static final String PROP_DEPLOY_DEPENDENCIES = "dependencies";
    
    /**
     * The RDF, RDFS and OWL namespaces; writeInstanceLevelFactAnnotation returns nothing for any
     * predicate in one of them, so structural triples such as type or subClassOf statements never
     * become fact bullets.
     */
    public static final List<String> RDF_NAMESPACES = Arrays.asList(com.calvilia.triplestore.util.Namespace.RDF_NS.getNamespace(),com.calvilia.triplestore.util.Namespace.RDFS_NS.getNamespace(),com.calvilia.triplestore.util.Namespace.OWL_NS.getNamespace());
    
    /**
     * Unless forced, writeOntologyUriAnnot writes the ontology URI annotation only for URIs that
     * start with this marker.
     */
    public static final String OBL_TERM_MARKER = "obl:term#";
    
    /**
     * Base URI used when the settings file gives none; every wiki URI stored in _uriMappings
     * starts with the base URI.
     */
    private static final String GRAPH_PLACEHOLDER = "http://$$_graph_$$" ;
        
    /**
     * The 'Z' is a literal, and the time is formatted in UTC.
     */
    private static final DateFormat XSD_DATEFORMAT  = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        // Without this the formatter uses the JVM default zone, and the literal 'Z' suffix would
        // not match the printed time.
        XSD_DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Joins prefix and local name in titles and the parts of generated wiki URIs; for example
     * prefix "ex" and local name "Person" give "ex/Person" before convertTitle runs.
     */
    private static final String DELIM = "/";

    /**
     * Written into each page's id element and incremented by writePage after the page is complete,
     * so ids follow write order starting at 1.
     */
    protected int _idCounter                         = 1;
    /**
     * Starts at the current Unix time in seconds and is incremented once per page by writePage.
     */
    protected long _revisionCounter                  = System.currentTimeMillis() / 1000;
    /**
     * Computed once when the object is created, so every page of a run carries the same revision
     * timestamp.
     */
    protected String _timestamp                      = XSD_DATEFORMAT.format(Calendar.getInstance().getTime());
    
    /**
     * Maps each converted class, property or individual URI to its wiki URI built from _baseUri;
     * writeCategories, writeProperties and writeInstances each add one entry per page.
     */
    protected Map<Node, Node> _uriMappings           = new HashMap<Node, Node>();
    
    /**
     * Keyed by namespace with the prefix as value, the reverse of the settings file's ns_mappings
     * object: an entry "ex" with namespace N is stored as N to "ex". getPrefix adds every prefix
     * it resolves or generates.
     */
    protected Map<String, String> _prefixesFromWiki  = new HashMap<String, String>();
    /**
     * Prefix to namespace, as listed on the namespace mappings page; when two namespaces get the
     * same prefix, only the first one seen is kept.
     */
    protected Map<String, String> _ontologyPrefixes  = new HashMap<String, String>();    
    
    /**
     * The first ontology header found in the model; its URI seeds _ontologyUri.
     */
    protected Ontology        _ontology;
    
    protected String _baseUri;
    protected String _bundleID;
    protected String _ontologyUri;
    protected String _extensionDir;
    protected String _version;
    /**
     * optInt stores -1 when the deploy descriptor omits it, and -1 keeps the patch level off the
     * bundle page and out of the saved file; without any deploy descriptor it keeps the int
     * default 0, which is written.
     */
    protected int _patchlevel;
    protected String _maintainer;
    protected String _vendor;
    protected String _instdir;
    protected String _description;
    protected String _helpURL;
    protected String _license;
    /**
     * Stays null until a deploy descriptor is read; writeBundlePage and saveBundleMetaDataToFile
     * skip it when null or empty.
     */
    protected ArrayList<Dependency> _dependencies;
    
    /**
     * Assigned at the start of serializeOntology; every other method logs through it, so none of
     * them may run before serializeOntology has set it.
     */
    protected HtmlLogger _log;
    
    /**
     * Lower-case prefix derived from the input file name, or else from the simplified bundle ID;
     * getPrefix falls back to it when a namespace is mapped only to the model's empty prefix.
     */
    protected String _defaultPrefix;
    
    /**
     * Chooses between visible bullet lines and hidden inline annotations in constructBulletItem;
     * writeBundlePage forces it on for its metadata block and then restores it.
     */
    protected boolean _showReadableAnnotations;
    
    /**
     *  Data structure for a domain and range pair.
     * */
    protected static class DomainRange {
        
        /**
         * May be null when only a range is known, or a blank node; clearUpDomainRanges replaces
         * the first case and drops the second.
         */
        Resource domain;
        
        /**
         * Null for a domain-only pair; writeDomainAndRange also passes null here when the range
         * turns into a property type.
         */
        Resource range;

        /**
         * Either part may be null; nothing is copied.
         */
        public DomainRange(Resource domain, Resource range) {
            super();
            this.domain = domain;
            this.range  = range;
        }
        
        /**
         * Null parts hash as 0, which keeps hashCode consistent with equals treating two null
         * parts as equal; for example (null, R) hashes to R.hashCode().
         */
        public int hashCode() {
            int d = 0;
            int r = 0;
            
            if(domain != null){
                d = domain.hashCode();
            }
            if(range != null){
                r = range.hashCode();
            }
            
            // Weighting the domain by 11 makes (A, B) and (B, A) usually hash differently; int
            // overflow just wraps.
            return 11*d + r;
        }
        
        /**
         * Pairs are equal when both domains and both ranges are equal. Null domains are equal
         * to each other. The argument's parts may be null.
         */
        public boolean equals(Object arg) {
            // instanceof is also false for a null argument, so equals(null) returns false without
            // a null check.
            if(!(arg instanceof DomainRange)){
                return false;
            }
            DomainRange that = (DomainRange) arg;
            
            // With no range on this side, the pair matches only if the other range is null too and
            // the domains match, with null domains matching each other.
            if(range == null) {
                return (that.getRange() == null) && (domain == null ? that.getDomain() == null : domain.equals(that.getDomain()));
            } 
            
            // Here the range is non-null, so range.equals handles a null range on the other side
            // by returning false.
            return (domain == null ? that.getDomain() == null : domain.equals(that.getDomain())) && range.equals(that.getRange());
        }

        public Resource getDomain() {
            return domain;
        }

        public Resource getRange() {
            return range;
        }

        /* 
         * Removes "anonymous" domains or ranges and adds a new domain and range for each of the given global domains
         * */
        public static void clearUpDomainRanges(List<DomainRange> list, List<OntResource> globalDomains) {
             // Additions and removals are collected separately so that list is not changed while
             // the loop iterates over it.
             List<DomainRange> toAdd = new ArrayList<DomainRange>();
             List<DomainRange> toRemove = new ArrayList<DomainRange>();
            
            // Example: list [(null, R), (_:b, S), (A, null)] with global domains [G1, G2] gets
            // (G1, R) and (G2, R) added; (null, R) and the blank-domain pair (_:b, S) are queued
            // for removal.
            for(DomainRange dr : list) {
                if(dr.getDomain() == null && dr.getRange() != null){
                    for(OntResource globalDomain : globalDomains) {
                        toAdd.add(new DomainRange(globalDomain, dr.getRange()));
                    }
                    toRemove.add(dr);
                } else if (dr.getDomain() != null && !dr.getDomain().isURIResource()){
                    toRemove.add(dr);
                }  
            }
            
            // The new pairs are added before the second pass, so they also count when looking for
            // domain-only pairs to drop.
            list.addAll(toAdd);
            
            
            // Drops a domain-only pair (D, null) whenever the same domain also appears with a
            // range; for example (A, null) goes if (A, R) is present.
            for(DomainRange dr : list) {
                if(dr.getRange() != null){
                    DomainRange compareTo = new DomainRange(dr.getDomain(), null);
                    if(list.contains(compareTo)){
                        toRemove.add(compareTo);
                    }
                }
            }
            
            // removeAll compares by equals, so every element equal to a queued pair goes,
            // duplicates included.
            list.removeAll(toRemove);
            
        }
        
    }
    
    /**
     * Converts an ontology graph to wiki XML and writes it to a given
     * XMLStreamWriter. Returns the number of pages created. The wiki
     * page will be written  in a language specified for the translator.
     */
    public int serializeOntology(OntModel m, List<Rule> rules, XMLStreamWriter w, String lang, Map<Onto2MWXMLParameters, String> params) 
    throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException 
    {
    	// HTML logging is enabled only when the option value is exactly "html"; any other value
    	// gets the default logger.
    	if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_HTML) && 
    			"html".equals(params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_HTML))) {
    		_log = new HtmlLogger(true, System.out);
    	} else {
            _log = new HtmlLogger();
    	}
        
    	// load bundle configuration from the settings file
    	if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE)) { 
    		// The settings file path is the input path plus ".settings", so "onto.owl" uses
    		// "onto.owl.settings"; without an input file the call only resets _baseUri.
    		loadBundleMetaDataFromFile(params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE) + ".settings");
    	} else {
    		loadBundleMetaDataFromFile(null);
    	}
        
    	// override or set version from command line option
    	if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_OVERSION)) {
    		// A version given on the command line overrides the one from the settings file.
    		_version = params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_OVERSION);
    	}
        // "1.0.0" is the last fallback; it is also saved back to the settings file at the end of
        // the run.
        if(_version == null) {
        	_version = "1.0.0";
        }
        
        if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE)) {
        	File inputFile = new File(params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE));
        	// Uses the file name up to its first dot: "My Onto.v2.owl" gives "My Onto", which
        	// simplifyName turns into "my_onto".
        	_defaultPrefix = simplifyName(inputFile.getName().split("\\.")[0]);
        } else {
        	_defaultPrefix = null;
        }
        
        // Only the presence of the option matters; its value is ignored.
        if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_READABLE_ANNOTATION)) {
            _showReadableAnnotations = true;
        } else {
            _showReadableAnnotations = false;
        }
        
        // Only the first ontology header is used; with none, the method returns 0 before
        // writeStartDocument, so nothing is written and no settings are saved.
        ExtendedIterator<Ontology> set = m.listOntologies();
        int num,total;
        
        if (set.hasNext()){
            this._ontology     = set.next();
            this._ontologyUri  = this._ontology.getURI();
            if (set.hasNext()) {
                _log.printErrorln("WARNING: Found multiple models. Only one will be transformed.");
            }
        } else {
        	_log.printErrorln("ERROR: No model found for transformation.");
        	return 0;
        }
        
        // Bundle ID precedence: settings file (the deploy id beats bundle_id), then the ontology
        // URI, then the prefix from the file name, and last a name built from the timestamp.
        if(_bundleID == null) {
            if(_ontologyUri != null) {
            	_bundleID = _ontologyUri;
            } else if(_defaultPrefix != null) {
            	_bundleID = _defaultPrefix;
            } else {
            	_bundleID = "ontology_" + _timestamp;
                _log.printErrorln("WARNING: Did not find a proper name for this bundle.");
            }
        }
        
        _log.println("Bundle ID: '" + _bundleID + "'");
        
        // The directory name is the simplified bundle ID; for example "urn:x:onto" becomes
        // "urn_x_onto", because ':' turns into a space and runs of spaces into one '_'.
        _extensionDir = simplifyName(_bundleID);
        
        // Without an input file, the prefix used for the model's default namespace falls back to
        // the extension directory name.
        if(_defaultPrefix == null) {
        	_defaultPrefix = _extensionDir;
        }

        // Falling back to the bundle ID means the bundle page always has a URI to annotate.
        if(_ontologyUri == null) {
        	_ontologyUri = _bundleID;
        }
        
        // The root element opened by writeHeader stays open; writeEndDocument closes it after the
        // footer.
        w.writeStartDocument("UTF-8", "1.0");
        writeHeader(m,w,lang);

        // Each section catches its own ConversionException, so a failure logs a warning, adds
        // nothing to total and lets later sections run; pages a section wrote before failing stay
        // in the stream.
        total = 0;
        _log.print("Converting categories...");
        try {
	        num = writeCategories(m,w,lang);
	        total += num;
			_log.println(" done! (" + num + ") categories created.");
        } catch (ConversionException e) {
        	_log.println();
            _log.printErrorln("\nWARNING: Could not convert all categories!");
            _log.printErrorln("Reason: " + e.getMessage());
        }
        
        try {
        	_log.print("Converting datatype properties...");
	        num = writeDatatypeProperties(m,w,lang);
	        total += num;
	        _log.println(" done! (" + num + ") datatype properties created.");
        } catch (ConversionException e) {
        	_log.println();
            _log.printErrorln("\nWARNING: Could not convert all datatype properties");
            _log.printErrorln("Reason: " + e.getMessage());
        }
        
        try {
        	_log.print("Converting object properties...");
	        num = writeObjectProperties(m,w,lang);
	        total += num;
	        _log.println(" done! (" + num + ") object properties created.");
        } catch (ConversionException e) {
        	_log.println();
            _log.printErrorln("\nWARNING: Could not convert all object properties!");
            _log.printErrorln("Reason: " + e.getMessage());
        }
        try {
        	_log.print("Converting annotation properties...");
	        num = writeAnnotationProperties(m,w,lang);
	        total += num;
	        _log.println(" done! (" + num + ") annotation properties created.");
        } catch (ConversionException e) {
        	_log.println();
            _log.printErrorln("\nWARNING: Could not convert all annotation properties!");
            _log.printErrorln("Reason: " + e.getMessage());
        }
        
        try {
        	_log.print("Converting instances...");
	        num = writeInstances(m,w,lang);
	        total += num;
	        _log.println(" done! (" + num + ") instances created.");
        } catch (ConversionException e) {
        	_log.println();
            _log.printErrorln("\nWARNING: Could not convert all instances");
            _log.printErrorln("Reason: " + e.getMessage());
        }
        
        // Rules are written only for a non-empty list, and the list must not be null.
        if(rules.size() > 0) {
        	_log.print("Converting rules...");
	        num = writeRules(rules,w,lang);
	        total += num;
	        _log.println(" done! (" + num + ") rules created.");
        }
        // These two pages are written after all content pages so that the namespace page lists
        // every prefix registered by getTitle; neither page counts in total.
        _log.print("Creating NamespaceMappings page...");
        writeNamespaceMappingsPage(m, w, lang);
        _log.println(" done!");
        _log.print("Creating bundle page...");
        writeBundlePage(m,w,lang, params);
        _log.println(" done!");
        writeFooter(m,w,lang);
        
        w.writeEndDocument();
        
        // save bundle meta data to the settings file
        if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE)) {
        	saveBundleMetaDataToFile(params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE) + ".settings");
        } else {        	
        	saveBundleMetaDataToFile(null);
        }
        
        
        // Counts only class, property, instance and rule pages.
        return total;
    }

    
    /* Loads the bundle settings (base URI, bundle ID, namespace mappings,
     * deploy descriptor) from a JSON file.
     * */
    private void loadBundleMetaDataFromFile(String fileName) {
        // Set before any early return, so a missing file, a read error or a JSON error all leave
        // the placeholder as base URI.
        _baseUri = GRAPH_PLACEHOLDER;
    	if(fileName == null) {
            return;
        }
        BufferedReader f;
        try {
            // A missing file throws FileNotFoundException, an IOException, so it only logs a
            // warning and the run goes on with defaults.
            f = new BufferedReader(new FileReader(fileName));
            StringBuilder buf = new StringBuilder();
            try {
                String line = f.readLine();
                while(line != null) {
                    buf.append(line).append('\n');
                    line = f.readLine();
                }
            } finally {
                f.close();
            }
            
            try {
            	JSONObject root = new JSONObject(buf.toString());
            	
            	// A missing, empty or "null" value falls back to the placeholder.
            	_baseUri = root.optString(PROP_BASE_URI);
            	if(_baseUri == null || _baseUri.equals("") || _baseUri.equals("null")) {
            		_baseUri = GRAPH_PLACEHOLDER;
            	}
            	
            	// Such a value becomes null so that serializeOntology picks the bundle ID from the
            	// ontology or the file name.
            	_bundleID = root.optString(PROP_BUNDLE_ID);
            	if(_bundleID == null || _bundleID.equals("") || _bundleID.equals("null")) {
            		_bundleID = null;
            	}
            	
            	Iterator<String> iterator;
	            JSONObject namespaces = root.optJSONObject(PROP_NS_MAPPINGS);
	            if(namespaces != null) {
	            	iterator = namespaces.keys();
	            	while(iterator.hasNext()) {
	            		String key = iterator.next();
	            		// Stored inverted, with the namespace as key, because getPrefix looks
	            		// prefixes up by namespace.
	            		_prefixesFromWiki.put(namespaces.getString(key), key);
	            	}
	            }
	            JSONObject deploy = root.optJSONObject(PROP_DEPLOYDESCRIPTOR);
	            if(deploy != null) {
	            	// overwrite id if given
            		if(deploy.optString(PROP_DEPLOY_ID, null) != null) {
		            	// The deploy descriptor's id replaces the top-level bundle_id.
		            	_bundleID = deploy.optString(PROP_DEPLOY_ID);	            		
	            	}
	            	// Once a deploy descriptor is present, each of these fields is replaced, with
	            	// null (or -1 for the patch level) where the descriptor omits it.
	            	_version = deploy.optString(PROP_DEPLOY_VERSION, null);
	            	_instdir = deploy.optString(PROP_DEPLOY_INSTDIR, null);
	            	_patchlevel = deploy.optInt(PROP_DEPLOY_PATCHLEVEL, -1);
	            	_maintainer = deploy.optString(PROP_DEPLOY_MAINTAINER, null);
	            	_vendor = deploy.optString(PROP_DEPLOY_VENDOR, null);
	            	_description = deploy.optString(PROP_DEPLOY_DESCRIPTION, null);
	            	_helpURL = deploy.optString(PROP_DEPLOY_HELPURL, null);
	            	_license = deploy.optString(PROP_DEPLOY_LICENSE, null);
	            	_dependencies = new ArrayList<Dependency>();
	            	JSONArray dependenciesJ = deploy.optJSONArray(PROP_DEPLOY_DEPENDENCIES);
	            	if(dependenciesJ != null) {
	            		for(int i=0; i<dependenciesJ.length(); i++) {
	            			// Each dependency is itself a JSON array; its layout is read by the
	            			// Dependency(JSONArray) constructor.
	            			JSONArray dependencyJ = dependenciesJ.getJSONArray(i);
	            			_dependencies.add(new Dependency(dependencyJ));
	            		}
	            	}
	            }
            } catch (JSONException e) {
        		// Fields assigned before the JSON error keep their values; the rest keep their
        		// defaults.
        		_log.printErrorln("\nWARNING: Problem while reading configuration file from the wiki.");
        		_log.printErrorln("Reason: " + e.getMessage());
            }
        } catch (IOException e) {
    		_log.printErrorln("\nWARNING: Could not read configuration file from the wiki.");
    		_log.printErrorln("Reason: " + e.getMessage());
        }
    }
    
	/**
	 * Saves the bundle settings as JSON to the given file.
	 */
	private void saveBundleMetaDataToFile(String fileName) {
		if(fileName == null) {
			return;
		}
		
		try {
			// Each run replaces the whole settings file, so keys the code does not write are lost.
			JSONObject root = new JSONObject();
			root.put(PROP_BASE_URI, _baseUri);
			// The top-level id is stored lower-cased while the deploy descriptor keeps the
			// original case; on the next load the deploy id wins.
			root.put(PROP_BUNDLE_ID, _bundleID.toLowerCase());
			root.put(PROP_ONTOLOGY_URI, _ontologyUri);
			JSONObject deploy = new JSONObject();
			deploy.put(PROP_DEPLOY_ID, _bundleID);
			deploy.put(PROP_DEPLOY_VERSION, _version);
			// A null value leaves the key out, because org.json's put with null removes the key.
			deploy.put(PROP_DEPLOY_INSTDIR, _instdir);
			if(_patchlevel != -1) {
				deploy.put(PROP_DEPLOY_PATCHLEVEL, _patchlevel);				
			}
			if(_maintainer != null) {
				deploy.put(PROP_DEPLOY_MAINTAINER, _maintainer);
			}
			if(_vendor != null) {
				deploy.put(PROP_DEPLOY_VENDOR, _vendor);
			}
			if(_description != null) {
				deploy.put(PROP_DEPLOY_DESCRIPTION, _description);
			}
			if(_helpURL != null) {
				deploy.put(PROP_DEPLOY_HELPURL, _helpURL);
			}
			if(_license != null) {
				deploy.put(PROP_DEPLOY_LICENSE, _license);
			}
			if(_dependencies != null && !_dependencies.isEmpty()) {
				JSONArray dependenciesJ = new JSONArray();
				for(Dependency dependency:_dependencies) {
					dependenciesJ.put(dependency.getJSON());
				}
				deploy.put(PROP_DEPLOY_DEPENDENCIES, dependenciesJ);
			}
			root.put(PROP_DEPLOYDESCRIPTOR, deploy);
			// FileWriter replaces any existing file; toString(2) writes the JSON indented by two
			// spaces.
			BufferedWriter f = new BufferedWriter(new FileWriter(fileName));
			f.write(root.toString(2));
			f.flush();
			f.close();
		} catch (JSONException e) {
			_log.printErrorln("\nWARNING: Problems when creating metadata for ontology bundle.");
    		_log.printErrorln("Reason: " + e.getMessage());
		} catch (IOException e) {
			_log.printErrorln("\nWARNING: Problems when writing metadata for ontology bundle.");
    		_log.printErrorln("Reason: " + e.getMessage());
		}
	}  

    /**
     * Write an additional page for mapping ontology namespaces to prefixes.
     * 
     * @param m
     * @param w
     * @param lang
     * @throws XMLStreamException 
     * @throws UnsupportedEncodingException 
     * @throws NoSuchAlgorithmException 
     */
    private void writeNamespaceMappingsPage(OntModel m, XMLStreamWriter w, String lang) throws NoSuchAlgorithmException, UnsupportedEncodingException, XMLStreamException {
        // The text is one definition line tying the page to the bundle, then one "*prefix :
        // namespace" line per entry, in HashMap order; for example "\n*ex : urn:x:onto#".
        String text = "; " + LanguageStore.getInstance().getLangString(lang, "NamespacesFor") + " " +
		      		     String.format("[[%1$s::%2$s]]", SemanticVocabulary.PART_OF_BUNDLE.getTranslation(lang), _bundleID);
        for(Map.Entry<String, String> entry: _ontologyPrefixes.entrySet()) {
            text += "\n*" + entry.getKey() + " : " + entry.getValue();        	
        }
        // The title is the translated MediaWiki namespace plus the translated name for the
        // mappings page, so each language gets its own page.
        writePage(w,
        		WikiNamespaces.MEDIAWIKI.getTranslation(lang) + ":" +
        		SemanticVocabulary.NAMESPACE_MAPPINGS.getTranslation(lang)
        		, text);
	}

    /**
     * Converts rules and writes them to a given XMLStreamWriter. Returns the number of 
     * pages created; this implementation writes no rule pages.
     */
	protected int writeRules(List<Rule> rules, XMLStreamWriter w, String lang) throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException {
		// Writes no pages and returns 0; it is an override point for rule output.
		return 0;
	}

	/**
     * Add a wiki page that contains the language independent bundle information
     */
    protected void writeBundlePage(OntModel m, XMLStreamWriter w, String lang, Map<Onto2MWXMLParameters, String> params) 
		throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException
	{
    	// The option suppresses the bundle page completely, including the default instdir and
    	// description being filled in.
    	if(params.containsKey(Onto2MWXMLParameters.ONTO2MWXML_OPTION_NOBUNDLEPAGE)) {
        	return;
        }
    	
    	String text = "";
    	// Hidden annotations start with a tab, so an extra newline separates them from the page
    	// start; readable bullets already begin with a newline.
    	if(!_showReadableAnnotations) {
    		text += "\n";
    	}
    	// force is true, so the bundle's URI is annotated even without the term marker.
    	text += writeOntologyUriAnnot(_ontologyUri, lang, true);
    	text += writeBundleAnnotation(lang);
    	
        // The metadata bullets are always shown in readable form, whatever the command line chose;
        // the previous mode is restored before the category and query text is added.
        boolean _showReadableAnnotationsTemp = _showReadableAnnotations;
        _showReadableAnnotations = true;
        
        text += constructBulletItem(
        		SemanticVocabulary.ONTOLOGY_VERSION.getTranslation(lang), SemanticVocabulary.ONTOLOGY_VERSION.getTranslation(lang), _version,null);
    	if(_patchlevel != -1){
    		text += constructBulletItem(
        			SemanticVocabulary.PATCH_LEVEL.getTranslation(lang), SemanticVocabulary.PATCH_LEVEL.getTranslation(lang), "" + _patchlevel,null);
    	}
    	
    	// The default is stored in the field, so it is also saved to the settings file; extension
    	// directory "urn_x_onto" gives "extensions/urn_x_onto".
    	if(_instdir == null || _instdir.equals("")) {
    		_instdir = "extensions/" + _extensionDir; 
    	}
        text += constructBulletItem(
        		SemanticVocabulary.INSTALLATION_DIR.getTranslation(lang), SemanticVocabulary.INSTALLATION_DIR.getTranslation(lang), _instdir, null);
    	if(_vendor != null && !_vendor.equals("")) {
    		text += constructBulletItem(
    				SemanticVocabulary.VENDOR.getTranslation(lang), SemanticVocabulary.VENDOR.getTranslation(lang), _vendor, null);
    	}
    	if(_maintainer != null && !_maintainer.equals("")) {
    		text += constructBulletItem(
    				SemanticVocabulary.MAINTAINER.getTranslation(lang), SemanticVocabulary.MAINTAINER.getTranslation(lang), _maintainer, null);
    	}
    	if(_helpURL != null && !_helpURL.equals("")) {
    		text += constructBulletItem(
    				SemanticVocabulary.HELPURL.getTranslation(lang), SemanticVocabulary.HELPURL.getTranslation(lang), _helpURL, null);
    	}
    	if(_license != null && !_license.equals("")) {    		
    		text += constructBulletItem(
    				SemanticVocabulary.LICENSE.getTranslation(lang), SemanticVocabulary.LICENSE.getTranslation(lang), _license, null);
    	}
        // Each dependency becomes one bullet "ids;min;max" with ids joined by commas; ids [a, b],
        // min "1.0" and max "2.0" give "a,b;1.0;2.0". The optional flag is not shown.
        if(_dependencies != null && !_dependencies.isEmpty()) {
        	for(Dependency dependency:_dependencies) {
        		// Assumes every dependency has at least one id.
        		String id = dependency.getIds().get(0);
        		for(int i=1; i<dependency.getIds().size(); i++) {
        			id += "," + dependency.getIds().get(i);
        		}
        		text += constructBulletItem(
        				SemanticVocabulary.DEPENDENCY.getTranslation(lang), SemanticVocabulary.DEPENDENCY.getTranslation(lang), 
        				id + ";" + dependency.getMin() + ";" + dependency.getMax(), null);
        	}
        }
        	
        
    	// The generated description is stored in the field, so it is saved and reused on the next
    	// run.
    	if(_description == null || _description.equals("")) {
        	_description = LanguageStore.getInstance().getLangString(lang, "BundleDescription") + " " + _ontologyUri;
    	}
		text += constructBulletItem(
				SemanticVocabulary.DESCRIPTION.getTranslation(lang), SemanticVocabulary.DESCRIPTION.getTranslation(lang), _description, null);
    	
	    _showReadableAnnotations = _showReadableAnnotationsTemp;
        
        // Adds a count of pages in this bundle and a table of up to 100 of them with their
        // ontology URI, both as wiki ask queries on the part-of-bundle property.
        text += "\n\n'''\"{{PAGENAME}}\"''' " + LanguageStore.getInstance().getLangString(lang, "BundleConainsArticles") + " " +
        		"{{#ask:[[Part of bundle::{{FULLPAGENAME}}]]|format=count|source=wiki}} " + 
        		LanguageStore.getInstance().getLangString(lang, "Articles") + ":\n" +
        		"{{#ask: [["+SemanticVocabulary.PART_OF_BUNDLE.getTranslation(lang)+"::" + _bundleID + "]]\n" + 
        		"\t| ?Ontology URI = URI \n" +
        		"\t| mainlabel=Page\n" +
        		"\t| format=table\n" +
        		"\t| limit=100\n" +
        		"\t| headers=plain\n" +
        		"\t| link=all\n" +
        		"\t| source=wiki\n" +
        		"\t| default=''none''\n" +
        		"\t| order=ascending}}\n" + 
        		"----\n";

        // The category marks the page as a content bundle.
        text += constructCategoryAnnotation(SemanticVocabulary.CONTENT_BUNDLE.getTranslation(lang), lang);
        // The bundle page's title is the bundle ID with no namespace prefix.
        writePage(w,_bundleID,text);
	}

	/**
     * Converts instances and writes them to a given XMLStreamWriter. Returns the number of 
     * pages created.
     */
	protected int writeInstances(OntModel m, XMLStreamWriter w, String lang) 
		throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException {
		
        // Only named resources that are neither classes nor properties get instance pages here;
        // classes and properties get their own pages in the other sections.
        ExtendedIterator<Individual> l = m.listIndividuals();
        int num = 0;
        while(l.hasNext()){
            Individual i = l.next();
            
            if(!i.isURIResource()){
                continue;
            }
            
            if(i.isClass()){
                continue;
            }
            
            if(i.isProperty()) {
                continue;
            }
            
            // For an individual the ontology URI annotation appears only when its URI starts with
            // the term marker.
            String text = writeOntologyUriAnnot(i, lang);
            text += writeBundleAnnotation(lang);
            
            /* add all properties */
            text += writeAllInstanceLevelFactAnnotations(m,i);
            
            String title = getTitle(i,m);
            // The mapping points to the individual's wiki URI under the base URI, with "a" as the
            // middle path segment.
            _uriMappings.put(Node.createURI(i.getURI()), createWikiUriForIndividual(i, _baseUri, lang,m));

            

            /* add all superclasses as categories */
            text += writeAllCategoryAnnotations(m, i, lang);
            
            writePage(w,title,text);
            
            // Counted only after writePage succeeds; a ConversionException in this loop goes up to
            // serializeOntology and ends the instance section.
            num++;
        }
		return num;
	}

	/**
	 * Builds category annotations for the direct classes of an individual.
	 */
	private String writeAllCategoryAnnotations(OntModel m, Individual i,
			String lang) {
		// Only the direct classes of the individual become categories; blank-node classes such as
		// restrictions are skipped, and a class that cannot be read logs a warning without
		// stopping the loop.
		ExtendedIterator<OntClass> directSuperClasses = i.listOntClasses(true);
        String text = "";
        while(directSuperClasses.hasNext()) {
            try {
                OntClass sc = directSuperClasses.next();
                if (sc.isURIResource()) {
                    String ln = getTitle(sc,m);
                    text += constructCategoryAnnotation(ln, lang);
                }
            } catch (ConversionException e) {
        		_log.printErrorln("\nWARNING: Problem while interpreting individual " + i);
        		_log.printErrorln("Reason: " + e.getMessage());
            }
        }
		return text;
	}
	

	/**
     * Converts data type properties and writes them to a given XMLStreamWriter. Returns the number of 
     * pages created.
     */
    protected int writeDatatypeProperties(OntModel m, XMLStreamWriter w, String lang) 
    	throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        ExtendedIterator<? extends OntProperty> properties = m.listDatatypeProperties();
        return writeProperties(m, w, lang, properties);
    }

    /**
     * Converts object properties and writes them to a given XMLStreamWriter. Returns the number of 
     * pages created.
     */
    protected int writeObjectProperties(OntModel m, XMLStreamWriter w, String lang) 
    	throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        ExtendedIterator<? extends OntProperty> properties = m.listObjectProperties();
        return writeProperties(m, w, lang, properties);
    }    

    /**
     * Converts annotation properties and writes them to a given XMLStreamWriter. Returns the number of 
     * pages created.
     */
    protected int writeAnnotationProperties(OntModel m, XMLStreamWriter w, String lang) 
    	throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        ExtendedIterator< ? extends OntProperty> properties = m.listAnnotationProperties();
        return writeProperties(m, w, lang, properties);
    }  
    
	private int writeProperties(OntModel m, XMLStreamWriter w, String lang,
			ExtendedIterator<? extends OntProperty> properties)
			throws XMLStreamException, NoSuchAlgorithmException,
			UnsupportedEncodingException 
	{
		// Translated once and used as the "Property:" part of page titles and of sub-property and
		// inverse values.
		String propertyNamespace = WikiNamespaces.PROPERTY.getTranslation(lang);
        int num = 0;
        while (properties.hasNext())
        {
        	// The try covers one property, so a ConversionException skips only that property, and
        	// num counts only pages actually written.
        	try {	        	
	            OntProperty p = properties.next();
	 
	            if(!p.isURIResource()){
	                continue;
	            }
	            
	            String propertyTitle = getTitle(p,m);
	            
	            // The URI mapping is recorded before the page text is built, so it exists even if
	            // building the text fails.
	            _uriMappings.put(Node.createURI(p.getURI()), createWikiUriForProperty(p, _baseUri, lang,m));
	            
	            String text = writeOntologyUriAnnot(p, lang);
	            text += writeBundleAnnotation(lang);
	            
                // Adds domain/range pairs with the property type, inverse properties, and a
                // transitive or symmetric category, in that order.
                text += extractDomainAndRanges(m, p, lang);
                text += extractInverseProperties(m, p, lang);
                text += extractPropertyCharacteristics(m, p, lang);
	            
                // add subproperty statements
	            ExtendedIterator<? extends OntProperty> superProperties = p.listSuperProperties(true);
	            while (superProperties.hasNext()) {
	            	try {
	            		OntProperty superProp = superProperties.next();
	            		if(!superProp.isURIResource()){
	            			continue;
	            		}
	            		String superPropTitle = getTitle(superProp,m);
	            		text += constructBulletItem(SemanticVocabulary.SUBPROPERTY_OF.getTranslation(lang), SemanticVocabulary.SUBPROPERTY_OF.getTranslation(lang), propertyNamespace+":"+superPropTitle, null);
	            	} catch(ConversionException e) {
	            		_log.printErrorln("\nWARNING: Problem while interpreting property " + p);
	            		_log.printErrorln("Reason: " + e.getMessage());
	            	}
	            }
	            
	            text += writeAllInstanceLevelFactAnnotations(m,p);
	            
	            // For example prefix "ex" and local name "name" give the title "Property:ex/name"
	            // before any language change.
	            writePage(w,propertyNamespace + ':'+propertyTitle,text);
	
	            num++;
        	} catch (ConversionException e) {
        		_log.printErrorln("\nWARNING: Problem while interpreting properties.");
        		_log.printErrorln("Reason: " + e.getMessage());
        	}
        }
        return num;
	}

	/**
	 * List all domains for a property.
	 * 
	 * @param m
	 * @param p
	 * @return
	 */
    protected List<OntResource> findGlobalDomains(OntModel m, OntProperty p) {
        // Named domains are taken as they are; an anonymous domain is expanded to its owl:unionOf
        // members, and any other anonymous domain contributes nothing. Domain unionOf(A, B) gives
        // [A, B].
        List<OntResource> globalDomains = new ArrayList<OntResource>();
        
        ExtendedIterator<? extends OntResource> i = p.listDomain();
        while(i.hasNext()){
            OntResource r = i.next();
            if (r.isURIResource()) { 
            	globalDomains.add(r);
            } else {
            	globalDomains.addAll(getUnionMembers(m,r));
            } 
        }
        
        // without own domains, use the domains of all super properties
        if(globalDomains.isEmpty()){
            ExtendedIterator<? extends OntResource> superProps = p.listSuperProperties(false);
           
            while(superProps.hasNext()){
                OntProperty superProp = (OntProperty) superProps.next();
                
                ExtendedIterator<? extends OntResource> i1 = superProp.listDomain();
                while(i1.hasNext()){
                    OntResource r = i1.next();
                    if (r.isURIResource()) { 
                    	globalDomains.add(r);
                    } else {
                    	globalDomains.addAll(getUnionMembers(m,r));
                    }
                }
            }
        }

        
        
        return globalDomains;
    }
    
    /**
     * List all ranges for a property.
     * 
     * @param m
     * @param p
     * @return
     */
    protected List<OntResource> findGlobalRanges(OntModel m, OntProperty p) {
        List<OntResource> globalRanges = new ArrayList<OntResource>();
        
        ExtendedIterator<? extends OntResource> i = p.listRange();
        while(i.hasNext()){
            OntResource r = i.next();
            // getStandardRange applies to the property's own ranges only; ranges inherited from
            // super properties are used unchanged.
            r = getStandardRange(r);
            
            if (r.isURIResource()) { 
            	globalRanges.add(r);
            } else {
            	globalRanges.addAll(getUnionMembers(m,r));
            }
        }
        
        // without own ranges, use the ranges of all super properties
        if(globalRanges.isEmpty()){
            // Only when no own range was found, the ranges of all super properties are collected,
            // with union ranges expanded as for domains.
            ExtendedIterator<? extends OntResource> superProps = p.listSuperProperties(false);
           
            while(superProps.hasNext()){
                OntProperty superProp = (OntProperty) superProps.next();
                
                ExtendedIterator<? extends OntResource> i1 = superProp.listRange();
                while(i1.hasNext()){
                    OntResource r = i1.next();
                    
                    if (r.isURIResource()) { 
                    	globalRanges.add(r);
                    } else {
                    	globalRanges.addAll(getUnionMembers(m,r));
                    }
                }
            }
        }

        
        return globalRanges;
    }
    

	/**
	 * Collects the members of every owl:unionOf list attached to r; members that are blank nodes
	 * are returned as they are, not expanded further, and a resource without unionOf gives an
	 * empty list.
	 */
	protected List<OntResource> getUnionMembers(OntModel m, OntResource r) 
	{
		List<OntResource> globalDomains = new ArrayList<OntResource>();
		
		NodeIterator unionObjects = m.listObjectsOfProperty(r, OWL.unionOf);
		while(unionObjects.hasNext()){
		    RDFNode unionObject = unionObjects.nextNode();
		    
		    // A unionOf value that is not a well-formed list makes this view fail.
		    RDFList unionList = unionObject.as(RDFList.class);

		    for(RDFNode element:unionList.asJavaList()){
		        globalDomains.add(element.as(OntResource.class));
		    }
		}
		
		return globalDomains;
	}
    

	/**
	 * Allows sloppy ontologies to use non-standard elements as ranges
	 * 
	 * @param r: A range resource with a URI
	 * @return The same resource, or something else
	 */
	protected OntResource getStandardRange(OntResource r) {
		// Returns the resource unchanged; it is the hook through which ranges are mapped before
		// use.
		return r;
	}

	
	/**
	 * Serializes the relevant statements for domain and range in SMW notation.
	 * 
	 * @return SMW notation for domain and range
	 */
    protected String extractDomainAndRanges(OntModel m, OntProperty p, String lang) {
    	// Combines restriction pairs, local domains crossed with global ranges, and all global
    	// domain and range pairs. Example: global domain A, global range R and a restriction
    	// giving (C, S) produce {(C, S), (C, R), (A, R)}. With no domains anywhere, each global
    	// range stands alone as (null, R).
    	String text = "";
        
        List<OntResource> globalDomains = findGlobalDomains(m, p);
        
        List<OntResource> globalRanges = findGlobalRanges(m, p);
        
        // find all restrictions on this property
        List<DomainRange> localDomainAndRange = findLocalDomainAndRange(m, p);
        
		// add all local domain / range pairs
        Set<DomainRange> allDomainAndRange = new HashSet<DomainRange>();
        for(DomainRange dr : localDomainAndRange) {
        	if(!allDomainAndRange.contains(dr)) {
        		allDomainAndRange.add(dr);
        	}
        }
        
        // cross the local domains with the global ranges
        Set<Resource> localDomains = new HashSet<Resource>();
        for(DomainRange dr : localDomainAndRange) {
        	Resource domain = dr.getDomain();
        	localDomains.add(domain);
        }
        for(Resource domain : localDomains) {
        	for(Resource range : globalRanges) {
                DomainRange dr = new DomainRange(domain, range);
                if(!allDomainAndRange.contains(dr)) {
                    allDomainAndRange.add(dr);
                }
        	}
        }
        
        // add all global domains / range pairs
        for(Resource domain : globalDomains) {
            for(Resource range : globalRanges) {
                DomainRange dr = new DomainRange(domain, range);
                if(!allDomainAndRange.contains(dr)) {
                    allDomainAndRange.add(dr);
                }
            }
        }
        
        // without any domain, add the global ranges alone
        if(globalDomains.isEmpty() && localDomainAndRange.isEmpty()) {
            for(Resource range : globalRanges) {
                DomainRange dr = new DomainRange(null, range);
                if(!allDomainAndRange.contains(dr)) {
                    allDomainAndRange.add(dr);
                }
            }
        }
        
        // SMW only supports one type per property, so we create a list of types      
        Set<PropertyType> types = new HashSet<PropertyType>();
        
        // write out all domains and ranges
        for(DomainRange dr : allDomainAndRange) {
            Resource domain = dr.getDomain();
            Resource range = dr.getRange();
            text += writeDomainAndRange(p, lang, domain, range, types);
        }
        
        // if more than one type was found, there are multiple ranges that are types.
        if(types.size() > 1) {
        	// The warning goes to the error log and also into the page in bold.
        	String warning = "\nWARNING: Property '"+p+"' has multiple types. This is not supported by SMW.";
    		_log.printErrorln(warning);
    		text += "\n<br/>'''" + warning + "'''";
        }
        
        // One type annotation is written per distinct type, so a conflict shows up as several type
        // annotations on the page.
        for(PropertyType propertyType : types) {
        	text += writeTypeAnnot(propertyType, lang);
        }
        
		return text;
	}
    
    
    /* Looks for local domains/ranges stated with OWL restrictions
     * */
	private List<DomainRange> findLocalDomainAndRange(OntModel m, OntProperty p) 
	{
		// find all restrictions and find the one on this property
        ResIterator restrictions = m.listSubjectsWithProperty(OWL.onProperty, p);
        
        // Pairs are kept in first-seen order, and duplicates are skipped by the contains check.
        List<DomainRange> localDomainAndRange = new ArrayList<DomainRange>();
        while(restrictions.hasNext()){
            try {
                Resource sc = restrictions.next();
                // A ConversionException here, for a subject that cannot be viewed as a class,
                // skips only this restriction.
                OntClass c = sc.as(OntClass.class);
                
                // The domain is a class declared as a subclass of the restriction; Jena returns
                // one such class, so a restriction shared by several classes yields only one
                // domain.
                OntClass domainClass = c.getSubClass();      
                if(domainClass == null){
                    continue;
                }
                
                // allValuesFrom wins over someValuesFrom; restrictions with neither, such as
                // cardinality ones, are skipped.
                OntResource range = (OntResource) c.getPropertyValue(OWL.allValuesFrom);
                if(range == null){
                    range = (OntResource) c.getPropertyValue(OWL.someValuesFrom);
                }
                
                if(range == null) {
                    continue;
                }
                
                // A named range gives one pair; an anonymous range gives one pair per union
                // member, and an anonymous range that is not a union gives none.
                if (range.isURIResource()) {
                    range = getStandardRange(range);
                	DomainRange dr = new DomainRange(domainClass, range);
                	if(!localDomainAndRange.contains(dr)) {
                		localDomainAndRange.add(dr);
                	}
                } else {
                	List<OntResource> ranges = getUnionMembers(m,range.as(OntResource.class));
                	for(OntResource range0 : ranges) {
                        range0 = getStandardRange(range0);
                		DomainRange dr = new DomainRange(domainClass, range0);
                    	if(!localDomainAndRange.contains(dr)) {
                    		localDomainAndRange.add(dr);
                    	}
                	}
                }
            } catch (ConversionException e) {
        		_log.printErrorln("\nWARNING: Problem while looking for domain and range of property " + p);
        		_log.printErrorln("Reason: " + e.getMessage());
            }
        }
		return localDomainAndRange;
	}
    

	/**
	 * Writes domain and range in SMW notation
	 * and determines the SMW type based on the range.
	 * 
	 * @param p
	 * @param lang
	 * @param domain
	 * @param range
	 * @param types
	 * @return
	 */
	private String writeDomainAndRange(OntProperty p, String lang,
			Resource domain, Resource range, Set<PropertyType> types) {

		// A named range that PropertyType.fromURI maps to a type other than TYPE_USERDEFINED sets
		// the type and drops the range, so the bullet shows only the domain. A user-defined range
		// means a page-valued property and is kept as a category. Without a named range, datatype
		// properties become strings and all others pages.
		PropertyType type;
		if (range != null && range.getURI() != null) {
		    String uri = range.getURI();
		    PropertyType pt = PropertyType.fromURI(uri);
		    // The range is left in place, so writeDomainAndRangeAnnot writes it as a range
		    // category.
		    if(pt == PropertyType.TYPE_USERDEFINED) {
		        type = PropertyType.TYPE_PAGE;
		        // this will be registered in 'has range` annotation as 'category'
		    } else {
		        type = pt;
		        range = null;
		    }
		} else if(p.isDatatypeProperty()) {
		    // Here the range is null or a blank node.
		    type = PropertyType.TYPE_STRING;
		} else {
		    type = PropertyType.TYPE_PAGE;
		}
		// The type is collected in the caller's set even when the annotation below comes out
		// empty.
		types.add(type);
		
		// Titles are looked up with the property's own model, which registers any new prefixes in
		// the shared maps.
		return writeDomainAndRangeAnnot(domain, range, lang, p.getOntModel());

	}   
    

	/**
	 * Add The inverse properties for an object property in SMW notation.
	 * 
	 * @param m
	 * @param p
	 * @param lang
	 * @return
	 */
    protected String extractInverseProperties(OntModel m, OntProperty p, String lang) {
        
        //add inverse property annotations
        ExtendedIterator<? extends OntProperty> inverseProperties = p.listInverse();
        // Each named inverse gives one "inverse of" bullet pointing at its property page; a
        // failure on one inverse logs a warning and the loop continues.
        String text = "";
        while(inverseProperties.hasNext()) {
            try {
                OntProperty inv = inverseProperties.next();
                if (inv.isURIResource()) {
    		        text += constructBulletItem(SemanticVocabulary.INVERSE_OF.getTranslation(lang), 
    		        							SemanticVocabulary.INVERSE_OF.getTranslation(lang), 
    		        							WikiNamespaces.PROPERTY.getTranslation(lang) + ":" + getTitle(inv,m), null);
                }
            } catch (ConversionException e) {
        		_log.printErrorln("\nWARNING: Problem while lokking for inverse properties of property " + p);
        		_log.printErrorln("Reason: " + e.getMessage());
            }
        }
		return text;
	}


	/**
	 * Add annotation if a property is symmetric or transitive.
	 * 
	 * @param m
	 * @param p
	 * @param lang
	 * @return
	 */
	protected String extractPropertyCharacteristics(OntModel m, OntProperty p, String lang) {
        
        //find out whether annotation is transitive or symmetrical
        if(p.isTransitiveProperty()) {
            return constructCategoryAnnotation(SemanticVocabulary.TRANSITIVE_CATEGORY.getTranslation(lang), lang);
        } else if (p.isSymmetricProperty()) {
            return constructCategoryAnnotation(SemanticVocabulary.SYMETRICAL_CATEGORY.getTranslation(lang), lang);
        }
        
        return "";
    }

	/**
	 * Writes all class (concepts) to an XML stream 
	 * with relevant categorization and semantic annotations 
	 * 
	 * @param m
	 * @param w
	 * @param lang
	 * @return
	 * @throws XMLStreamException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	protected int writeCategories(final OntModel m, XMLStreamWriter w, String lang) 
			throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException 
    {
    	
        // Translated once for the "Category:" part of every class page title.
        String categoryNamespace = WikiNamespaces.CATEGORY.getTranslation(lang);
		// The raw iterator is cast per element to OntClass.
		ExtendedIterator i = m.listNamedClasses();
        int num = 0;
        while(i.hasNext()){
            final OntClass c = (OntClass) i.next();
            if(!c.isURIResource()){
                continue;
            }
            
            //set ontology URI
            String text = writeOntologyUriAnnot(c, lang);
            text += writeBundleAnnotation(lang);
            
            //add all properties
            text += writeAllInstanceLevelFactAnnotations(m,c);
            
            String title = getTitle(c,m);
            // The mapping uses the lower-cased translated category namespace as its middle path
            // segment.
            _uriMappings.put(Node.createURI(c.getURI()), createWikiUriForCategory(c, _baseUri, lang,m));
            
            /* add all direct superclasses as categories, taken from explicit subClassOf statements */
            StmtIterator directSuperClassStmts = m.listStatements(new Selector(){

				@Override
				public boolean test(Statement s) {
					return s.getSubject().equals(c) &&
					       RDFS.subClassOf.equals(s.getPredicate());
				}

				@Override
				public boolean isSimple() {
					return true;
				}

				@Override
				public Resource getSubject() {
					return c;
				}

				@Override
				public Property getPredicate() {
					return RDFS.subClassOf;
				}

				@Override
				public RDFNode getObject() {
					return null;
				}
            	
            });
            
            while(directSuperClassStmts.hasNext()){
            	try {
	                RDFNode superCl = directSuperClassStmts.next().getObject();
	                OntClass sc = superCl.as(OntClass.class);
	                // Blank-node superclasses such as restrictions, and owl:Thing, give no
	                // category; a superclass that cannot be viewed as a class logs a warning and
	                // is skipped.
	                if (sc.isURIResource() && !(sc.equals(OWL.Thing))) {
	                	String superClassTitle = getTitle(sc,m);
	                	text += constructCategoryAnnotation(superClassTitle, lang);
	                }
                } catch (ConversionException e) {
            		_log.printErrorln("\nWARNING: Problem while interpreting class " + c);
            		_log.printErrorln("Reason: " + e.getMessage());
                }
            }
            
            // A class page is written even when no superclass category was added.
            writePage(w,categoryNamespace+":"+title,text);
            
            num++;
            
       }
       return num;   	
    }
   
	/**
     * Writes closing data to the transfer file. Does nothing by default.
     *
     * @param m
     * @param w
     */
	protected void writeFooter(OntModel m, XMLStreamWriter w, String lang) {
	}

	/**
	 * Writes a single wiki page to the transfer file.
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */    
    protected void writePage(XMLStreamWriter w, String title, String text) 
    	throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        // The newline before each page only keeps the XML readable; the stream writer escapes
        // characters such as '<' and '&' in the title and text.
        w.writeCharacters("\n");
        w.writeStartElement("page");
   
        w.writeStartElement("title");
        w.writeCharacters(title);
        w.writeEndElement();
   
        w.writeStartElement("id");
        // Page ids repeat if the same object is used for a second run, since _idCounter is never
        // reset.
        w.writeCharacters(new Integer(_idCounter).toString());
        w.writeEndElement();

        w.writeStartElement("revision");
        w.writeStartElement("timestamp");
        // All revisions share the timestamp taken when the object was created.
        w.writeCharacters(_timestamp);
        w.writeEndElement();
        
        w.writeStartElement("contributor");
        w.writeStartElement("username");
        w.writeCharacters("WikiSysop");
        w.writeEndElement();
        w.writeStartElement("id");
        w.writeCharacters("1");
        w.writeEndElement();
        w.writeEndElement();
        
        w.writeStartElement("comment");
        w.writeCharacters("auto-generated by onto2mwxml");
		w.writeEndElement();

        w.writeStartElement("text");
        // xml:space="preserve" keeps the leading tabs and newlines of the annotation text.
        w.writeAttribute("xml:space", "preserve");
        w.writeCharacters(text);
        w.writeEndElement();
        
        w.writeEndElement();
        w.writeEndElement();
        
        // The counters advance only after the page is fully written; an exception in the middle
        // leaves them unchanged.
        _idCounter++;
        _revisionCounter++;
    }
    
    /**
     * Writes the root element of the transfer file.
     *
     * @param m
     * @param w
     */
    protected void writeHeader(OntModel m, XMLStreamWriter w, String lang) throws XMLStreamException {
        // Only the start tag is written; the element stays open until writeEndDocument in
        // serializeOntology closes it.
        w.writeStartElement("mediawiki");
        w.writeAttribute("xmlns","http://www.mediawiki.org/halowikiexport/");
        w.writeAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
        w.writeAttribute("xmlns:schemaLocation","http://schema.example/halowikiexport-1.0.xsd");
        w.writeAttribute("version","1.0");
        // The language code goes into xml:lang of the root element.
        w.writeAttribute("xml:lang",lang);
    }

    
    /**
     * Writes all property-value annotations generated from the given model
     * on the given resource
     * 
     * @param m
     * @param subject
     * @return
     */
    protected String writeAllInstanceLevelFactAnnotations(OntModel m, Resource subject){
    	// A null subject gives an empty string; otherwise every statement with this subject is
    	// passed on and filtered one by one, in the model's iteration order.
    	if (subject == null)
    		return "";
    	StringBuffer sb = new StringBuffer();
    	// Statements come from the resource's own model, which may differ from m used for title
    	// lookups.
    	StmtIterator statements = subject.listProperties();
    	while(statements.hasNext()){
    		Statement stmt = statements.next();
    		sb.append(writeInstanceLevelFactAnnotation(stmt.getPredicate(), stmt.getObject(), m));
    	}
    	return sb.toString();
    }
    

    protected String writeInstanceLevelFactAnnotation(
    		Property property, 
    		RDFNode value,
    		OntModel m) {
    	
    	// RDF, RDFS and OWL predicates such as type, label or subClassOf give no bullet.
    	if(RDF_NAMESPACES.contains(property.getNameSpace())) {
    		return "";
    	}
    	
        String label = null;		
    	String propertyValue;
        // Literals keep only their lexical form, so language tags and datatypes are dropped.
        if (value.isLiteral()) {
			Literal v0 = value.asLiteral();
            propertyValue = v0.getLexicalForm();
        } else if(value.isResource()) {
        	propertyValue = getTitle(value.asResource(),m);
        	label = MWOntologyTransformer.guessLocal(propertyValue);
        } else {
            propertyValue = value.toString();
        }

        // The displayed name is the local part of the property URI, while the annotation uses the
        // property's full page title.
        return constructBulletItem(MWOntologyTransformer.guessLocal(property.getURI()),
        		getTitle(property,m), propertyValue, label);   		
    }

	/**
     * Constructs a bullet list item containing title and body
     * @param displayProperty 
     * @param propertyName is the raw title of a semantic property 
     * @param propertyValue 
     * @param label is the text shown for the value, if any
     */
    protected String constructBulletItem(String displayProperty, String propertyName, String propertyValue, String label) {
        // Square brackets take priority over the display mode: value "a[1]" gives
        // "\t{{#set:P=a[1]}}", and displayProperty and label are ignored. A null value is printed
        // as the text null.
        if(propertyValue != null && (propertyValue.indexOf("[") > -1 || propertyValue.indexOf("]") > -1)){
            // values containing square brackets are written with {{#set}} instead of an inline annotation
            return String.format("\t{{#set:%1$s=%2$s}}", propertyName, propertyValue);
        }
        // Readable mode gives, for example, "\n* Has type: [[Has type::Page]]", or "[[P::V|L]]"
        // when a label is given.
        if(_showReadableAnnotations) {        	
            if(label == null){
                return String.format("\n* %1$s: [[%2$s::%3$s]]", displayProperty, propertyName, propertyValue);        	
            } else {
                return String.format("\n* %1$s: [[%2$s::%3$s|%4$s]]", displayProperty, propertyName, propertyValue, label);
            }
        } else {
            // The blank text after the pipe makes the annotation show nothing on the page; display
            // name and label are not used.
            return String.format("\t[[%1$s::%2$s| ]]",  propertyName, propertyValue);
        }
    }

    /**
     * Contructs a category annotation for a given category title
     */
    protected String constructCategoryAnnotation(String categoryName, String lang) {        
        // Gives "\n[[<translated Category>:Title]]", which puts the page into that category rather
        // than linking to it.
        return String.format("\n[[%1$s:%2$s]]", WikiNamespaces.CATEGORY.getTranslation(lang), categoryName);
    }
    
    /**
     * Explicitly adds written annotation to with current bundle ID  
     */
    protected String writeBundleAnnotation( String lang) {      
        // Requires _bundleID to be set, which serializeOntology ensures before writing any page.
        return constructBulletItem(
        		SemanticVocabulary.PART_OF_BUNDLE.getTranslation(lang),
        		SemanticVocabulary.PART_OF_BUNDLE.getTranslation(lang), 
        		_bundleID, 
        		null);
    }

    /**
     * Explicitly written annotation with given ontology uri
     */
    protected String writeOntologyUriAnnot(String uri, String lang) {
    	return writeOntologyUriAnnot(uri, lang, false);
    }
    /**
     * Explicitly written annotation with given ontology uri  
     */
    protected String writeOntologyUriAnnot(String uri, String lang, boolean force) {
    	
    	// Unforced calls need a non-null uri; with force set, a null uri never reaches startsWith.
    	if(!force && !uri.startsWith(OBL_TERM_MARKER)) {
    		return "";
    	}
    	
        return constructBulletItem(
        		SemanticVocabulary.ONTOLOGY_URI.getTranslation(lang),
        		SemanticVocabulary.ONTOLOGY_URI.getTranslation(lang), 
        		uri, 
        		null);
    }
    
    /**
     * Explicitly written annotation with uri of given resource
     */
    protected String writeOntologyUriAnnot(Resource i, String lang) { 
    	// Callers pass named resources only; a blank node has no URI for the check above.
    	return writeOntologyUriAnnot(i.getURI(), lang);
    }
    
    private String writeDomainAndRangeAnnot(Resource domain, Resource range, String lang, OntModel m) {
        // Domain "ex/A" with range "ex/R" gives "<Category>:ex/A; <Category>:ex/R"; with the range
        // dropped for a type, only "<Category>:ex/A".
        if(domain != null && domain.isURIResource()){
            return constructBulletItem(
            		SemanticVocabulary.HAS_DOMAIN_AND_RANGE.getTranslation(lang), SemanticVocabulary.HAS_DOMAIN_AND_RANGE.getTranslation(lang), 
            		WikiNamespaces.CATEGORY.getTranslation(lang)+":"+getTitle(domain, m) +
            						(range != null && range.isURIResource() ? ("; " + WikiNamespaces.CATEGORY.getTranslation(lang) + ":"+getTitle(range, m)) : ""),
            		null);
        }
        // range only: the domain part stays empty
        if(range != null && range.isURIResource()) {
            // For a range only, the domain part is empty: "; <Category>:R".
            return constructBulletItem(
            		SemanticVocabulary.HAS_DOMAIN_AND_RANGE.getTranslation(lang), SemanticVocabulary.HAS_DOMAIN_AND_RANGE.getTranslation(lang), 
            		"; " +
            						WikiNamespaces.CATEGORY.getTranslation(lang) + ":" + getTitle(range, m),
            		null);
        }
        // Neither a named domain nor a named range gives no annotation, for example a blank-node
        // domain with a range already turned into a type.
        return "";
    }
    
    /**
     * Explicitly written annotation of property type
     */
    protected String writeTypeAnnot(PropertyType pt, String lang) { 
        // Translating the type into its wiki name is left to PropertyType.getWikiType.
        return constructBulletItem(SemanticVocabulary.HAS_TYPE.getTranslation(lang), SemanticVocabulary.HAS_TYPE.getTranslation(lang), 
        		pt.getWikiType(lang), null);
    }
    
    
    /**
     * Converts the given string to a wiki page title.
     */
    public static String getTitle(String i) {
    	// No prefix is added; the string is only made into a valid title.
    	return convertTitle(i);
    }
    
    /**
     * Generates a title for a wiki page from the URI of a given resource,
     * without a model for prefix lookup.
     */
    public static String getTitle(Resource i) {
        // A fresh instance has empty prefix maps and no model, so getPrefix gives every namespace
        // the generated prefix "ns1"; the title is convertTitle of "ns1/" plus the local part.
        MWOntologyTransformer mwot = new MWOntologyTransformer();
        return mwot.getTitle(i, null);
    }
    
    /**
     * Generates a title for a wiki page from the URI of a given resource.
     * - splits the URI into namespace and local part
     * - precedes the local part with the namespace prefix
     * - replaces characters not allowed in titles
     */
    public String getTitle(Resource i, OntModel m) {
    	// Example: "urn:x:onto#Person" has local name "Person" and namespace "urn:x:onto#"; with
    	// prefix "ex" the title is convertTitle("ex/Person"). Computing a title can register a new
    	// prefix as a side effect.
    	if(i.isURIResource()) {
    		String uri = i.getURI();
    		String title = guessLocal(uri);
    		String prefix = getPrefix(uri, m);
    		return convertTitle(prefix + DELIM + title);
    	} else if(i.isAnon()) {
    		// Blank nodes use their label string, with ':' as '_', as the title.
    		String label = i.getId().getLabelString();
    		// The blank node's label goes straight into the title without convertTitle, and ':'
    		// becomes '_'.
    		return label.replace(':', '_');
    	}
    	// Resources that are neither named nor blank use their string form.
    	return convertTitle(i.toString());
    }
    
    /**
     * Replaces every <uri> in the input with the title of that resource
     * and appends the MD5 hash of the result.
     */
    private static String getTitleForOblTerm(String input){
        // The non-greedy pattern matches one "<...>" at a time, so "<a> x <b>" gives two matches
        // rather than one spanning both.
        String regExp = "<(.*?)>";
        
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(input);
        while(m.find()) {
            String match = m.group();
            match = match.substring(1, match.length()-1);
            Resource resource = ResourceFactory.createResource(match);
            // replaceFirst replaces the match found above, because matching restarts from the
            // start after each replacement. convertTitle turns '<' and '>' into spaces, so an
            // inserted title can never match again and the loop ends.
            input = input.replaceFirst(regExp, MWOntologyTransformer.getTitle(resource));
            m = p.matcher(input);
        }
        
        // The hash covers the text after all replacements and is appended after an underscore;
        // when no hash is available the text is returned without it.
        String md5 = getMD5(input);
        if(md5 != null)
        	input = input + "_" + getMD5(input);
    	
    	return input;
    }
    
    /** Returns an MD5 hash of the given input **/
    protected static String getMD5(String input){
    	try{
            // The hex string always has 32 characters for MD5's 16 bytes.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] inputByteArray = input.getBytes("UTF-8");
            byte[] outputByteArray = md.digest(inputByteArray);
            StringBuffer outputString = new StringBuffer();
            for (byte b: outputByteArray) {
              // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a".
              if ((0xff & b) < 0x10) outputString.append("0");
              outputString.append(Integer.toHexString(0xff & b));
            }
    		return outputString.toString();    	
    	}catch(java.security.NoSuchAlgorithmException e) {
    		// Returns null when MD5 or UTF-8 is unavailable, and callers must handle that.
    		return null;
    	}catch(java.io.UnsupportedEncodingException e) {
    		return null;
    	}
    }
    
    /**
     * Converts a string to a valid wiki title. This method is especially useful for creating 
     * titles that do not contain whitespaces or illegal characters.
     */
    protected static String convertTitle(String title) {
        
        // The listed characters, '_' included, become spaces, so existing underscores come back
        // only through the final replacement: " a_b?c " becomes " a b c ", then "a b c", then
        // "a_b_c".
        title = title.replaceAll("[\\[\\]\\#\\;\\\\\\'\\^\\<\\>\\%_\\?\\|]", " ");
        
        //remove heading and trailing whitespace
        title = title.trim();
            
        //collapse repeated whitespace
        title = title.replaceAll(" +", "_");
        
        // The result is handed to Util.ucfirst; '/' and other characters outside the list are
        // kept.
        return Util.ucfirst(title);
    }
    
    
    
    /**
     * Converts a string to a lower case name of letters, digits, '_', '-' and '.'.
     */
    protected static String simplifyName(String title) {
        
        // Only ASCII letters, digits, '_', '-' and '.' survive; everything else becomes a space.
        title = title.replaceAll("[^A-Z_a-z\\-\\.0-9]", " ");
        
        //remove heading and trailing whitespace
        title = title.trim();
        
        //ensure a valid starting character
        if ( title.length() == 0 ||
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf(title.charAt(0)) == -1) {
            // A name that is empty or starts with a digit, '-' or '.' gets a leading '_': "1st
            // onto" gives "_1st_onto", and an empty string gives "_".
            title = "_" + title;
        }
        
        //collapse repeated whitespace
        title = title.replaceAll(" +", "_");
        
        // Lower-casing comes last, so the result is always lower case.
        return title.toLowerCase();
    }
    
    
    /**
     * Constructs a wiki xml URI for an individual
     */
    public Node createWikiUriForIndividual(Resource i, String namespace, String lang, OntModel m) {
        String title = getTitle(i,m);
        // Base B and title "ex/Joe" give "B/a/ex/Joe"; lang is not used.
        return Node.createURI(namespace + DELIM + "a" + DELIM + title);
    }
    
    
    /**
     * Constructs a wiki xml URI for a property
     */
    public Node createWikiUriForProperty(Resource p, String namespace, String lang, OntModel m) {
        // Base B gives "B/<lower-cased translated Property>/title", so the URI depends on the
        // language.
        String propertyNamespace = WikiNamespaces.PROPERTY.getTranslation(lang).toLowerCase();
        String title = getTitle(p,m);
        return Node.createURI(namespace + DELIM + propertyNamespace + DELIM + title);
    }
    
    
    
    /**
     * Constructs a wiki xml URI for a category
     */
    public Node createWikiUriForCategory(Resource c, String namespace, String lang, OntModel m) {
        // Same layout as for properties, with the lower-cased translated Category namespace.
        String categoryNamespace = WikiNamespaces.CATEGORY.getTranslation(lang).toLowerCase();
        String title = getTitle(c,m);
        return Node.createURI(namespace + DELIM + categoryNamespace + DELIM + title);
    }


    /**
     * Finds the prefix for the namespace of a URI, first among the prefixes from the settings
     * file, then among the model's prefixes. Creates a new "ns<n>" prefix if nothing is found.
     * Remembers all prefixes found. 
     */
	private String getPrefix(String uri, OntModel m) {
		String namespace = null;
		try {
			// With a fragment, the namespace is everything before it plus '#'. Otherwise it is cut
			// at the last '#', ':' or '/' and a '/' is added: "urn:x:onto/Person" gives
			// "urn:x:onto/", and "urn:x:Person" gives "urn:x/".
			URI uriObject = new URI(uri);
			String path = uriObject.getScheme() + ":"  + uriObject.getSchemeSpecificPart();
			if(uriObject.getFragment() != null) {
				namespace = path + "#";	
			} else {
				namespace = path.substring(0, guessNamespaceEnd(path)) + "/";
			}
		} catch (URISyntaxException e) {
			namespace =  uri.substring(0, guessNamespaceEnd(uri));
		}
        // Lookup order: cached or settings-file prefixes, then the model's prefixes, then a
        // generated "nsN".
        String prefix = _prefixesFromWiki.get(namespace);
        if(prefix == null && m != null){
            prefix = m.getNsURIPrefix(namespace);
            // Jena reports the default namespace with the empty prefix. That mapping is removed
            // from the model itself and the lookup retried, falling back to the default prefix; a
            // default namespace N with no other prefix thus gets "my_onto".
            if("".equals(prefix)) {
                m.removeNsPrefix("");
                prefix = m.getNsURIPrefix(namespace);
                if(prefix == null && _defaultPrefix != null) {
                    prefix = _defaultPrefix.toLowerCase();
                }
            }
            // A prefix found in the model is cached, so later lookups skip the model.
            if(prefix != null) {
                _prefixesFromWiki.put(namespace, prefix);
            }
        }
        
        // Takes the first "nsN" not yet used as a value: with "ns1" and "ns2" taken, the new
        // prefix is "ns3".
        if(prefix == null) {
            int prefixCounter = 1;
            while(_prefixesFromWiki.containsValue("ns"+prefixCounter)) {
                prefixCounter++;
            }
            prefix = "ns"+prefixCounter;
            _prefixesFromWiki.put(namespace, prefix);
        }

        // Only the first namespace seen for a prefix is listed on the namespace mappings page.
        if(!_ontologyPrefixes.containsKey(prefix)) {
            _ontologyPrefixes.put(prefix, namespace);
        }
		
		return prefix;
	}
    
    /**
     * Guesses the "local" part of an URI.
     * 
     * @param uri
     * @return
     */
    private static String guessLocal(String uri){
    	// Returns the fragment if there is one, else the text after the last separator of the
    	// path, else the text after the last separator of the whole string. "urn:x:Person" has no
    	// path and gives "Person"; a path ending in '/' gives an empty local name.
    	try{ 
			URI uriObject = new URI(uri);
			if(uriObject.getFragment() != null) {
				return uriObject.getFragment();	
			}
			String path = uriObject.getPath();
			if(path != null && path.length() > 0) {
				return path.substring(guessNamespaceEnd(path) + 1);
			}
		} catch (URISyntaxException e) {
		}
		// When no separator exists, the end index is -1 and the whole string is returned.
		return uri.substring(guessNamespaceEnd(uri) + 1);
    }
    
    /**
     * Guess the end of the namespace ("root") of an URI.
     * Will be the last '#', or else the last ':' or '/'
     * 
     * @param uri
     * @return the position where the namespace ends.
     */
    private static int guessNamespaceEnd(String uri){
    	// first try the standard hash notation
    	int index = uri.lastIndexOf('#');
    	// Any '#' wins over later ':' or '/', so "a#b/c" ends its namespace at index 1.
    	if(index >= 0) {
    		return index;
    	}
    	// next try the last ':' or '/'
    	for(int i=uri.length() -1; i>=0; i--) {
    		char c = uri.charAt(i);
    		if(c == ':' || c == '/') {
    			return i;
    		}
    	}
    	// -1 means no separator, so callers using end + 1 get the whole string.
    	return -1;
    }


	/**
	 * Default implementation. Writes the external artifacts of the given
	 * view to the given file, if there are any.
	 * 
	 * @param file: File the external artifacts are written to.
	 * @param prioritizedResourceView: View that provides the external artifacts.
	 * 
	 * @return true, if any external artifacts were serialized
	 * 
	 * @throws IOException
	 */
	public boolean serializeExternalArtifacts(File file, OntologyView prioritizedResourceView) throws IOException {
		// Without external artifacts no file is created or touched.
		String extArt = prioritizedResourceView.getExternalArtifacts();
		if(extArt == null) {
			return false;
		}
		// The file is replaced, and the text is encoded with the platform's default charset.
		OutputStream fos = new FileOutputStream(file);
		fos.write(extArt.getBytes());
		fos.flush();
		fos.close();
		return true;
	}


	/**
	 * One bundle dependency, stored in the settings file as the array [[ids...], min, max,
	 * optional] and shown on the bundle page as "ids;min;max".
	 */
	protected static class Dependency {
		/**
		 * Never null; the single-id constructor holds exactly one id, while the JSON constructor
		 * may leave it empty.
		 */
		List<String> _ids;
		String min;
		String max;
		boolean _optional; 
		
		public Dependency(String id, String min, String max, boolean optional) {
			_ids = new ArrayList<String>();
			_ids.add(id);
			this.min = min;
			this.max = max;
			_optional = optional;
		}
		
		/**
		 * Element 0 must be an array of ids, or getJSONArray throws; a missing min or max becomes
		 * "" and a missing flag false. [["a", "b"], "1.0"] gives ids [a, b], min "1.0", max "" and
		 * optional false.
		 */
		public Dependency(JSONArray dependencyJ) throws JSONException {
			_ids = new ArrayList<String>();
			JSONArray bundleIDsJ = dependencyJ.getJSONArray(0);
			for(int i=0; i<bundleIDsJ.length(); i++) {
				_ids.add(bundleIDsJ.getString(i));
			}
			min = dependencyJ.optString(1);
			max = dependencyJ.optString(2);
			_optional = dependencyJ.optBoolean(3);
		}

		public List<String> getIds() {
			return _ids;
		}

		public String getMin() {
			return min;
		}

		public String getMax() {
			return max;
		}
		
		public boolean getOptional() {
			return _optional;
		}
		
		/**
		 * Writes the same four-element layout that the JSON constructor reads, so a dependency
		 * survives a save and load unchanged.
		 */
		public JSONArray getJSON() {
			JSONArray dependencyJ = new JSONArray();
			JSONArray bundleIDs = new JSONArray();
			for(String id : _ids) {
				bundleIDs.put(id);
			}
			dependencyJ.put(bundleIDs);
			dependencyJ.put(getMin());
			dependencyJ.put(getMax());
			dependencyJ.put(getOptional());
			return dependencyJ;
		}
		
	}
}
