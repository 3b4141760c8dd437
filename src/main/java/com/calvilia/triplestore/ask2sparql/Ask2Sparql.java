package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.askparser.ASTAsk;
import com.calvilia.triplestore.askparser.ASTCategoryValue;
import com.calvilia.triplestore.askparser.ASTConjunction;
import com.calvilia.triplestore.askparser.ASTInstance;
import com.calvilia.triplestore.askparser.ASTNamespaceValue;
import com.calvilia.triplestore.askparser.ASTNode;
import com.calvilia.triplestore.askparser.ASTProperty;
import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.askparser.AskTreeConstants;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiNamespace;
import com.calvilia.triplestore.util.WikiVocabulary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Turns a parsed ask tree into SPARQL text. The per-query fields are set in toSPARQL, which the
 * helper methods rely on.
 */
public class Ask2Sparql {
	
	private static final String INSTANCE_VAR_WITHOUT_QM = "_X_";
	private static final String INSTANCE_VAR = "?" + INSTANCE_VAR_WITHOUT_QM;
	// mapping from property titles to data types
	private Map<String, PropertyType> _propTypes;
	// modifiers for sparql
	private SPARQLModifier _sparqlModifier; 
	private String lang = "en";
	// the list of variables which have to be selected
	private List<String> _selectedVars;
	// list of additional disjunctions
	private List<SPARQLConstraint> _allDisjunctions;
	// root node for the ask expression
	private ASTAsk rootNode;
	// if this is a simple query for a single instance
	private boolean _askSingleInstance = false, _onlySingleInstance = false;
	// the parameter for the curent query
	private AskParams askParams;
	// the base URI to use for translated Semantic MediaWiki properties
	private String baseURI;
	
	public Ask2Sparql(ASTAsk rootNode, String lang) {
		this.rootNode=rootNode;
		this.lang=lang;
	}
	
	public String toSPARQL(String baseURI, Map<String, PropertyType> propTypes, AskParams params, SPARQLModifier sparqlModifier, String namespaces) {
		this.baseURI = baseURI;
		this._propTypes = propTypes;
		this.askParams = params;
		this._sparqlModifier = sparqlModifier;
		this._selectedVars = new ArrayList<String>();
		this._allDisjunctions = new ArrayList<>();
		
		// change to DNF (if required)
		AskTreeTransformator.toDNF(rootNode);
		
		// convert each disjunction clause 
		for (int i=0; i<rootNode.jjtGetNumChildren(); i++) {
			ASTNode n = (ASTNode) rootNode.jjtGetChild(i);
			switch (n.getId()) {
				case AskTreeConstants.JJTCONJUNCTION:
					// parse the disjunction recursively... 
					parseDisjunction((ASTConjunction)n, 0);
					break;
				default:
					break;
			}
		}
		// if no instance selected, add to selection 
		if (!_askSingleInstance)
			_selectedVars.add(INSTANCE_VAR_WITHOUT_QM);
		
		//adding printouts to sparql query
		Map<String, List<AskPrintout>> po_map= askParams.getPrintOutMap();
		for (AskPrintout po: askParams.getPrintOuts()){
			// A path that appears more than once in the printout map gets one numbered variable
			// per occurrence. For example, "Population" listed twice gives "Population$0" and
			// "Population$1". Names already present are skipped so SELECT lists each one once.
			if (po_map.containsKey(po.getVariablePath())&& po_map.get(po.getVariablePath()).size()>1) {
				for (int i = 0; i < po_map.get(po.getVariablePath()).size(); i++) {
					String selectedvariable=po.getVariablePath()+"$"+i;
					if (!_selectedVars.contains(selectedvariable))
						_selectedVars.add(selectedvariable);							
				}
			}
			else {
				String selectedvariable=po.getVariablePath();
				if (!_selectedVars.contains(selectedvariable))
					_selectedVars.add(selectedvariable);	
			}
		}
			
		// add prefixes of global SPARQL query
		String prefixesStr = "";
		// A caller-supplied namespaces string replaces the default prefixes completely. The
		// modifier's prefixes are appended in both cases.
		if (namespaces!=null) {
			prefixesStr += namespaces;
		} else {
			prefixesStr += "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
					+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
					+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> ";
		}
		prefixesStr+=_sparqlModifier.getAdditionalPrefixes();
		
		// add selected variables
		String variablesStr = "";
		for (String v: _selectedVars)
			variablesStr+=" " + generateSPARQLVariable(v);
		
		//adding triples to sparql query
		addAdditionalTriples();
		
		// implement disjunction...
		String whereCond = "";
		boolean firstclause = true;
		for (SPARQLConstraint constraint : _allDisjunctions) {
			String union_stmt = (!firstclause) ? " UNION " : "";
			String triple = "";
			if (constraint// has triple relations (property constraints)
					.hasTripleConstraints()) {
				triple += "\t" + union_stmt + "{ "
						+ constraint.getTripleConstraints() 
						+ " ";  
				whereCond += triple + constraint.serializeFilters() + " } \n";
			//  here we have property comparisons, so we must introduce an additional triple variable
			} else if (constraint.hasFilters()) {
				triple = "\t" 
						+ union_stmt + "{ " 
						+ INSTANCE_VAR + " "
						+ "?_P_ ?_V_ . ";
						whereCond += triple + constraint.serializeFilters() + " } \n";
			// here we only have instances constraints
			} else if (_onlySingleInstance) {
				// Only the first instance is used, written as a bare IRI without braces, because
				// it becomes the DESCRIBE target.
				String instance = constraint.getInstances().iterator().next();
				
				String[] uriParts = NamespaceTransformer.parsePrefixedTitle(instance, lang);
				triple += "\t<"+baseURI+uriParts[0]+uriParts[1]+">";
				whereCond += triple + constraint.serializeFilters();

			//  get all possible instances of the current constraint 
			} else {
				Collection<String> instances = constraint.getInstances();
				for (String instance: instances) {
					String[] uriParts = NamespaceTransformer.parsePrefixedTitle(instance, lang);
					triple += "\t" 
							+ union_stmt + "{ "
							+ "<" + baseURI + uriParts[0]+uriParts[1] + ">";
					// After the first instance, each further instance is joined by UNION.
					union_stmt = " UNION ";
				}
				whereCond += triple + constraint.serializeFilters() + " } \n";
			}
			firstclause = false;
		}
		
		// limit, offset and ordering
		String limit = (askParams.getLimit()!=-1) ? "LIMIT "+askParams.getLimit() : "";
		String offset = (askParams.getOffset()!=-1) ? "OFFSET "+askParams.getOffset() : "";
		String orders = "";
		// explicit sorts always produce an ORDER BY clause
		if (askParams.getSorts().size()>0 && _selectedVars.size()>0)
			orders = "ORDER BY " + askParams.getAllOrders(_selectedVars);
		// otherwise order only if the results may be merged
		else orders = (askParams.shouldBeMerged()!=AskParams.ExtBoolean.FALSE && _selectedVars.size()>0)
					? "ORDER BY " + askParams.getAllOrders(_selectedVars) 
					: "";
		// put the whole thing together
		String sparqlQueryText;
		// no variables selected and only a single instance given: describe that instance
		if (_selectedVars.size()==0 && _onlySingleInstance) {
			sparqlQueryText = prefixesStr + "\n"
					+ "DESCRIBE " + whereCond; 
		} else if (_selectedVars.size()==0 && _askSingleInstance) {
			sparqlQueryText = prefixesStr + "\n"
					+ "ASK { \n" + whereCond + " } ";
		} else {
			sparqlQueryText = prefixesStr + "\n"
					+ "SELECT DISTINCT " + variablesStr + "\n "
					+ "WHERE { \n" + whereCond + " } " 
					+ orders + " " + limit + " " + offset; 
		}
		
		// modifications to query and return it:
		sparqlQueryText = sparqlQueryText.replaceAll("@@([cC])ategory@@", "$1ategory");
		sparqlQueryText = sparqlQueryText.replaceAll("@@([cC])oncept@@", "$1oncept");
		sparqlQueryText = sparqlQueryText.replaceAll("@@([oO])r@@", "$1r");
		return sparqlQueryText;
	}
	
	// additional triples for printouts
	private void addAdditionalTriples(){
		Map<String, List<AskPrintout>> po_map= askParams.getPrintOutMap();
		String categoryToken=WikiVocabulary.CATEGORY.getTranslation(lang);

		int i=0;
		for (AskPrintout po: askParams.getPrintOuts()) {
			if (po.getSelectedVariable().equalsIgnoreCase(categoryToken))
				if (po_map.get(po.getVariablePath()).size()>1) {
					for (SPARQLConstraint c : _allDisjunctions) {
						c.addTriple(INSTANCE_VAR, "rdf:type", " ?" + Util.encodeAsAlphanumeric(categoryToken + "$" +i), true);
						i++;
					}
				} else {
					for (SPARQLConstraint c : _allDisjunctions) {
						c.addTriple(INSTANCE_VAR, "rdf:type", " ?" + categoryToken, true);
					}
				}
		}
	}

	/**
	 * 
	 * @param c the disjunction to parse
	 * @param pathlevel the nesting level of the property path
	 */
	private void parseDisjunction(ASTConjunction c, int pathlevel) {
		SPARQLConstraint cnst = new SPARQLConstraint(baseURI, _propTypes, lang,_sparqlModifier);
		_allDisjunctions.add(cnst);
		
		// add triples for destructured variables
		List<String> variablePaths = new ArrayList<>();
		// Category selections are skipped here because addAdditionalTriples handles them.
		// variablePaths keeps triples for the same path from being created twice in one
		// conjunction.
		for (AskSelection po: askParams.getUncontainedSelections()) {
			if (po.getSelectedVariable().equalsIgnoreCase(WikiVocabulary.CATEGORY.getTranslation(lang)))
				continue; // category will be processed separately
			else {
				if(!variablePaths.contains(po.getVariablePath()))
					createTriplesFromSelections(c, cnst, po);
				variablePaths.add(po.getVariablePath());
			}
		}
		
		for (int i=0; i<c.jjtGetNumChildren(); i++) {
			ASTNode node = (ASTNode) c.jjtGetChild(i);
			switch (node.getId()) {
				case AskTreeConstants.JJTINSTANCE:
					ASTInstance inst = (ASTInstance)node;
					// regular expression on the instance name?
					if (inst.getInstance().contains("*")) {
						ASTPropertyValue v = new ASTPropertyValue(-1);
						v.setValue(inst.getInstance());
						cnst.addFilter(INSTANCE_VAR, "~", v, PropertyType._str, lang);
					// or a direct instance (this means that we have to shift to a simple SELECT $X ..., or
					// even a DESCRIBE)
					} else {
						// A plain instance sets both flags. Any namespace, category or property
						// child clears _onlySingleInstance, so DESCRIBE is produced only when
						// nothing else constrains the instance.
						_askSingleInstance = true;
						_onlySingleInstance = true;
						cnst.addInstance(INSTANCE_VAR, inst.getInstance());
					}
					break;
				case AskTreeConstants.JJTNAMESPACEVALUE:
					ASTNamespaceValue instn = (ASTNamespaceValue)node;
					cnst.addNamespace(INSTANCE_VAR, instn.getNamespace());
					_onlySingleInstance = false;
					break;
				case AskTreeConstants.JJTCATEGORYVALUE:
					ASTCategoryValue cat = (ASTCategoryValue)node;
					cnst.addTriple(INSTANCE_VAR, "rdf:type", Util.createIRI(baseURI, WikiNamespace.CATEGORY, cat.getTitle()), false);
					_onlySingleInstance = false;
					break;
				case AskTreeConstants.JJTPROPERTYVALUE:
					_onlySingleInstance = false;
					ASTPropertyValue v = (ASTPropertyValue)node;
					String propertyTitle = v.getProperty().getTitle();
					
					List<AskPrintout> selectedPrintout = getSelectedPrintoutsForPath(propertyTitle);
					boolean isSelected=selectedPrintout.size() > 0;
					String propertyIRI = createPropertyIRI(propertyTitle, baseURI, lang);
					// "+" binds the property to its variable or variables without a filter. "-"
					// adds the same triple plus a negation filter. Any other non-null value is a
					// comparison. A null value means a nested query, which recurses one path level
					// deeper from the variable that addConstraint returns.
					if (v.getValue()!=null && v.getValue().equals("+")) {
						if(selectedPrintout.size() > 1)
							for (int j = 0; j < selectedPrintout.size(); j++) {
								cnst.addTriple(INSTANCE_VAR, propertyIRI, generateSPARQLVariable(propertyTitle, j), false);
							}
						else 
							cnst.addTriple(INSTANCE_VAR, propertyIRI, generateSPARQLVariable(propertyTitle), false);
					} else if (v.getValue()!=null && v.getValue().equals("-")) {
						if (selectedPrintout.size() > 1)
							for (int j = 0; j < selectedPrintout.size(); j++) {
								cnst.addTriple(INSTANCE_VAR, propertyIRI, generateSPARQLVariable(propertyTitle,j) , false);
								cnst.addNegationFilter(generateSPARQLVariable(propertyTitle,j));
							}
						else {
							cnst.addTriple(INSTANCE_VAR, 
									Util.createIRI(baseURI, WikiNamespace.PROPERTY, propertyTitle), 
									generateSPARQLVariable(propertyTitle), 
									false);
							cnst.addNegationFilter(generateSPARQLVariable(propertyTitle));
						}					} else if (v.getValue()!=null) {
						// A selected property with a comparison binds the selected variable. With
						// several printouts, the filter goes on a separate "_$$" variable, so each
						// numbered variable still gets its own triple. Before encoding, the names
						// are "Population$0" and "Population_$$$0".
						if (isSelected) { // comparison for which we have a corresponding selection => create a new variable (from the name of the property)
							PropertyType ptype = _propTypes.get(v.getProperty().getTitle());
							if (ptype == PropertyType._wpg) { 
									if (selectedPrintout.size() > 1) { // if selected printout contains this property more that once
										for (int j = 0; j < selectedPrintout.size(); j++) {
											String newVar = generateSPARQLVariable(propertyTitle, j); 
											String newVar_constraint = generateSPARQLVariable(propertyTitle + "_$$", j); 
											cnst.addTriple(INSTANCE_VAR, propertyIRI,	newVar, false);							
											cnst.addTriple(INSTANCE_VAR, propertyIRI,	newVar_constraint, false);
											cnst.addFilter(newVar_constraint, v.getProperty().getComparator(), v, PropertyType._wpg, lang);
										}
									} else { 
										String newVar = generateSPARQLVariable(propertyTitle); 
										cnst.addTriple(INSTANCE_VAR,
												Util.createIRI(baseURI, WikiNamespace.PROPERTY, propertyTitle), 
												newVar,
												false);
										cnst.addFilter(newVar, v.getProperty().getComparator(), v, PropertyType._wpg, lang);
									}
							}
							else if (selectedPrintout.size() > 1) { // if selected printout contains this property more that once
								for (int j = 0; j < selectedPrintout.size(); j++) {
									String newVar = generateSPARQLVariable(propertyTitle, j); 
									String newVar_constraint = generateSPARQLVariable(propertyTitle + "_$$", j); 
									cnst.addTriple(INSTANCE_VAR,
											Util.createIRI(baseURI, WikiNamespace.PROPERTY, propertyTitle), 
											newVar,
											false);
									cnst.addTriple(INSTANCE_VAR,
											Util.createIRI(baseURI, WikiNamespace.PROPERTY, propertyTitle), 
											newVar_constraint,
											false);
									cnst.addFilter(newVar_constraint, v.getProperty().getComparator(), v, ptype, lang);	
								}
							} else {
								String newVar = generateSPARQLVariable(propertyTitle); 
								cnst.addTriple(INSTANCE_VAR,
										Util.createIRI(baseURI, WikiNamespace.PROPERTY, propertyTitle), 
										newVar,
										false);
								cnst.addFilter(newVar, v.getProperty().getComparator(), v, ptype, lang);
							}
						} else {// no selection for this property: add a plain constraint
							cnst.addConstraint(INSTANCE_VAR, v.getProperty(), v, false, null, pathlevel, isSelected);
						}
					} else {
						String var =
								cnst.addConstraint(INSTANCE_VAR, v.getProperty(), v, false, null, pathlevel, isSelected);
						_parseDisjunction(var, cnst, v, propertyTitle, pathlevel+1);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Creates the triples to restrict the result variables to the subject within the triple store.
	 * In particular, the path of properties is split into single triples and the title of a property
	 * is used to generate a variable from.
	 */
	private void createTriplesFromSelections(ASTNode c, SPARQLConstraint cnst, AskSelection po) {
		// Selecting the instance variable itself needs no triple.
		if (po.getSelectedVariable().equals(INSTANCE_VAR_WITHOUT_QM))
			// we only have one variable (the instance itself)
			return;
		
		// property paths are processed fragment by fragment
		if (po.isSubselection()) {
			String var = INSTANCE_VAR;
			ASTNode parent = c;
			boolean trackDownPropertyConstraints = true;
			for (int i=0; i<po.getVariablesPathLength(); i++) {
				// We first need to find out whether there is a corresponding property constraint for this property.
				// if it is such, then we use it instead of re-implementing it 
				ASTPropertyValue propertyConstraint = null;
				// track down for a corresponding property constraint, only if we have not yet found a mismatching
				// property constraint earlier in the path
				if (trackDownPropertyConstraints)
					propertyConstraint = hasPropertyConstraint(parent, po.getSelectionFragment(i));
				// No property constraint here, or we have already been down a wrong path => find a new property and add to var list
				if (propertyConstraint==null) {
					String nextVar = null;
					// The printout map is keyed by the path up to and including fragment i.
					List<AskPrintout> selectedVars = askParams.getPrintOutMap().get(po.getVariablePathTo(i+1));
					String propertyIRI;
					if (po.getSelectionFragment(i).equals(WikiVocabulary.CATEGORY.getTranslation(lang)))
						propertyIRI = "rdf:type";
					else
						propertyIRI = createPropertyIRI(po.getSelectionFragment(i), baseURI, lang);
					// When the path prefix has several printouts, one triple per index is added.
					// var keeps the last index's variable, so later fragments chain from that one.
					if (selectedVars!=null && selectedVars.size()>1) {
						for (int j = 0; j < selectedVars.size(); j++) {
							nextVar = generateSPARQLVariable(po.getVariablePathTo(i+1), j);
							cnst.addTriple(var, propertyIRI, nextVar, po.isLastFragment(i));
						}
					}
					else {
						nextVar = generateSPARQLVariable(po.getVariablePathTo(i+1));
						cnst.addTriple(var, propertyIRI, nextVar, po.isLastFragment(i));
					}
					var = nextVar;	
					trackDownPropertyConstraints = false;
				// we already have a property constraint => use it and track down for further property constraints
				} else {
					String nextVar = generateSPARQLVariable(po.getSelectionFragment(i));
					var = nextVar;
					// A reused constraint names the variable from the fragment alone, not the
					// whole path. The search continues in its first child, or stops through the
					// null check in hasPropertyConstraint when the constraint has no children.
					parent = (propertyConstraint.jjtGetNumChildren()>0) ? (ASTNode) propertyConstraint.jjtGetChild(0) : null;
				}
			}
		} else {
			// A triple is added only if this conjunction does not already constrain the selected
			// property directly.
			boolean hasConstraintForProperty = hasPropertyConstraint(c, po.getSelectedVariable())!=null; 
			if (!hasConstraintForProperty) {
				List<AskPrintout> selectedVars = askParams.getPrintOutMap().get(po.getSelectedVariable());
				if(selectedVars!=null && selectedVars.size()>1)
					for (int j = 0; j < selectedVars.size(); j++) 
						cnst.addTriple(INSTANCE_VAR, 
								Util.createIRI(baseURI, WikiNamespace.PROPERTY, po.getSelectedVariable()), 
								generateSPARQLVariable(po.getSelectedVariable(),j), 
								true);
				else 
					cnst.addTriple(INSTANCE_VAR, 
							Util.createIRI(baseURI, WikiNamespace.PROPERTY, po.getSelectedVariable()), 
							generateSPARQLVariable(po.getSelectedVariable()), 
							true);
			}
		}
	}


	/**
	 * Walks a nested query. var is the subject of this nesting level, and the path grows by "."
	 * plus the property title, such as "Author.Name", to match printouts.
	 */
	private void _parseDisjunction(String var, SPARQLConstraint cnst, ASTNode c, String variablePath, int pathlevel) {
		for (int i=0; i<c.jjtGetNumChildren(); i++) {
			ASTNode node = (ASTNode) c.jjtGetChild(i);
			switch (node.getId()) {
			case AskTreeConstants.JJTCONJUNCTION:
				_parseDisjunction(var, cnst, (ASTNode)c.jjtGetChild(0), variablePath, pathlevel+1);
				break;
			case AskTreeConstants.JJTINSTANCE:
				ASTInstance inst = (ASTInstance)node;
				if (inst.getInstance().contains("*")) {
					ASTPropertyValue v = new ASTPropertyValue(-1);
					v.setValue(inst.getInstance());
					cnst.addFilter(var, "~", v, PropertyType._str, lang);
				} else {
					cnst.addInstance(var, inst.getInstance());
				}
				break;
			case AskTreeConstants.JJTNAMESPACEVALUE:
				ASTNamespaceValue instn = (ASTNamespaceValue)node;
				cnst.addNamespace(var, instn.getNamespace());
				break;
			case AskTreeConstants.JJTCATEGORYVALUE:
				ASTCategoryValue cat = (ASTCategoryValue)node;
				cnst.addTriple(var, "rdf:type", Util.createIRI(baseURI, WikiNamespace.CATEGORY, cat.getTitle()), false);
				break;
			case AskTreeConstants.JJTPROPERTYVALUE:
				ASTPropertyValue v = (ASTPropertyValue)node;
				variablePath+= "."+v.getProperty().getTitle();
				List<AskPrintout> selectedPrintout =getSelectedPrintoutsForPath(variablePath);
				boolean isSelected=selectedPrintout.size() > 0;
				String propertyIRI =  createPropertyIRI(v.getProperty(), baseURI, lang);
				if (v.getValue()!=null && v.getValue().equals("+")) {
					if(selectedPrintout.size() > 1)
						for (int j = 0; j < selectedPrintout.size(); j++) {
							String variable = generateSPARQLVariable(variablePath,j); 
							cnst.addTriple(var, propertyIRI, variable, false);
							}
					else {
						String variable = generateSPARQLVariable(variablePath); 
						cnst.addTriple(var, propertyIRI, variable, false);
					}
				} else if (v.getValue()!=null && v.getValue().equals("-")) {
					if (selectedPrintout.size() > 1)
						for (int j = 0; j < selectedPrintout.size(); j++) {
							String variable = generateSPARQLVariable(variablePath,j);
							cnst.addTriple(var, propertyIRI, variable , false);
							cnst.addNegationFilter(variable);
						}
					else {
						String variable = generateSPARQLVariable(variablePath);
						cnst.addTriple(var, propertyIRI, variable , false);
						cnst.addNegationFilter(variable);
					}
				} else if (v.getValue()!=null) {
					if(selectedPrintout.size() > 1)
						for (int j = 0; j < selectedPrintout.size(); j++) {
							String variable = generateSPARQLVariable(variablePath,j);
							cnst.addConstraint(var, v.getProperty(), v, false, variable, pathlevel, isSelected);
						}
					else {
						String variable = generateSPARQLVariable(variablePath);
						cnst.addConstraint(var, v.getProperty(), v, false, variable, pathlevel, isSelected);
					}
				} else {
					String variable = generateSPARQLVariable(variablePath);
					String nvar = cnst.addConstraint(var, v.getProperty(), v, false, variable, pathlevel, isSelected);
					_parseDisjunction(nvar, cnst, v, variablePath, pathlevel+1);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Finds a property-value child node with the provided title and returns it.
	 * @param node the ASTNode to inspect (only top-level search)
	 * @param value the title of the property to search for
	 * @return the found ASTProperyValue (sub-)node or null
	 */
	private ASTPropertyValue hasPropertyConstraint(ASTNode node, String value) {
		if (node == null) {
			return null;
		} else {
			for (int i=0; i<node.jjtGetNumChildren(); i++) {
				if (node.jjtGetChild(i) instanceof ASTPropertyValue) {
					ASTPropertyValue n = (ASTPropertyValue)node.jjtGetChild(i);
					if (value.equals(n.getProperty().getTitle()))
						return n;
				}
			}
			return null;
		}
	}
	
	/**
	 * Translates the provided variable name into a conform version of the name using the
	 * the {@link Util#encodeAsAlphanumeric(String)} method.
	 * @param variableName the variable name to translate
	 * @return a conform version of the varialbe name
	 */
	private String generateSPARQLVariable(String variableName) {
		return "?"+Util.encodeAsAlphanumeric(variableName);
	}
	
	/**
	 * The index is appended before encoding, so ("Population", 1) encodes "Population$1".
	 */
	private String generateSPARQLVariable(String variableName, int index) {
		return "?"+Util.encodeAsAlphanumeric(variableName + "$" + index);		
	}

	/**
	 * Only exact path matches count. The size of the result decides between a single variable and
	 * numbered variables.
	 */
	private List<AskPrintout> getSelectedPrintoutsForPath(String variablePath){
		List<AskPrintout> result = new ArrayList<>();
		for (AskPrintout po: askParams.getPrintOuts()){
			if (po.getVariablePath().equals(variablePath)){
				result.add(po);
			}
		}
		return result;
	}
	
	public static String createPropertyIRI(ASTProperty property, String baseURI, String lang) {
		String propertyTitle=property.getTitle();
		// The "rdfs:" and "rdf:" results are prefixed names. They resolve only if the prefix
		// string in toSPARQL declares those prefixes.
		if (propertyTitle.equals(WikiVocabulary.SUBPROPERTY_OF.getTranslation(lang).replace(' ', '_')))
			return "rdfs:subPropertyOf";
		else if  (propertyTitle.equals(WikiVocabulary.CATEGORY.getTranslation(lang))){
			return "rdf:type";
		}
		return Util.createIRI(baseURI, WikiNamespace.PROPERTY, property.getTitle());
	}
	
	/**
	 * This must match the ASTProperty overload. The subproperty title is compared with spaces
	 * turned into underscores, and the category title is compared as is.
	 */
	public static String createPropertyIRI(String propertyTitle, String baseURI, String lang) {
		if (propertyTitle.equals(WikiVocabulary.SUBPROPERTY_OF.getTranslation(lang).replace(' ', '_')))
			return "rdfs:subPropertyOf";
		else if  (propertyTitle.equals(WikiVocabulary.CATEGORY.getTranslation(lang))){
			return "rdf:type";
		}
		return Util.createIRI(baseURI, WikiNamespace.PROPERTY, propertyTitle);
	}
}
