/*
 * Extends a selection path with what a printout asks for: a label taken from the value after '=',
 * and a spec from the text after '#'. The spec is split on commas into lowercase key or key:value
 * entries. Later calls read those entries to decide on unit conversion, decimal rounding or
 * metadata output. MetadataRequest turns a ?meta(...) entry or a metadata parameter into an array
 * of MetaProperty values.
 */
package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * An AskSelection Stack with printout constraints.
 */
public class AskPrintout extends AskSelection
{
	private String _label;
	private String[] _po_spec;
	private Map<String, String> _po_specMap;
	private boolean _showmetadata;
	private MetadataRequest _metadata;
	
	protected AskPrintout(String var, String label, String po_spec) {
		super(var);
		this._label = label;
		
		// A null spec becomes an empty array, so needsUnitConversion returns false.
		this._po_spec = po_spec != null ? po_spec.split(",") : new String[0];
		this._po_specMap = new HashMap<String, String>();
		
		// _metadata keeps the last matching request.
		_showmetadata = false;
		for (String s : _po_spec)
		{
			// Keys and values are lowercased, so getParameter needs lowercase keys: decimals:2
			// stores decimals as 2, a bare flag stores true, and an entry with two colons stores
			// nothing.
			s = s.trim().toLowerCase();
			String[] keyValue = s.split(":");
			if (keyValue.length == 1)
				_po_specMap.put(keyValue[0], "true"); 
			else if (keyValue.length == 2)
				_po_specMap.put(keyValue[0], keyValue[1]);
			
			// The spec was already split on commas, so ?meta(a,b) arrives in two pieces and
			// neither matches, while ?meta(a;b) reaches parseMetadata whole. A later match
			// replaces an earlier one.
			if (keyValue[0].matches("\\?meta\\s*\\([^)]+\\)"))
			{
				_metadata = MetadataRequest.parseMetadata(keyValue[0]);
				_showmetadata = true;
			}
		}
	} 
	
	public MetadataRequest getMetadataRequest()
	{
		return _metadata;
	}
	
	public final String getLabel()
	{
		return _label;
	}
	
	public final String getDisplayConstraint()
	{
		return selectMetadata() ? "_prov_" + this._selectionPath : Util.join(_po_spec, 0, ',');
	}
	
	public final boolean needsUnitConversion()
	{
		// True for any non-empty spec without ?prov or decimals, e.g. #EUR but not #decimals:2.
		return _po_spec.length > 0
				&& !_po_specMap.containsKey("?prov")
				&& !_po_specMap.containsKey("decimals");
	}

	public final boolean needsDecimalRounding()
	{
		return _po_specMap.containsKey("decimals");
	}
	
	public final boolean selectMetadata()
	{
		return _showmetadata;
	}

	public final String getParameter(String key)
	{
		return _po_specMap.get(key);
	}
	
	public static class MetadataRequest
	{
		private MetaProperty[] _metaProperties;
		
		private MetadataRequest(MetaProperty[] metaProperties) {
			this._metaProperties = metaProperties;
		}
		
		public MetaProperty[] getMetaProperties()
		{
			return this._metaProperties;
		}
		
		public static MetadataRequest parseMetadata(String metadataString)
		{
			if (metadataString.trim().equals("*"))
				return new MetadataRequest(MetaProperty.DEFAULTMETADATAPROPERTIES.toArray(new MetaProperty[MetaProperty.DEFAULTMETADATAPROPERTIES.size()]));
			
			String[] propertiesAsString = splitMetadataProperties(metadataString);
			
			// A parenthesised (*) such as ?meta(*) also selects the default properties.
			if (propertiesAsString[0].equals("*"))
				return new MetadataRequest(MetaProperty.DEFAULTMETADATAPROPERTIES.toArray(new MetaProperty[MetaProperty.DEFAULTMETADATAPROPERTIES.size()]));
			
			MetaProperty[] metaProperties = new MetaProperty[propertiesAsString.length];
			
			for (int i = 0; i < propertiesAsString.length; i++)
				metaProperties[i] = MetaProperty.fromString(propertiesAsString[i].toUpperCase().replace(' ', '_'));						
			
			MetadataRequest m = new MetadataRequest(metaProperties);

			return m;

		}

		private static String[] splitMetadataProperties(String metadataParameter) {
			
			metadataParameter = metadataParameter.trim();
			
			// Keeps the text between the first '(' and the last ')', e.g. ?meta(a;b) gives a;b.
			if (metadataParameter.indexOf('(') != -1 && metadataParameter.indexOf(')') != -1)
			{
				metadataParameter = metadataParameter.substring(metadataParameter.indexOf('(') + 1);
				metadataParameter = metadataParameter.substring(0, metadataParameter.lastIndexOf(')'));				
			}
			
			
			
			String[] commaSplit = metadataParameter.split(",");
			String[] semicolonSplit = metadataParameter.split(";");
			
			// The separator producing more parts wins. On a tie the semicolon split is returned,
			// which is the whole string when neither separator is present.
			return commaSplit.length > semicolonSplit.length ? commaSplit : semicolonSplit;
		}
	}
}
