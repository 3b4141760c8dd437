/*
 * Keeps the TriG data block the parser passes in and writes it after DELETE DATA on a new line, so
 * children are not used.
 */
package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.util.Util;

public class ASTDeleteDataTriG extends SimpleNode {

	private String data;
	
	public ASTDeleteDataTriG(int id) {
		super(id);
	}

	public ASTDeleteDataTriG(Sparul p, int id) {
		super(p, id);
	}

	public void setTriGData(String data) {
		// Only the output of Util.unquote is stored, so both getTriGData and serialize return that
		// form.
		this.data=Util.unquote(data);
	}
	
	public String getTriGData() {
		return data;
	}
	
	public String serialize(SPARULSerializeOption so) {
		String s = "\nDELETE DATA "+data;
		return s;
	}

}
