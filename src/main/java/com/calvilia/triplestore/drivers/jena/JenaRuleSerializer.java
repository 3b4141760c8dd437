/*
 * Jena rule serializer whose constructor lists the operator and function names that Evaluable
 * computes.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.rule.AbstractRuleSerializer;

import java.util.ArrayList;
import java.util.List;

public class JenaRuleSerializer extends AbstractRuleSerializer {
	
	/**
	 * Holds eighteen names, the same set that Evaluable's two calculate methods accept.
	 */
	private List<String> _evalFuncSymbols = new ArrayList<String>();
	
	public JenaRuleSerializer() {
		_evalFuncSymbols.add("+");
		_evalFuncSymbols.add("-");
		_evalFuncSymbols.add("*");
		_evalFuncSymbols.add("/");
		_evalFuncSymbols.add("sqrt");
		_evalFuncSymbols.add("cos");
		_evalFuncSymbols.add("sin");
		_evalFuncSymbols.add("tan");
		_evalFuncSymbols.add("asin");
		_evalFuncSymbols.add("acos");
		_evalFuncSymbols.add("round");
		_evalFuncSymbols.add("floor");
		_evalFuncSymbols.add("ceil");
		_evalFuncSymbols.add("rint");
		_evalFuncSymbols.add("exp");
		_evalFuncSymbols.add("pow");
		_evalFuncSymbols.add("min");
		_evalFuncSymbols.add("max");
	}
}
