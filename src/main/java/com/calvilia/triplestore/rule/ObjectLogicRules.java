/*
 * Holds a fixed table of eleven ObjectLogic rule texts, indexed 0 to 10, that the serializer tests
 * fetch by number through getRules. The rules name properties, categories, instances and datatypes
 * through the prefixes prop#, cat#, a# and xsd#.
 */
package com.calvilia.triplestore.rule;

public class ObjectLogicRules {
	/**
	 * An entry's position is its identity, so inserting or reordering entries changes which rule a
	 * test receives; testRule4, for example, asks for index 8.
	 */
	private static String[] rules = {

	"?X[?P->?Y] :- ?Y[?P->?X]." // 0
		, "?X[prop#HasUncle->?Y] :- ?X[prop#HasFather->?Z] AND ?Z[prop#HasBrother->?Y]." // 1
		, "?X:cat#Adult :- ?X[prop#HasAge->?Age] AND (?Age > 18)." // 2
		, " ?a[prop#HasAge->?Age] :- ?a[prop#YearOfBirth->?_YearOfBirth] AND ?a[prop#YearOfDeath->?_YearOfDeath] AND ?Age = ?_YearOfDeath - ?_YearOfBirth." // 3
		, " ?Y[prop#HasLatestEventOn->?LatestEvent] :- ?Y:cat#Location AND ?LatestEvent = maxdatetime {?Z | ?X[prop#HasEvent->?Z ]  } ." // 4
		, " ?X[prop#HasNote->\"true\"] :- ?X[prop#HasState->a#'Warning-sign'].", // 5
		" ?X1[prop#HatHinweis->\"0805-021\"]:-?X1:cat#Konfiguration AND ?X1[prop#HatWerkzeugwechsler->a#CWkzWechselX] AND ?X1[prop#HatWerkzeugaufnahme->a#StaeubliRoboter] OR ?X1[prop#HatRobotersteuerung->a#CWkzWechselX].",
		"?X[prop#ExperiencedDeveloper->\"true\"] :- ?X[prop#Cost_rate->?Z] AND ?Z > 300.",
		"?X1[prop#IsCritical->\"true\"^^xsd#boolean]  :- ?X1[prop#HasCost->?__VALUE0]  AND ?__VALUE0 > 100000 AND ?X1[prop#Actual_end_date->?__VALUE1]  AND ?__VALUE1 >= \"2008-04-07T00:00:00\"^^xsd#dateTime.", // 8
		" ?a[prop#HasAge->?Age] :- ?a[prop#YearOfBirth->?_YearOfBirth] AND ?a[prop#YearOfDeath->?_YearOfDeath] AND ?Age = ((?_YearOfDeath - ?_YearOfBirth) + 10).", // 9
		" ?a[prop#HasAge->?Age] :- ?a[prop#YearOfBirth->?_YearOfBirth] AND ?a[prop#YearOfDeath->?_YearOfDeath] AND ?Age = sin((?_YearOfDeath - ?_YearOfBirth) + 10)." // 10
	};

	/**
	 * Any index outside 0 to 10 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String getRules(int num) {
		return rules[num];
	}

}
