/*
 * Defines every console command as an enum constant that pairs a command text and an allowed
 * argument range with an execute method and a help text. A caller picks a constant and calls
 * execute with the console interface, the store driver, the parameters and separate output and
 * error writers. Most commands catch their checked exceptions and print the message to the error
 * writer instead of throwing. All constants share one static current graph: SET GRAPH sets it,
 * UNSET GRAPH clears it, and checkForGraphInitialized and getPrefixesString fill it from the
 * TSC.Defaultgraph config property when it is empty. Several commands reuse others, for example
 * SET GRAPH runs SPARUL, SAVE captures SHOW RULES output, and HELP joins the help of all
 * constants.
 */
package com.calvilia.triplestore.management;

import com.calvilia.triplestore.TripleStoreConnector;
import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.askparser.ParseException;
import com.calvilia.triplestore.askparser.TokenMgrError;
import com.calvilia.triplestore.drivers.DriverFeature;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.TripleStoreUnitCache;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.rule.RuleIndexer;
import com.calvilia.triplestore.sparqlendpoint.AbstractSparqlEndpoint;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.TSCURIStore;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Console commands on an instance of this triple store facade
 */
public enum ConsoleCommands {

	/**
	 * Lists every triple of the current graph through one fixed SELECT over the graph.
	 */
	SHOW_ALL("show all", 0, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			// Inference is on by default and is turned off only when the first parameter contains
			// "-noinf". For example, "show all -noinf" passes false to querySelect.
			boolean inf = (parameters.length > 0) ? !parameters[0].contains("-noinf") : true;
			try {
				Node[][] results = driver.querySelect("SELECT ?s ?p ?o FROM <" + _currentGraph + "> WHERE { ?s ?p ?o .}", _currentGraph, inf);
				// The raw Node rows are wrapped into the SPARQLResult form that printQueryResult
				// expects.
				Util.printQueryResult(ResultMerger.encapsulate(results, false), out);
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			} catch (MalformedQuery e) {
				err.println(e.getMessage());
			} catch (QueryRequestRefused e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nSHOW ALL [ -noinf ]";
			result += "\n\tShows all triples (including inferred) or only explicit.\n\tDon't forget to set graph before.";
			return result;
		}
	},

	SHOW_URI_MAPPINGS("show uri mappings", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// Reads the singleton URI store and prints each wiki URI with the URI it maps to.
			TSCURIStore store = TSCURIStore.getInstance();
			Map<Node, Node> mappings = store.getAllWiki2TSCMappings();
			for (Node wikiURI : mappings.keySet()) {
				out.println(wikiURI.getURI() + " -> " + mappings.get(wikiURI).getURI());
			}
		}

		public String getHelp() {
			String result = "\nSHOW URI MAPPINGS ";
			result += "\n\tShows all URI mappings";
			return result;
		}
	},

	SHOW_RULES("show rules", 0, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			// Flags are found by substring in the first parameter only. "-noexp" does not contain
			// "-exp", so the two explanation filters never switch on together from one flag.
			boolean onlyexp = (parameters.length > 0) ? parameters[0].contains("-exp") : false;
			boolean noexp = (parameters.length > 0) ? parameters[0].contains("-noexp") : false;
			// With parameters, the rule headers and separators are hidden only if "-noverbose" is
			// present. With no parameters, the next check resets this to false, so plain "show
			// rules" prints verbosely.
			boolean noverbose = (parameters.length > 0) ? parameters[0].contains("-noverbose") : true;
			boolean nice = (parameters.length > 0) ? parameters[0].contains("-nice") : false;
			if (parameters.length == 0)
				noverbose = false;
			try {
				// A driver without rule support throws UnsupportedOperationException, which is
				// reported as "no rule support" below.
				List<Rule> rules = driver.getRuleDriver().getAllRules(_currentGraph);
				if (!noverbose)
					out.println("All rules:");
				if (!noverbose)
					out.println("----------------");
				int i = 1;
				for (Rule r : rules) {
					// Explanation rules are recognized only by "EXPLANATION" appearing in their
					// rule URI. The -exp flag keeps only those rules and -noexp drops them.
					if (onlyexp && !r.getRuleURI().contains("EXPLANATION"))
						continue;
					else if (noexp && r.getRuleURI().contains("EXPLANATION"))
						continue;
					
					if (!noverbose)
						out.print(i+". "+r.getRuleURI()+" :\n ");
					// With -nice, the rule driver formats the rule against the current graph;
					// otherwise the rule's native text is printed unchanged.
					out.println(nice ? driver.getRuleDriver().formatRule(r, _currentGraph) : r.getNativeRuleText());
					if (!noverbose)
						out.println("\n--------\n");
					// The counter advances only for printed rules, so the numbering stays
					// consecutive after filtering.
					i++;
				}
			} catch (UnsupportedOperationException e) {
				err.println("Current driver has no rule support.");
			}
		}

		public String getHelp() {
			String result = "\nSHOW RULES [ -exp | -noexp | -noverbose | -nice ]";
			result += "\n\tShows all/only explanation/only domain rules/nicely formatted.\n\tDon't forget to set graph before.";
			return result;
		}
	},

	AUTOSYNC("autosync", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// The whole synchronization is delegated to the console interface, which writes to the
			// same output and error writers.
			mi.doAutoSync(out, err);
		}

		public String getHelp() {
			String result = "\nAUTOSYNC";
			result += "\n\tDoes an auto synchronization with the wiki. Make sure TSC.WikiURL is set.";
			return result;
		}
	},
	
	REWRITE("rewrite", 1, 100) {
		@SuppressWarnings("unchecked")
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// All parameters are rejoined with ',' between them, so a query that contains commas
			// becomes one string again.
			String queryText = Util.join(parameters, 0, ',');
			try {
				// The text is first tried as an ASK query and translated into SPARQL for the
				// current graph. A ParseException sends it down the SPARQL path below instead.
				String[] queryParts = Util.splitASKQuery(queryText);
				String sparqlQuery = mi.getSPARQLEndpointHandler().translateASK(queryParts[0], queryParts[1], _currentGraph);
				out.println();
				out.println(sparqlQuery);
			} catch (ParseException e) {
				// try SPARQL parser
				try {
					// getPrefixesString may fill the current graph from the config, and prepending
					// its prefixes lets the query use wiki namespace prefixes without declaring
					// them.
					String prefixes = getPrefixesString(driver);
					Query origQuery = QueryFactory.create(prefixes + queryText, driver.getQuerySyntax());
					// The parsed query goes through every registered rewriter via the manager,
					// with ASK parameters built from an empty list.
					Query rewrittenQuery = SMWSyncStoreJava.SPARQLRewriterManager.getInstance().fireRewriteQuery(origQuery, AskParams.parseParams(Collections.EMPTY_LIST), _currentGraph);
					out.println(rewrittenQuery.toString(driver.getQuerySyntax()));
				} catch (QueryException e1) {
					err.println(e1.getMessage());
				}
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nREWRITE <ASK/SPARQL query>";
			result += "\n\tApplies the registerd SPARQL rewriters to the query and shows the result. \n\tWorks also for ASK.";
			return result;
		}
	},

	SET_REWRITER("set rewriter", 2, 2) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// The first parameter is a 1-based index, a rewriter's simple class name, or "all".
			// The second parameter turns a rewriter on only when it equals "on", ignoring case;
			// any other value turns it off.
			String classOrIndex = parameters[0].trim();
			boolean on = parameters[1].trim().equalsIgnoreCase("on");
			SMWSyncStoreJava.SPARQLRewriterManager srm = SMWSyncStoreJava.SPARQLRewriterManager.getInstance();			
			try {
			  // A numeric first parameter selects by position. With three rewriters, "2" toggles
			  // the listener at list index 1, while "0" or "4" is rejected.
			  int i = Integer.parseInt(classOrIndex);
			  if (i <= 0 || i > srm.getListeners().size()) {
			  	err.println("Invalid rewriter index. Must between 1 and "+srm.getListeners().size()+"");
			  	return;
			  }
			  srm.getListeners().get(i - 1).setActive(on);
			  out.println("Rewriter [" + srm.getListeners().get(i - 1).getClass().getSimpleName() + "] set to: " + (on ? "ON" : "OFF"));
			} catch (NumberFormatException e) {
    	  // A non-numeric parameter matches simple class names case-insensitively, so every
    	  // rewriter with that name is toggled, and "all" toggles every rewriter.
    	  List<SPARQLRewriter> rewriters = srm.getListeners();
	      boolean found = false;
	      for (SPARQLRewriter r : rewriters) {
	        if ( r.getClass().getSimpleName().equalsIgnoreCase(classOrIndex) ||
	        		 classOrIndex.equalsIgnoreCase("all") ) {
	          r.setActive(on);
	          out.println("Rewriter [" + r.getClass().getSimpleName() + "] set to: " + (on ? "ON" : "OFF"));
	          found = true;
	        }
	      }
	      if (!found)
	        err.println("No rewriter found for '" + classOrIndex + "'");
			}
		}

		public String getHelp() {
			String result = "\nSET REWRITER <rewriter classname or index or 'all'>, on/off";
			result += "\n\tActivates or de-activates a rewriter.";
			return result;
		}
	},	

	SHOW_REWRITERS("show rewriters", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			SMWSyncStoreJava.SPARQLRewriterManager srm = SMWSyncStoreJava.SPARQLRewriterManager.getInstance();
			List<SPARQLRewriter> rewriters = srm.getListeners();
			int i = 1;
			out.println();
			for (SPARQLRewriter r : rewriters) {
				// The printed number equals the 1-based index that SET REWRITER accepts.
				out.println("(" + i + ") " + Util.enlarge(r.getClass().getSimpleName(), " ", 30) + ": " + (r.isActive() ? "on" : "off"));
				i++;
			}
		}

		public String getHelp() {
			String result = "\nSHOW REWRITERS";
			result += "\n\tShows all registered SPARQL rewriters.";
			return result;
		}
	},	
	
	SHOW_NAMESPACES("show namespaces", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			List<WikiNamespace> namespaces = WikiNamespace.getNamespaces();
			for (WikiNamespace wns : namespaces) {
			  // Prints each wiki namespace as "name:ID".
			  out.println(wns.getName()+":"+wns.getNamespaceID());
			}
		}
		public String getHelp() {
			String result = "\nSHOW NAMESPACES";
			result += "\n\tShows all namespaces.";
			return result;
		}
	},
	
	IMPORT_NAMESPACES("import namespaces", 0, 3) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// The URL, user and password each come from the matching positional parameter, or from
			// the config property when that parameter is absent.
			String wikiURL = parameters.length>0 ? parameters[0] : driver.getConfig().getProperty("TSC.WikiURL");
			String wikiUser = parameters.length>1 ? parameters[1] : driver.getConfig().getProperty("TSC.WikiUser");
			String wikiPass = parameters.length>2 ? parameters[2] : driver.getConfig().getProperty("TSC.WikiPassword");
			if (wikiURL == null) {
			  out.println("No wiki URL set. Use option 'TSC.WikiURL'");
			  return;
			}
			// Credentials take the form "user:password". A user without a password gives "user:".
			// A password without a user prints a warning and leaves credentials null.
			String credentials = null;
			if (wikiUser != null)
			  credentials = wikiUser+":";
			if (wikiPass != null) {
				if (wikiUser == null)
				  out.println("Wiki user not set. Use option 'TSC.WikiUser'");
				else
				  credentials += wikiPass;
			}
			try {
				out.println("Importing from: "+wikiURL);
			  // After the namespaces are read from the wiki, SHOW NAMESPACES prints the new list;
			  // it ignores the parameters passed on to it.
			  WikiNamespace.readNamespacesFromWiki(wikiURL, credentials);
			  SHOW_NAMESPACES.execute(mi, driver, parameters, out, err);
			  out.println("done.");
			} catch (IOException e) {
				err.println(e.getMessage());
			}
		}
		public String getHelp() {
			String result = "\nIMPORT NAMESPACES [wiki-URL] [,wiki-User] [,wiki-Pass]";
			result += "\n\tImports all namespaces from the given wiki.";
			return result;
		}
	},	
	
	TRANSLATE(":translate", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			try {
				if (!checkForGraphInitialized(driver, out, err))
					return;
				// The single parameter is split into the ASK query and its printouts, and both
				// parts go to translateASK with the current graph.
				String[] queryParts = Util.splitASKQuery(parameters[0]);
				String sparqlQuery = mi.getSPARQLEndpointHandler().translateASK(queryParts[0], queryParts[1], _currentGraph);
				out.println();
				out.println(sparqlQuery);
			} catch (ParseException e) {
				err.println(e.getMessage());
			} catch (RuntimeException e) {
				err.println(e.getMessage());
			} catch (Exception e) {
				// Every remaining exception is reduced to its message on the error writer.
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\n:translate <ask query> [, <printouts> ]";
			result += "\n\tTranslates a ASK query into SPARQL (incl. rewriting). Don't forget to set graph before.";
			return result;
		}
	},

	ASK(":ask", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			String[] queryParts = Util.splitASKQuery(parameters[0]);
			// Printouts are split on '|', so a second part "?A|?B" becomes the list ["?A", "?B"].
			// An empty second part gives an empty list.
			List<String> printOuts = !queryParts[1].isEmpty() ? Arrays.asList(queryParts[1].split("\\|")) : new ArrayList<String>();
			AskParams askParams = AskParams.parseParams(printOuts);
			try {
				AbstractSparqlEndpoint sparqlEndpoint = mi.getSPARQLEndpointHandler();
				// Wall-clock milliseconds around tryASK are divided by 1000. For example, 1530 ms
				// prints as 1.53 s.
				long start = System.currentTimeMillis();
				SPARQLResult[][] sparqlResults = sparqlEndpoint.tryASK(queryParts[0], _currentGraph, askParams);
				long end = System.currentTimeMillis();
				double dtime = ((double) (end - start)) / 1000;
				Util.printQueryResult(sparqlResults, out);
				out.println("SPARQL query duration: " + dtime + " s");
			} catch (ParseException e) {
				err.println(e.getMessage());
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			} catch (MalformedQuery e) {
				err.println(e.getMessage());
			} catch (QueryRequestRefused e) {
				err.println(e.getMessage());
			} catch (TokenMgrError e) {
				// TokenMgrError has its own catch clause next to the exception catches.
				err.println(e.getMessage());
			} catch (Exception e) {
				// catch unchecked exceptions
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\n:ask <ask query> [| <printouts / parameters> ]";
			result += "\n\tDoes a ASK query. Don't forget to set graph before.";
			return result;
		}
	},

	SPARQL(":sparql", 1, 100) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// Prefixes are built before the query and may fill the current graph from the
			// TSC.Defaultgraph property.
			String prefixes = getPrefixesString(driver);
			try {
				AbstractSparqlEndpoint sparqlEndpoint = mi.getSPARQLEndpointHandler();
				long start = System.currentTimeMillis();
				String queryText = prefixes + Util.join(parameters, 0, ',');
				// No graph check is done here, so the query runs against whatever the current
				// graph is, including null.
				SPARQLResult[][] sparqlResults = sparqlEndpoint.trySPARQL(queryText, _currentGraph, AskParams.parseParams(new ArrayList<String>()));
				long end = System.currentTimeMillis();
				double dtime = ((double) (end - start)) / 1000;
				// A null result is skipped when printing, but the duration is still printed.
				if (sparqlResults != null)
				  Util.printQueryResult(sparqlResults, out);
				out.println("SPARQL query duration: " + dtime + " s");
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			} catch (MalformedQuery e) {
				err.println(e.getMessage());
			} catch (QueryRequestRefused e) {
				err.println(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\n:sparql <sparql query>";
			result += "\n\tExecutes a SPARQL query. Don't forget to set graph before.";
			return result;
		}
	},

	DESCRIBE("describe", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			String prefixes = getPrefixesString(driver);
			try {
				AbstractSparqlEndpoint sparqlEndpoint = mi.getSPARQLEndpointHandler();
				long start = System.currentTimeMillis();
				// A name without ':' gets the prefix "a:" and spaces become underscores, so "Main
				// Page" becomes "a:Main_Page". The name is changed in the caller's parameter array
				// itself.
				if (!parameters[0].contains(":"))
					parameters[0] = "a:"+parameters[0];
				parameters[0] = parameters[0].replace(' ', '_');
				// The subject is put directly into a SELECT of all predicates and objects, so "a:"
				// has to resolve among the prefixes from getPrefixesString for the query to parse.
				SPARQLResult[][] sparqlResults = sparqlEndpoint.trySPARQL(prefixes + " SELECT ?p ?o WHERE { "+parameters[0]+" ?p ?o. }", _currentGraph, AskParams.parseParams(new ArrayList<String>()));
				long end = System.currentTimeMillis();
				double dtime = ((double) (end - start)) / 1000;
				if (sparqlResults != null)
				  Util.printQueryResult(sparqlResults, out);
				out.println("SPARQL query duration: " + dtime + " s");
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			} catch (MalformedQuery e) {
				err.println(e.getMessage());
			} catch (QueryRequestRefused e) {
				err.println(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nDESCRIBE <qname or iri>";
			result += "\n\tRetrieves all property values of the given resource.";
			return result;
		}
	},	

	SPARUL(":sparul", 1, 100) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {			
			String prefixes = getPrefixesString(driver);
			try {
				// The joined and prefixed text is parsed into a SPARUL syntax tree, mapped to a
				// command object, and executed against the driver.
				ASTSparul ast = SparulParser.parse(prefixes + Util.join(parameters, 0, ','));
				SparulCommand.parse(ast).execute(driver);
			} catch (com.calvilia.triplestore.sparulparser.ParseException e) {
				err.println(e.getMessage());
			} catch (UnknownSparulCommand e) {
				err.println(e.getMessage());
			} catch (WrongSparulCommand e) {
				err.println(e.getMessage());
			} catch (com.calvilia.triplestore.sparulparser.TokenMgrError e) {
				err.println(e.getMessage());
			} catch (Exception e) {
				// catch unchecked exceptions
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\n:sparul <sparul command>";
			result += "\n\tDoes a SPARUL command.";
			return result;
		}
	},

	DEACTIVATE_RULE("deactivate rule", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			// The rule driver is checked before use, so a driver without rules gets a message
			// instead of a failure.
			if (driver.getRuleDriver() == null) {
				out.println("No rule driver available.");
				return;
			}
			try {				
				// Angle brackets around the rule URI are stripped, so "<urn:r1>" and "urn:r1"
				// delete the same rule.
				String ruleID = unpackIRI(parameters[0]);
				driver.getRuleDriver().deleteRule(_currentGraph, ruleID);
				out.println("Rule deactivated: " + ruleID);
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nDEACTIVATE RULE <rule uri>";
			result += "\n\tDeactivates a rule.";
			return result;
		}
	},

	ACTIVATE_RULE("activate rule", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			String ruleID = unpackIRI(parameters[0]);
			try {
				// Reactivation takes the rule definition from the rule indexer of the rule parsing
				// endpoint, so it works only when that endpoint exists and still knows the rule.
				if(mi.getRuleParsingEndpointHandler() == null) {
					out.println("No rule endpoint active. Wrong driver or reasoner?");
					return;
				}
				RuleIndexer.RuleNode n = mi.getRuleParsingEndpointHandler().getRuleIndexer().getRule(ruleID, _currentGraph);
				if(n == null) {
					out.println("Can not find rule: " + ruleID);
					return;
				}

				// The stored rule is inserted into the current graph through the driver.
				driver.getRuleDriver().insertRule(_currentGraph, n.getRule());
				out.println("Rule re-activated: " + ruleID);
			} catch (com.calvilia.triplestore.sparulparser.TokenMgrError e) {
				err.println(e.getMessage());
			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nACTIVATE RULE <rule uri>";
			result += "\n\tActivates a rule.";
			return result;
		}
	},

	SAVE_ALL("save all", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			Writer writer = null;
			try {
				String filePath = parameters[0].trim();
				String format = "trix";  // for save all only trix
				filePath = unpackIRI(filePath);
				filePath = filePath.startsWith("file://") ? filePath.substring(7) : filePath;
				filePath = filePath.replace("\\", "/");
				File file = new File(filePath);
				writer = new FileWriter(file);
				// Passes null instead of a graph name, with the format fixed to TriX.
				driver.saveOntology(null, format, writer);
				out.println("Ontology exported to: " + filePath);
				if (driver.getRuleDriver() != null) {
					// Rules are captured by running SHOW RULES with -noverbose into an in-memory
					// buffer rather than to the console.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream(); 
					PrintWriter rulePrinter = new PrintWriter(buffer);
					try {
						SHOW_RULES.execute(mi, driver, new String[] { "-noverbose" }, rulePrinter, err);
						rulePrinter.flush();
						// An empty buffer means there are no rules, so no .rules file is written.
						// The finally block still closes the ontology writer on this early return.
						if(buffer.size() == 0) // dont write rules if none exist.
							return;
						BufferedWriter writer2 = new BufferedWriter(new FileWriter(filePath + ".rules")); 
						writer2.write(buffer.toString());
						writer2.flush();
						writer2.close();
						out.println("Rules exported to: " + filePath + ".rules");
					} catch (IOException e) {
						err.println(e.getMessage());
					}					
				}
			} catch (UnsupportedOperationException e) {
				err.println("Could not export rules: " + e.getMessage());
			} catch (IOException e) {
				err.println(e.getMessage());
			} catch (TripleStoreException e) {
				err.println(e.getMessage());				
			} finally {
				if (writer != null) try { writer.close(); } catch (IOException e) { }
			}
		}

		public String getHelp() {
			String result = "\nSAVE ALL <filepath>";
			result += "\n\tSaves all graphs as TriX file \n\tExample: save all c:/temp/myexport.trix";
			return result;
		}
	},

	SAVE("save", 1, 2) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			Writer writer = null;
			try {
				// With one parameter it is the path and the format defaults to "rdf". With two, as
				// in "save n3, c:/x.n3", the first is the format and the second is the path.
				String filePath = parameters.length > 1 ? parameters[1].trim() : parameters[0].trim();
				String format = parameters.length > 1 ? parameters[0].trim() : "rdf";
				filePath = unpackIRI(filePath);
				filePath = filePath.startsWith("file://") ? filePath.substring(7) : filePath;
				filePath = filePath.replace("\\", "/");
				// The export is written to "<path>.temp" and then moved over the target with
				// REPLACE_EXISTING, so an existing file is replaced only after the whole export
				// has been written.
				String tempFilePath = filePath + ".temp";
				File file = new File(tempFilePath);
				writer = new FileWriter(file);
				driver.saveOntology(_currentGraph, format, writer);
				writer.flush();			
				writer.close();
				// Setting the writer to null after closing it keeps the finally block from closing
				// it a second time.
				writer = null;
				Files.move(file.toPath(), new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
				out.println("Ontology exported to: " + filePath);
				// No separate rules file is written for the ObjectLogic formats ("obl" or
				// "objectlogic", ignoring case).
				boolean isObjectLogic = "obl".equalsIgnoreCase(format) || "objectlogic".equalsIgnoreCase(format);
				if (driver.getRuleDriver() != null && !isObjectLogic) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream(); 
					PrintWriter rulePrinter = new PrintWriter(buffer);
					BufferedWriter writer2 = null;
					try {
						SHOW_RULES.execute(mi, driver, new String[] { "-noverbose" }, rulePrinter, err);
						rulePrinter.flush();
						if (buffer.size() == 0) 
							return; // dont write rules if none exist.			
						// The rules file uses the same temp-then-move pattern, going through
						// "<path>.rules.temp".
						tempFilePath = filePath + ".rules.temp";
						writer2 = new BufferedWriter(new FileWriter(tempFilePath)); 
						writer2.write(buffer.toString());
						writer2.flush();
						writer2.close();
						writer2 = null;
						Files.move(new File(tempFilePath).toPath(), new File(filePath + ".rules").toPath(), StandardCopyOption.REPLACE_EXISTING);
						out.println("Rules exported to: " + filePath + ".rules");
					} catch (IOException e) {
						err.println(e.getMessage());
					} finally {
						if (writer2 != null) try { writer2.close(); } catch (IOException e) { }
					}
				}
			} catch (UnsupportedOperationException e) {
				err.println("Could not export rules: " + e.getMessage());
			} catch (IOException e) {
				err.println(e.getMessage());
			} catch (TripleStoreException e) {
				err.println(e.getMessage());				
			} finally {
				if (writer != null) try { writer.close(); } catch (IOException e) { }
			}
		}

		public String getHelp() {
			String result = "\nSAVE [<format>,]<filepath>";
			result += "\n\tSaves the ontology as file (with rules if available).\n\tFormat may one of: rdf, n3, flogic. Fallback is rdf,\n\tif the driver does not support the given format. \n\tDon't forget to set graph before. \n\tDefault is RDF/XML. \n\tExample: save rdf, c:/temp/myexport.rdf";
			return result;
		}
	},

	SHOW_GRAPHS("show graphs", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			out.println("\nAvailable graphs:\n");
			int i = 1;
			for (String g : driver.getGraphs()) {
				// The printed number equals the 1-based index that SET GRAPH accepts.
				out.println("(" + i + ") " + g);
				i++;
			}
		}

		public String getHelp() {
			String result = "\nSHOW GRAPHS";
			result += "\n\tShows all currently existing graphs.";
			return result;
		}
	},

	RUN("run", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			final String scriptFile = parameters[0];
			// The path is resolved through Util.getModifiableFileLocation, and existence is
			// checked on the resolved file before any thread starts.
			final String scriptFilePath = Util.getModifiableFileLocation(scriptFile);
			File file = new File(scriptFilePath);
			if (!file.exists()) {
				err.println("File '" + scriptFile + "' does not exist.");
				return;
			}
			// The import runs on a new thread, so the console returns at once. Its failures go to
			// the log4j logger, not to the error writer.
			Runnable r = new Runnable() {
				public void run() {
					SMWSyncStoreJava.SparulImporter si = null;					
					try {
						si = new SMWSyncStoreJava.SparulImporter(new File(scriptFilePath));
						si.importCommands(driver);						
					} catch (FileNotFoundException e) {
						Logger.getLogger(ConsoleCommands.class).error(e);
					} finally {
						if (si != null)
							try {
								si.close();
							} catch (IOException e) {
								Logger.getLogger(ConsoleCommands.class).error(e);
							}
					}					
				}
			};
			(new Thread(r)).start();
			// This line only confirms that the thread was started, not that the import finished.
			out.println("Executing SPARUL file: " + scriptFile);
		}

		public String getHelp() {
			String result = "\nRUN < file>";
			result += "\n\tExecutes SPARUL commands from this file.";
			return result;
		}
	},

	SET_GRAPH("set graph", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			try {
				String graph;
				try {
					// A numeric parameter picks a graph from getGraphs by 1-based index. Anything
					// else is taken as a graph IRI with its brackets stripped.
					int i = Integer.parseInt(parameters[0]);
					String[] graphs = driver.getGraphs();
					if (i <= 0 || i > graphs.length) {
						err.println("Invalid graph index");
						return;
					}
					graph = graphs[i-1];
				} catch (NumberFormatException e) {
					graph = unpackIRI(parameters[0]);
				}					
				// The graph is stored before the SPARUL step, because the CREATE command text and
				// SPARUL's prefixes both read the current graph.
				_currentGraph = graph;
				// create graph directly
				String sparulCommand = "CREATE SILENT GRAPH <"+_currentGraph+">";
				// CREATE SILENT GRAPH makes the graph exist in the store. A failure here is
				// printed to the error writer, but the graph stays set and "Graph set" is still
				// printed.
				SPARUL.execute(mi, driver, new String[] { sparulCommand }, out, err);
				out.println("Graph set: " + _currentGraph);
			} catch (UnsupportedOperationException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nSET GRAPH [ <graph uri> | <graph index> ]";
			result += "\n\tSets the current graph, e.g. SET GRAPH <http://wiki> or SET GRAPH 1";
			return result;
		}
	},

	SET_BASE_URI("set base uri", 2, 2) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// Both the graph and the base URI may be given with or without angle brackets.
			String graph = unpackIRI(parameters[0]);
			String baseURI = unpackIRI(parameters[1]);
			try {
				SMWUtil.addBaseURI(driver, graph, baseURI);
				out.println("Set base URI '" + baseURI + "' for graph " + graph);

			} catch (TripleStoreException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nSET BASE URI <graph> <base URI>";
			result += "\n\tSets a (new) base URI for the given graph";
			return result;
		}
	},

	SHOW_BASE_URI("show base uri", 0, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// Without a parameter, every graph's base URI is listed; with one, only that graph's
			// base URI is shown.
			String graph = parameters.length > 0 ? unpackIRI(parameters[0]) : null;
			if (graph == null)
				try {
					List<Util.Tuple<String, String>> baseURIs = SMWUtil.getAllBaseURI(driver);
					out.println();
					out.println("Graph -> Base URI");
					out.println();
					for (Util.Tuple<String, String> t : baseURIs) {
						out.println(t.getArg0() + " -> " + t.getArg1());
					}
				} catch (TripleStoreException e) {
					err.println(e.getMessage());
				}
			else
				try {
					String baseURI = SMWUtil.getBaseURI(driver, graph);
					out.println("Base URI: " + baseURI);
				} catch (TripleStoreException e) {
					err.println(e.getMessage());
				}
		}

		public String getHelp() {
			String result = "\nSHOW BASE URI [<graph>]";
			result += "\n\tShows the base URI for the given graph";
			return result;
		}
	},

	UNSET_GRAPH("unset graph", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			try {
				// After clearing, the next command that needs a graph falls back to
				// TSC.Defaultgraph again through checkForGraphInitialized.
				_currentGraph = null;
				out.println("Graph unset ");
			} catch (UnsupportedOperationException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nUNSET GRAPH";
			result += "\n\tUnsets the current graph";
			return result;
		}
	},

	SET_REASONER("set reasoner", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			try {
				String reasoner = parameters[0];
				// The driver reports unsupported or unknown reasoners by throwing, and both
				// exception types are printed below.
				driver.setReasoner(reasoner);
				out.println("Set reasoner: " + reasoner);
			} catch (UnsupportedOperationException e) {
				err.println(e.getMessage());
			} catch (IllegalArgumentException e) {
				err.println(e.getMessage());
			}
		}

		public String getHelp() {
			String result = "\nSET REASONER <reasoner name>";
			result += "\n\tSets current reasoner (not supported by all drivers).\n\te.g. SET REASONER owl";
			return result;
		}
	},

	SHOW_REASONER("show reasoner", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			out.println("Current reasoner: " + driver.getReasonerName());
		}

		public String getHelp() {
			String result = "\nSHOW REASONER";
			result += "\n\tShows the current reasoner.";
			return result;
		}
	},

	SHOW_UNITCACHE("show unitcache", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			if (!checkForGraphInitialized(driver, out, err))
				return;
			// Prints the unit cache for the current graph only.
			TripleStoreUnitCache.getInstance().printCacheContent(out, _currentGraph);
		}

		public String getHelp() {
			String result = "\nSHOW UNITCACHE";
			result += "\n\tShows the unit cache of current graph. Command is meaningless \n\tif 'cleansemantics' switch is active.";
			return result;
		}
	},

	QUIT("quit", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// nothing to do here
		}

		public String getHelp() {
			String result = "\nQUIT";
			result += "\n\t Terminates the connector. (On remote, this simply terminates the remote console.)";
			return result;
		}

	},

	SHUTDOWN("shutdown", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// The connector is stopped before the message is printed.
			TripleStoreConnector.stop();
			out.println("shutdown now...");
		}

		public String getHelp() {
			String result = "\nSHUTDOWN <clientID>";
			result += "\n\tShuts down the connector with the given client ID.";
			return result;
		}
	},

	VERSION("ver", 0, 0) {
		@SuppressWarnings("unchecked")
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {

			// The version numbers come from the @Version annotation on TripleStoreConnector.
			Version v = TripleStoreConnector.class.getAnnotation(Version.class);
			Class<TripleStoreConnector> clazz = TripleStoreConnector.class;
			// The build number is the package's manifest Implementation-Version, so it prints as
			// "[Bnull]" when no manifest value exists.
			String buildNumber = "[B" + clazz.getPackage().getImplementationVersion() + "]"; 
			out.println("Triplestore Connector (TSC) version " + v.major() + "." + v.minor() + "_" + v.patchlevel() + " "+buildNumber+" (" + v.year() + ")");

			Version driverVersion = driver.getClass().getAnnotation(Version.class);
			out.println("Driver loaded: " + driver.getClass().getSimpleName() + " v" + driverVersion.major() + "." + driverVersion.minor());
			out.println("\nDriver features: ");
			EnumSet<DriverFeature> features = driver.getDriverFeatures();
			for (DriverFeature f : features) {
				out.println(Util.enlarge(f.name(), " ", 20) + "yes");
			}
			// The complement of the supported set lists the unsupported features, so every
			// DriverFeature appears exactly once: first the "yes" ones, then the "no" ones.
			EnumSet<DriverFeature> nofeatures = EnumSet.complementOf(driver.getDriverFeatures());
			for (DriverFeature f : nofeatures) {
				out.println(Util.enlarge(f.name(), " ", 20) + "no");
			}
		}

		public String getHelp() {
			String result = "\nVER";
			result += "\n\tVersion and driver info.";
			return result;
		}
	},

	HELP("help", 0, 0) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {

			// values() returns the constants in declaration order, so the help text follows the
			// order of the constants in this enum.
			for (ConsoleCommands c : ConsoleCommands.values()) {
				out.print(c.getHelp());
			}
			out.println("\n\nNote: These commands are mainly for knowledge debugging purposes\nand not for regular administration.\n");
		}

		public String getHelp() {
			String result = "\nHELP";
			result += "\n\tThis help.";
			return result;
		}
	},

	OPEN("open", 1, 1) {
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			// Outside the remote console this command only prints a notice.
			out.println("Command is only available on remote console.");
		}

		public String getHelp() {
			String result = "\nOPEN <host[:port]>, e.g. open mywiki.foo.com:8080";
			result += "\n\tConnects to another TSC (available only on remote console).";
			return result;
		}
	},

	CONSTRUCT("construct", 1, 100) {
		// A fixed scratch graph holds the constructed triples between the insert and the export.
		static final String TEMP_GRAPH = "urn:secret:internalGraph";
		public void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver, String[] parameters, PrintWriter out, PrintWriter err) {
			String prefixes = getPrefixesString(driver);
			Writer writer = null;
			// Step 1 drops the scratch graph first, so triples left by an earlier run that stopped
			// before its final drop do not leak into this result.
			try {
				// 1. drop internal graph
				executeSparulCommand(driver, "DROP SILENT GRAPH <" + TEMP_GRAPH + ">");
				// 2. create internal graph
				executeSparulCommand(driver, "CREATE SILENT GRAPH <" + TEMP_GRAPH + ">");
				// 3. do insert command to internal graph
				String command = prefixes + "INSERT INTO <" + TEMP_GRAPH + "> " + Util.join(parameters, 0, ',');
				// The user text is appended after "INSERT INTO <graph>", so it has to be a
				// template followed by WHERE. For example, "{ ?s a:p ?o } WHERE { ... }" becomes
				// an insert of those triples into the scratch graph.
				executeSparulCommand(driver, command);
				// 4. export internal graph
				StringWriter stringWriter = new StringWriter();
				writer = new PrintWriter(stringWriter);
				// The scratch graph is exported as RDF into a string buffer, which is printed
				// after the graph is dropped.
				driver.saveOntology(TEMP_GRAPH, "RDF", writer);
				// 5. drop internal graph
				executeSparulCommand(driver, "DROP SILENT GRAPH <" + TEMP_GRAPH + ">");				
				// output
				out.println(stringWriter.getBuffer().toString());
			} catch (com.calvilia.triplestore.sparulparser.ParseException e) {
				err.println(e.getMessage());
			} catch (UnknownSparulCommand e) {
				err.println(e.getMessage());
			} catch (WrongSparulCommand e) {
				err.println(e.getMessage());
			} catch (com.calvilia.triplestore.sparulparser.TokenMgrError e) {
				err.println(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				err.println(e.getMessage());
			} finally {
				if (writer != null) try { writer.close(); } catch (IOException e) { }
			}
		}

		public String getHelp() {
			String result = "\nCONSTRUCT { output-pattern_with_variables } \n\tWHERE { input-pattern with variables including graph specification }";
			result += "\n\tDoes a SPARQL construct command.";
			return result;
		}
	};

	/**
	 * Command text and argument bounds are set once by the constructor and only read through the
	 * getters.
	 */
	private String command;
	private int minArgs, maxArgs;	
	/**
	 * A static field, so the current graph is shared by every constant and by every caller of this
	 * enum.
	 */
	private static String _currentGraph;

	ConsoleCommands(String commandText, int minArgs, int maxArgs) {
		command = commandText;
		this.maxArgs = maxArgs;
		this.minArgs = minArgs;
	}

	public String getCommandText() {
		return command;
	}

  /**
   * Together with getMaxArgs, this gives the allowed range of parameter counts, such as 1 to 100
   * for query commands.
   */
  public int getMinArgs() {
		return minArgs;
	}

	public int getMaxArgs() {
		return maxArgs;
	}

	/**
	 * Each implementation writes normal output to out and messages to err.
	 */
	public abstract void execute(ConsoleCommandInterface mi, ITripleStoreDriver driver,  String[] parameters,  PrintWriter out,  PrintWriter err);

	
	/**
	 * Returns a help block that starts with a newline, so HELP can print the blocks one after
	 * another.
	 */
	public abstract String getHelp();

	/**
	 * Echoes the command to System.out rather than to the console writer, then parses and executes
	 * it. Unlike SPARUL, it throws instead of printing errors.
	 */
	private final static void executeSparulCommand(ITripleStoreDriver driver, String sparulText) throws com.calvilia.triplestore.sparulparser.ParseException,
			com.calvilia.triplestore.sparulparser.TokenMgrError, TripleStoreException, UnknownSparulCommand, WrongSparulCommand {
		System.out.println(sparulText);
		ASTSparul ast = SparulParser.parse(sparulText);
		SparulCommand.parse(ast).execute(driver);
	}

	/**
	 * Has a side effect: when no graph is set, it fills the current graph from TSC.Defaultgraph.
	 */
	private final static String getPrefixesString(ITripleStoreDriver driver) {
		// determine prefixes
		String prefixes = "";
		// take existing namespace prefixes		
		if (_currentGraph == null)
			_currentGraph = driver.getConfig().getProperty("TSC.Defaultgraph");
		if (_currentGraph != null) {
			List<WikiNamespace> namespaces = WikiNamespace.getNamespaces();
			for (WikiNamespace wns : namespaces) {
				prefixes += "PREFIX " + wns.getName().toLowerCase() + ": <"+_currentGraph+wns.getNamespaceSuffix()+"> ";
			}
		}
		// add standard prefixes
		prefixes += "PREFIX rdf: <" + Namespace.RDF_NS + "> ";
		prefixes += "PREFIX rdfs: <" + Namespace.RDFS_NS + "> ";
		prefixes += "PREFIX owl: <" + Namespace.OWL_NS + "> ";
		prefixes += "PREFIX xsd: <" + Namespace.XSD_NS + "> ";
		return prefixes;
	}

	/**
	 * Returns true only when a graph is set, or can be taken from TSC.Defaultgraph, and the driver
	 * reports it as initialized. Otherwise it prints the reason and returns false.
	 */
	private static boolean checkForGraphInitialized(ITripleStoreDriver driver, PrintWriter out, PrintWriter err) {
		if (_currentGraph == null) {
			String defaultGraph = driver.getConfig().getProperty("TSC.Defaultgraph");
			if (defaultGraph == null) {
			  out.println("Set default GRAPH before. e.g. SET GRAPH http://wiki");
			  return false;
			}
			// The default becomes the current graph here, so later commands skip the lookup.
			_currentGraph = defaultGraph;
		}
		// The graph stays set even when it is not initialized, so this check runs again on every
		// call.
		if (!driver.isInitialized(_currentGraph)) {
			err.println(_currentGraph + " is not initialized.");
			return false;
		}
		return true;
	}
	
	private static String unpackIRI(String parameter) {
		String iri = parameter.trim();
		if (iri.startsWith("<") && iri.endsWith(">"))
			iri = iri.substring(1, iri.length() - 1);
		return iri;
	}
}
