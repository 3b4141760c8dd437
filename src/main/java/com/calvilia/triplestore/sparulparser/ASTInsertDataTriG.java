/*
 * Holds a TriG data block for INSERT DATA and writes it back verbatim after the keywords.
 */
package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.util.Util;

public class ASTInsertDataTriG extends SimpleNode
{
	private String data;
	
	public ASTInsertDataTriG(int id) {
		super(id);
	}

	public ASTInsertDataTriG(Sparul p, int id) {
		super(p, id);
	}

	public void setTriGData(String data) {
		// Util.unquote runs once here, so getTriGData returns the unquoted form.
		this.data = Util.unquote(data);
	}
	
	public String getTriGData() {
		return this.data;
	}
	
	@Override
	public String serialize(SPARULSerializeOption so)
	{
		String s = "\nINSERT DATA " + data;
		return s;
	}
	
	
}
