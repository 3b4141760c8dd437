package com.calvilia.triplestore.util;

import com.calvilia.triplestore.drivers.TripleStoreUnitCache;

/**
 * Measure - Repräsentiert ein quantitatives Datum.
 */
public class Measure {

	/**
	 * Fetched once when the class loads; getNormalizedValue delegates all unit conversion to it.
	 */
	private static TripleStoreUnitCache UNITCACHE = TripleStoreUnitCache
			.getInstance();

	/** Wert des Messwerts. */
	public double value;

	/**
	 * Einheit des Messwerts
	 */
	public String unit;

	/**
	 * Konstruktor
	 * 
	 * @param value
	 * @param unit
	 */
	public Measure(double value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * Konvertiert diesen Messwert in einen String
	 * 
	 * @return normalisierte lexikalische Form.
	 */
	@Override
	public String toString() {
		// Double concatenation uses Double.toString, so this matches unparse(this).
		return this.value + " " + this.unit;
	}

	/**
	 * Vergleich auf gleichheit. Eine Messung t = {v_t, u_t} ist gleich der
	 * Messung s = {v_s,u_s}, wenn v_t = v_s und u_t = u_s. Ist s nicht vom Typ
	 * Measure, so sind <c>this</c> und s nicht gleich.
	 * 
	 * @param s
	 *            Messung, mit der diese Messung verglichen werden soll.
	 * @return true, wenn <c>this</c> und s gleich, sonst false.
	 */
	@Override
	public boolean equals(Object s) {
		if (s == null || !(s instanceof Measure)) {
			return false;
		}
		Measure or = (Measure) s;
		// Values compare with ==, so NaN never equals itself. Units must match exactly, case
		// included, and a null unit on this side throws.
		return this.value == or.value && this.unit.equals(or.unit);
	}

	/**
	 * Hashcode der lexikalischen Normalform der Messung.
	 * 
	 * @return Hashcode der lexikalischen Normalform.
	 */
	@Override
	public int hashCode() {
		// Hashes the lexical form, e.g. "1500.0 m".
		return unparse(this).hashCode();
	}

	/**
	 * Parst eine Messung aus einem String. Der String muss dabei die
	 * Form 'N U' haben, wobei N eine Zahl und U eine Einheit ist.
	 *
	 * @param lexicalForm
	 *            Lexikalische Form des Messwerts.
	 * @return Neue measure mit den Eigenschaften: {value; unit}, wobei value
	 *         und unit die extrahierten Zahlenwerte/Einheiten des Parameters
	 *         sind (wobei value als Double-Wert verwendet wird). Der Parameter
	 *         muss im Format 'N U' vorliegen, wobei N ein numerischer Wert und
	 *         U eine Einheit des Messwerts ist.
	 * @throws IllegalArgumentException
	 *             Exception, falls der lexikalische Wert nich zerlegt werden
	 *             konnte.
	 */
	public static Measure parse(String lexicalForm) {
		// Runs of whitespace separate tokens after trimming, so "  3.5   km / h " gives ["3.5",
		// "km", "/", "h"], and the unit is built from index 1 on.
		String[] valueAndUnit = lexicalForm.trim().split("\\s+");
		// Empty input or a bare number has fewer than two tokens.
		if (valueAndUnit.length < 2) {
			throw new IllegalArgumentException(lexicalForm);
		}
		try {
			// Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3".
			double value = Double.parseDouble(valueAndUnit[0]);
			String unit = Util.join(valueAndUnit, 1, ' ');
			return new Measure(value, unit);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(lexicalForm);
		}

	}

	/** liest den normalisierten Wert der Messung.
	 * 
	 * @return normalisierter Wert der Messung.
	 */
	public double getNormalizedValue() {
		return UNITCACHE.convertValueToBase(this);
	}

	/**
	 * Kehrt das parse-Verfahren dieser Klasse um.
	 * 
	 * @param measure
	 * @return Lexikalische Normalform der Messung.
	 */
	public static String unparse(Measure measure) {
		return unparse(measure.value, measure.unit);
	}

	/**
	 * Kehrt das parse-Verfahren dieser Klasse um.
	 * 
	 * @param value
	 * @param unit
	 * @return Lexikalische Normalform der Messung.
	 */
	public static String unparse(double value, String unit) {
		// Double.toString writes 1500 as "1500.0" and 10000000 as "1.0E7", and parse reads both
		// back.
		return Double.toString(value) + " " + unit;
	}

}
