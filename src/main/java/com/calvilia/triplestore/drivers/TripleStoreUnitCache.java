package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.SparulCommandModifier;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.SMWSpecialProperty;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.graph.Node;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements a cache to hold units for all graphs. The conversion
 * factors between units is implemented using a local property on type objects.
 * 
 * All units with factor 1.0 are assumed to be base units. If multiple base
 * units exist within one triple store, the behavior of the conversion methods
 * is undefined.
 * 
 * Values of unit annotated datatypes have the form '1.5 kg' and '350 1/m'. The
 * last example usage shows how units with division are formulated.
 * 
 */
public class TripleStoreUnitCache implements SparulCommandModifier {

	/**
	 * Created lazily by getInstance() and shared by the comparison functions in UnitDatatype,
	 * which take it when their classes are initialized.
	 */
	private static TripleStoreUnitCache _instance;

	/**
	 * Map of graph URI to the unit converters defined in that graph.
	 */
	private final Map<String, Map<String, UnitConverter>> _graphToUnitConverterMap = Collections
			.synchronizedMap(new HashMap<String, Map<String, UnitConverter>>());

	/**
	 * Map of property nodes to their base units
	 */
	private final Map<Node, String> _propertyToBaseUnit = Collections.synchronizedMap(new HashMap<Node, String>());

	/**
	 * Map of triple store URI to translated property name. As the property
	 * names are language dependent, the map needs to be maintained on a
	 * namespace level.
	 */
	private final Map<String, String> _langMap = Collections.synchronizedMap(new HashMap<String, String>());

	/*************************************************************
	 *** UnitConverter
	 ************************************************************/
	private class UnitConverter {

		/**
		 * The factor by which a value in this unit is divided to get to the
		 * base unit. The following relation shall hold: Unitvalue /
		 * _linearFactor = Baseunitvalue
		 */
		private final double _linearFactor;

		/**
		 * The property node to which this unit is assigned
		 */
		private final Node _property;

		/**
		 * The factor is the number from a 'Corresponds to' literal. For '1000 g' the unit g gets
		 * factor 1000, so 2000 g / 1000 = 2 base units.
		 */
		protected UnitConverter(double factor, Node property) {
			this._linearFactor = factor;
			this._property = property;
		}

		/**
		 * Returns the linear conversion factor of the unit
		 * 
		 * @return Returns the linear factor.
		 */
		public final double getLinearFactor() {
			return _linearFactor;
		}

		/**
		 * @return Returns the property.
		 */
		public final Node getProperty() {
			return _property;
		}

		@Override
		public String toString() {
			return _linearFactor + "x base unit";
		}
	}

	/**
	 * Return the base unit for a given property
	 * 
	 * @param property
	 * @return
	 */
	public String getBaseUnit(Node property) {
		return _propertyToBaseUnit.get(property);
	}

	// ********************************************************************************************
	// *** global singleton provider
	// ********************************************************************************************

	/**
	 * @return an singleton instance of this class
	 */
	public static synchronized TripleStoreUnitCache getInstance() {
		if (_instance == null) {
			_instance = new TripleStoreUnitCache();
		}
		return _instance;
	}

	/**
	 * creates the singleton instance. Called by getInstance()
	 */
	protected TripleStoreUnitCache() {

	}

	/*************************************************************
	 *** Implementation of SparulCommandModifier
	 ************************************************************/

	@Override
	public void onLoad(String graph, String language) {
		// Replaces any existing map, so reloading a graph starts with no units. Inserts are only
		// cached for graphs loaded here first.
		_graphToUnitConverterMap.put(graph, new HashMap<String, UnitConverter>());
		// The 'Corresponds to' property name depends on the language, so the translated DB key is
		// kept per graph and matched in onInsert and onDelete.
		_langMap.put(graph, SMWSpecialProperty.CORRESPONDS_TO.getTranslationAsDBKey(language));
	}

	@Override
	public void onDrop(String graph) {
		_graphToUnitConverterMap.remove(graph);
		_langMap.remove(graph);
	}

	@Override
	public void onInsertRule(Rule r, String graph) {
		// Nothing to do

	}

	@Override
	public void onInsert(Triple t, String graph) {
		// Triples for graphs that were never loaded, or were already dropped, are ignored.
		if (!_graphToUnitConverterMap.containsKey(graph)) {
			return;
		}
		Node pred = t.getPredicate();
		String convertsToProperty = _langMap.get(graph);
		// Check if the relation 'Corresponds to' is inserted
		if (!pred.getLocalName().equals(convertsToProperty)
				|| !pred.getNameSpace().endsWith(WikiNamespace.PROPERTY.getNamespaceSuffix())) {
			return;
		}
		// The object literal carries both factor and unit, e.g. '0.001 t' gives unit t and factor
		// 0.001.
		Measure m = Measure.parse(t.getObject().getLiteralLexicalForm());
		Map<String, UnitConverter> store = _graphToUnitConverterMap.get(graph);
		if (store != null) {
			addUnit(store, m.unit, m.value, t.getSubject());
		}
		// Only an exact factor of 1.0 marks a base unit. A later base unit for the same property
		// replaces the earlier one, and this map is shared across all graphs.
		if (m.value == 1.0) {
			_propertyToBaseUnit.put(t.getSubject(), m.unit);
		}
	}

	@Override
	public void onDelete(Triple t, String graph) {
		if (!_graphToUnitConverterMap.containsKey(graph)) {
			return;
		}
		Node pred = t.getPredicate();
		String convertsToProperty = _langMap.get(graph);
		// Check if the relation 'Corresponds to' is deleted
		if (!pred.getLocalName().equals(convertsToProperty)
				|| !pred.getNameSpace().endsWith(WikiNamespace.PROPERTY.getNamespaceSuffix())) {
			return;
		}
		Measure m = Measure.parse(t.getObject().getLiteralLexicalForm());
		Map<String, UnitConverter> store = getStore(graph);
		if (store != null) {
			// Removal is keyed by unit name only, so the factor in the deleted literal need not
			// match the cached one.
			removeUnit(store, m.unit);
		}
		if (m.value == 1.0) {
			// The base unit entry goes only when the deleted value is exactly 1.0, and it is
			// removed for the property in every graph.
			_propertyToBaseUnit.remove(t.getSubject());
		}
	}

	// ********************************************************************************************
	// *** low level cache
	// ********************************************************************************************

	/**
	 * Print the content of the cache to the PrintWriter.
	 * 
	 * @param out
	 * @param graph
	 */
	public void printCacheContent(PrintWriter out, String graph) {
		out.println("\n" + graph + " contains the following units:\n");
		Map<String, UnitConverter> store = getStore(graph);
		if (store == null) {
			out.println("None.");
			return;
		}
		// Units print in HashMap order, each as its factor, e.g. "g => 1000.0x base unit".
		for (String unit : store.keySet()) {
			out.println(unit + " => " + store.get(unit));
		}

	}

	// ----------------- internal operations -------------------------------------------

	/**
	 * Add a unit to the cache for the given store.
	 */
	private void addUnit(Map<String, UnitConverter> store, String unit, double linearFactor, Node property) {
		store.put(unit, new UnitConverter(linearFactor, property));
	}

	/**
	 * Removes a unit from the cache for the given store.
	 */
	private void removeUnit(Map<String, UnitConverter> store, String unit) {
		store.remove(unit);
	}

	// ********************************************************************************************
	// *** Basic stuff: conversions etc
	// ********************************************************************************************

	/**
	 * Convert a value in a given unit to the base unit.
	 * 
	 * @param measure
	 *            the value and unit to convert
	 * @return the value in the base unit
	 */
	public double convertValueToBase(Measure measure) {
		// A null graph falls back to whichever loaded graph getStore() finds first.
		return convertValueToBase(measure.value, measure.unit, null);
	}

	/**
	 * Convert a value in a given unit to the base unit.
	 * 
	 * @param measure
	 *            the value and unit to convert
	 * @param graph
	 *            the graph which defines the unit
	 * @return the value in the base unit
	 */
	public double convertValueToBase(Measure measure, String graph) {
		return convertValueToBase(measure.value, measure.unit, graph);
	}

	/**
	 * Convert a value in a given unit to the base unit.
	 * 
	 * @param value
	 * @param unit
	 * @param graph
	 *            the graph which defines the unit
	 * @return the value in the base unit
	 */
	public double convertValueToBase(double value, String unit, String graph) {
		Map<String, UnitConverter> store = getStore(graph);
		if (store == null) {
			// An unknown graph or unit leaves the value unchanged, so unconverted values can still
			// be compared.
			return value;
		}
		UnitConverter u = store.get(unit);
		if (u == null) {
			return value;
		}
		// Example: 2000 g with factor 1000 gives 2.0 in the base unit.
		return value / u.getLinearFactor();
	}

	/**
	 * Get access to the store which belongs to the given graph. If no graph is
	 * defined, the first available graph is returned.
	 * 
	 * @param graph
	 *            the graph or the null reference
	 * @return the requested store or the store of the first available graph if
	 *         no graph name is given
	 */
	private Map<String, UnitConverter> getStore(String graph) {
		Map<String, UnitConverter> store = null;
		if (graph == null) {
			// With several loaded graphs, which one comes first depends on HashMap order.
			Iterator<Map<String, UnitConverter>> i = _graphToUnitConverterMap.values().iterator();
			if (i.hasNext()) {
				store = i.next();
			}
		} else {
			store = _graphToUnitConverterMap.get(graph);
		}
		return store;
	}

	/**
	 * Convert a value from one unit into another unit.
	 * 
	 * @param measure
	 * @param toUnit
	 * @param graph
	 * @return
	 */
	public double convertValueToUnit(Measure measure, String toUnit, String graph) {
		Map<String, UnitConverter> store = getStore(graph);
		if (store == null) {
			return measure.value;
		}
		UnitConverter u1 = store.get(measure.unit);
		UnitConverter u2 = store.get(toUnit);
		// If at least one unit is unknown, return the default value
		if (u1 == null || u2 == null) {
			return measure.value;
		}
		// Goes through the base unit. For 500 g to kg with factors 1000 and 1.0: 500 / 1000 * 1.0
		// = 0.5.
		return measure.value / u1.getLinearFactor() * u2.getLinearFactor();
	}

	// ********************************************************************************************
	// *** advanced stuff: parsing, unit-multiplications etc.
	// ********************************************************************************************

	/**
	 * @param m1
	 * @param m2
	 * @return
	 */
	public boolean sameDimension(Measure m1, Measure m2) {
		return sameDimension(m1.unit, m2.unit, null);
	}

	/**
	 * @param m1
	 * @param m2
	 * @param graph
	 * @return
	 */
	public boolean sameDimension(Measure m1, Measure m2, String graph) {
		return sameDimension(m1.unit, m2.unit, graph);
	}

	/**
	 * The assumption is that dimensionless units do not exist
	 */
	public boolean sameDimension(String unit1, String unit2, String graph) {
		Map<String, UnitConverter> store = getStore(graph);
		if (store == null) {
			// With no graph loaded, every pair of units counts as the same dimension.
			return true;
		}
		UnitConverter u1 = store.get(unit1);
		UnitConverter u2 = store.get(unit2);
		// Two unknown units have the same dimension
		if (u1 == null && u2 == null) {
			return true;
		} else {
			// If exactly one unit is unknown, the pair is still treated as the same dimension.
			if (u1 == null || u2 == null) {
				return true;
			} else {
				// A dimension is identified by the property whose 'Corresponds to' values define
				// the units. Units of different properties never match.
				return u1.getProperty().equals(u2.getProperty());
			}
		}
	}

	@Override
	public void onDropRule(String ruleid, String graph) {

	}

	@Override
	public void finalizeModification(String graph) {

	}

}
