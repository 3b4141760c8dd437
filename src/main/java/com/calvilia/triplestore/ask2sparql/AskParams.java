/*
 * Turns the non-question parameters of an Ask query into one object that is used when building
 * SPARQL. parseParams walks each raw string once. It splits the string at '=' and routes it by
 * name to printouts, sorts, paging values, dataspace and graph lists, flags, metadata or policy
 * values. It then calls the private constructor, which works out the selections that are not
 * nested under a longer printout path. getAllOrders later turns the sorts, the single sort
 * direction and any other selected variables into ORDER BY terms. The policy (TP) values are the
 * only fields with setters, so they may be replaced after parsing.
 */
package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.ask2sparql.AskPrintout.MetadataRequest;
import com.calvilia.triplestore.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjena.atlas.json.JSON;

/**
 * Repository of the parameters in an Ask query, except for the Rule items (questions).<br> 
 * 1) Printouts, like <br>
 *    ?Press Release.language<br>
 * 2) Free text that is not a Rule item => the Query's main label<br>
 * 3) Named Parameters, like <br>
 *    order=asc<br>
 *    limit=2
 */
public class AskParams {	
	
	/**
	 * NOTSET records that the parameter never appeared, so callers can tell an explicit TRUE or
	 * FALSE from the default.
	 */
	public enum ExtBoolean {TRUE,FALSE,NOTSET}

	private enum SortOrder{ASC, DESC};
	
	// all the parameters of the ASK query (except Rule items)
	
	private Map<String, List<AskPrintout>> printOutsMap;
	/**
	 * Printouts in the order they appeared; printOutsMap holds the same objects keyed by the
	 * variable string built in parseParams, with one list per key so repeated variables are all
	 * kept.
	 */
	private List<AskPrintout> printOuts;
	/**
	 * Printouts and sorts whose path is not a strict prefix of some other printout's path; filled
	 * once by the constructor.
	 */
	private List<AskSelection> unContainedSelections;
	
	/**
	 * -1 when the parameter was absent or its value was not an integer.
	 */
	private int limit;
	private int offset;
	private List<AskSelection> sorts;
	/**
	 * One direction for every sort term and for every extra variable in getAllOrders; parseParams
	 * never leaves it null.
	 */
	private SortOrder order;
	private ExtBoolean merged;
	private List<String> dataSpaces;
	private List<String> graphs;
	private ExtBoolean reasoning;
	private MetadataRequest metadata;	
	private String baseURI;
	
	// extracted parameters for TP use
	
	private String tpid;
	/**
	 * String form of each key and value of the JSON object given as policyparams; null unless that
	 * parameter or setTPParams supplied it.
	 */
	private Map<String, String> tpParams;
	private String tpVar;
	
	// the raw version of the parameters; original names and values
	
	private Map<String, String> rawParams = new HashMap<String, String>();
	
	private AskParams(Map<String, List<AskPrintout>> printOutsMap, List<AskPrintout> printOuts, String mainlabel, int limit, int offset, 
			List<AskSelection> sorts, SortOrder order, ExtBoolean merged, List<String> dataSpaces, List<String> graphs, ExtBoolean reasoning, 
			MetadataRequest metadata, String baseURI, String tpid, Map<String, String> tpParams, String tpVar, Map<String, String> rawParams)
	{
		// The delegated constructor resets tpid and tpParams to null, so these assignments must
		// come after it.
		this(printOutsMap, printOuts, mainlabel, limit, offset, sorts, order, merged, dataSpaces, graphs, reasoning, metadata, baseURI, rawParams);
		this.tpid = tpid;
		this.tpParams = tpParams;
		this.tpVar = tpVar;
	}
	
	private AskParams(Map<String, List<AskPrintout>> printOutsMap, List<AskPrintout> printOuts, String mainlabel, int limit, int offset, 
			List<AskSelection> sorts, SortOrder order, ExtBoolean merge, List<String> dataSpaces, List<String> graphs, ExtBoolean reasoning, 
			MetadataRequest metadata, String baseURI, Map<String, String> rawParams)
	{
		this.printOutsMap = printOutsMap;
		this.printOuts = printOuts;
		this.limit = limit;
		this.offset = offset;
		this.sorts = sorts;
		this.order = order;
		this.merged = merge;
		this.dataSpaces = dataSpaces;
		this.graphs = graphs;
		this.metadata = metadata;
		this.reasoning = reasoning;
		this.baseURI = baseURI;
		
		this.rawParams = rawParams;
		
		this.tpid = null;
		this.tpParams = null;
		
		// figure out the "initial" selections, that is, those that are not sub-selections of other selections
		// other selections are those in the printouts and sorting 
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		ArrayList<AskSelection> allVariablesInvolved = new ArrayList();
		allVariablesInvolved.addAll(this.printOuts);
		allVariablesInvolved.addAll(this.sorts);
		
		unContainedSelections = new ArrayList<AskSelection>();
		for (AskSelection po : allVariablesInvolved)
		{
			boolean contained = false;
			
			// Only printouts can contain a selection, never another sort. po2 contains po when
			// po's fragments are a prefix of po2's: with printouts Press_Release and
			// Press_Release.Language, only Press_Release.Language is kept. Two printouts with the
			// same path are both kept, because identical paths are excluded.
			for (AskPrintout po2 : this.printOuts)
			{
				// if po2 contains po
				if (po2 != po && po2.isPathContained(po))
					// equal paths do not count as containment
					if (!po2.getVariablePath().equals(po.getVariablePath()))
						contained = true;
			}
			
			if (!contained)
				unContainedSelections.add(po);
		}
	}
	
	public String getBaseURI(){
		return this.baseURI;
	}
	
	public ExtBoolean isReasoning(){
		return this.reasoning;
	}
	
	public Map<String, List<AskPrintout>> getPrintOutMap()
	{
		return printOutsMap;
	}
	
	public final List<AskPrintout> getPrintOuts()
	{
		return printOuts;
	}
	
	public MetadataRequest getMetadataRequest()
	{
		return metadata;
	}

	public final List<AskSelection> getUncontainedSelections()
	{
		return unContainedSelections;
	}

	public final List<AskSelection> getSorts()
	{
		return sorts;
	}
	
	public int getLimit()
	{
		return limit;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public ExtBoolean shouldBeMerged()
	{
		return merged;
	}
	
	private String getUserOrdering()
	{
		// Empty string when no sort was given; otherwise one term per sort path, each followed by
		// a space, all in the same direction. For example, sort=name,age with order=desc gives a
		// DESC term for Name and then one for Age, each path passed through
		// Util.encodeAsAlphanumeric.
		if (sorts.size() == 0)
			return "";
		else
		{
			String result = "";

			for (AskSelection o : sorts)
			{
				switch(order) {
				case DESC:{
						result += "DESC(?" + Util.encodeAsAlphanumeric(o.getVariablePath()) + ") "; 
						break;
				}
				case ASC:{ 
						result += "ASC(?" + Util.encodeAsAlphanumeric(o.getVariablePath()) + ") "; 
						break;
				}
				default: 
				};
			}

			return result;
		}
	}
	
	public String getAllOrders(List<String> selectedVariables)
	{
		// the selected variables not already ordered
		List<String> remainingVars = new ArrayList<String>(selectedVariables);
		
		// Sorted variables are matched by their last fragment only, and remove drops just the
		// first equal entry. With selectedVariables [Name, Age], sort=age and no order, the result
		// is the ASC term for Age followed by the ASC term for Name.
		for (AskSelection as : sorts)
			remainingVars.remove(as.getSelectedVariable());
		
		String sortClause = getUserOrdering();
		
		for (String o : remainingVars)
		{
			switch(order) {
			case DESC: sortClause += "DESC(?" + Util.encodeAsAlphanumeric(o) + ") "; break;
			case ASC: sortClause += "ASC(?" + Util.encodeAsAlphanumeric(o) + ") "; break;
			default: break;
			};
		}
		
		return sortClause;
	}
	
	public List<String> getDataSpaces()
	{
		return this.dataSpaces;
	}
	
	public List<String> getGraphs()
	{
		return this.graphs;
	}
	
	public String getRawParameter(String param)
	{
		// Keys are the trimmed names exactly as written, so lookup is case-sensitive even though
		// parsing is not. Only parameters containing '=' are stored, and a repeated name keeps its
		// last value.
		return rawParams.get(param);
	}
	
	public static AskParams parseParams(List<String> parameters)
	{
		Map<String, List<AskPrintout>> printVariables = new HashMap<String, List<AskPrintout>>();
		List<AskPrintout> printOutList = new ArrayList<AskPrintout>();
		List<AskSelection> sorts = new ArrayList<AskSelection>();
		SortOrder order = SortOrder.ASC;
		String mainlabel = "";
		List<String> dataSpaces = new ArrayList<String>();
		List<String> graphs = new ArrayList<String>();
		MetadataRequest metadata = null;
		String baseURI = null;
		String tpid = null;
		String tpVar = null;
		Map<String,String> tpParams = null;
		Map<String, String> otherParams = new HashMap<String, String>();
		ExtBoolean merge = ExtBoolean.NOTSET;
		ExtBoolean reasoning = ExtBoolean.NOTSET;
		
		// for limit and offset, -1 means not set
		int limit = -1;
		int offset = -1;
		
		// Single-valued parameters such as limit, order or policyid keep their last occurrence,
		// while sort, dataspace, graph and printouts accumulate across repeats.
		for (String p : parameters)
		{			
			p = p.trim();

			// String.split drops trailing empty strings, so limit= would give one part; the
			// endsWith test keeps it as the name limit with an empty value. A string with two or
			// more '=' splits into more than two parts and matches neither branch.
			String[] varValue = p.endsWith("=") ? new String[]{p.substring(0, p.length() - 1), ""} : p.split("=");

			if (varValue.length == 2)
			{
				varValue[0] = varValue[0].trim();
				varValue[1] = varValue[1].trim();
				// Recorded before dispatch, so every name=value pair, recognised or not, can be
				// read through getRawParameter.
				otherParams.put(varValue[0], varValue[1]);

				if (varValue[0].equals("?"))
					mainlabel = varValue[1];
				else if (varValue[0].startsWith("?"))
				{
					// Text after '#' becomes the printout's spec and the value becomes its label,
					// e.g. ?price#EUR=x gives variable Price, spec EUR and label x; with two or
					// more '#' the spec is dropped.
					String[] varAndUnit = varValue[0].split("#");
					// Capitalises only the first character of the whole path and turns spaces into
					// underscores, so ?press release.language becomes Press_release.language,
					// which is the map key.
					String variable = varAndUnit[0].substring(1, 2).toUpperCase() + varAndUnit[0].substring(2);
					variable = variable.trim().replace(' ', '_');

					if (varAndUnit.length == 2)
					{
						AskPrintout po = new AskPrintout(variable, varValue[1], varAndUnit[1].trim());
						printOutList.add(po);
						addToPrintVariableMap(printVariables, variable, po);
					}
					else
					{										
						AskPrintout po = new AskPrintout(variable, varValue[1], null);
						printOutList.add(po);
						addToPrintVariableMap(printVariables, variable, po);
					}
				}
				else if (varValue[0].equalsIgnoreCase("limit"))
				{
					try
					{
						// An unparsable value is ignored, leaving any earlier value or -1.
						limit = Integer.parseInt(varValue[1]);
					}
					catch (NumberFormatException e) {}
				}
				else if (varValue[0].equalsIgnoreCase("offset"))
				{
					try
					{
						offset = Integer.parseInt(varValue[1]);
					}
					catch (NumberFormatException e) {}
				}
				else if (varValue[0].equalsIgnoreCase("sort"))
				{
					// Comma-separated with blank entries skipped, so sort=a,,b yields two sorts.
					String[] sortparts = varValue[1].split(",");

					for (int i = 0; i < sortparts.length; i++)
						if (!sortparts[i].trim().equals(""))
							sorts.add(new AskSelection(sortparts[i].trim()));
				}
				else if (varValue[0].equalsIgnoreCase("order"))
				{
					// Any value other than desc, in any case, means ascending.
					order = SortOrder.DESC.name().equalsIgnoreCase(varValue[1]) ? SortOrder.DESC : SortOrder.ASC;
				}
				else if (varValue[0].equalsIgnoreCase("merge"))
				{
					// Anything but false, including an empty value, turns merging on; infer below
					// follows the same rule.
					merge = varValue[1].equalsIgnoreCase("false") ? ExtBoolean.FALSE : ExtBoolean.TRUE;
				}
				else if (varValue[0].equalsIgnoreCase("infer"))
				{
					reasoning = varValue[1].equalsIgnoreCase("false") ? ExtBoolean.FALSE : ExtBoolean.TRUE;
				}
				else if (varValue[0].equalsIgnoreCase("dataspace"))
				{
					// Same comma splitting as sort; graph below works alike.
					String[] ds = varValue[1].split(",");

					for (int i = 0; i < ds.length; i++)
						if (!ds[i].trim().equals(""))
							dataSpaces.add(ds[i].trim());
				}
				else if (varValue[0].equalsIgnoreCase("metadata"))
					metadata = MetadataRequest.parseMetadata(varValue[1]);
				else if (varValue[0].equalsIgnoreCase("graph"))
				{
					String[] gr = varValue[1].split(",");

					for (int i = 0; i < gr.length; i++)
						if (!gr[i].trim().equals(""))
							graphs.add(gr[i].trim());
				}
				else if (varValue[0].equalsIgnoreCase("baseURI"))
				{
					if (varValue.length > 1 && varValue[1] != null)
						baseURI = varValue[1].trim();
				}
				else if (varValue[0].equalsIgnoreCase("policyid"))
				{
					tpid = varValue[1];
				}
				else if (varValue[0].equalsIgnoreCase("policyparams"))
				{
					// The value must parse as a JSON object for the cast in parseTPParams.
					tpParams = parseTPParams(varValue[1]);
				}
				else if (varValue[0].equalsIgnoreCase("policyvar"))
				{
					tpVar = varValue[1];
				}
				
			}
			// just a selection with no contraints
			else if (varValue.length == 1 && varValue[0].startsWith("?") && !varValue[0].equals("?"))
			{
				// A bare ?name with no '=' becomes a printout with a null label, with the same '#'
				// and capitalisation handling as above.
				String[] varAndUnit = varValue[0].split("#");

				String variable = varAndUnit[0].substring(1, 2).toUpperCase() + varAndUnit[0].substring(2);
				variable = variable.trim().replace(' ', '_');

				if (varAndUnit.length == 2)
				{
					AskPrintout po = new AskPrintout(variable, null, varAndUnit[1].trim());
					printOutList.add(po);
					addToPrintVariableMap(printVariables, variable, po);
				}
				else
				{
					AskPrintout po = new AskPrintout(variable, null, null);
					printOutList.add(po);
					addToPrintVariableMap(printVariables, variable, po);
				}
			}		
		}
		
		return new AskParams(printVariables, printOutList, mainlabel, limit, offset, sorts, order, merge, dataSpaces, graphs, reasoning, metadata, baseURI, tpid, tpParams, tpVar, otherParams);
	}
	
	private static Map<String, String> parseTPParams(String string) {
		
		// Each key and value is stored through toString, so non-string JSON values are kept in
		// their string form.
		Map<?, ?> map = (Map<?, ?>) JSON.parse(string);
		Map<String, String> tpParams = new HashMap<String, String>();
		for (Object key: map.keySet()){
			tpParams.put(key.toString(), map.get(key).toString());
		}
		
		return tpParams;
	}

	private static void addToPrintVariableMap (Map<String, List<AskPrintout>> printVariables, String variable, AskPrintout po)
	{
		// Appends to the list for this variable, creating the list on first use, so duplicate
		// printouts of one variable all survive.
		if (printVariables.containsKey(variable))
		{
			List<AskPrintout> l = printVariables.get(variable);
			l.add(po);
		}
		else
		{
			List<AskPrintout> l = new ArrayList<AskPrintout>();
			l.add(po);
			printVariables.put(variable, l);
		}
	}

	public String getTPID() {
		return tpid;
	}

	/**
	 * Lets callers override the policy id parsed from the query.
	 */
	public void setTPID(String policyId) {
		this.tpid = policyId;
	}

	public void setTPParams(Map<String, String> tpParams) {
		this.tpParams = tpParams;
	}

	public Map<String, String> getTPParams() {
		return tpParams;
	}

	public void setTPVar(String policyVar) {
		this.tpVar = policyVar;
		
	}

	public String getTPVar() {
		return tpVar;
	}
}
