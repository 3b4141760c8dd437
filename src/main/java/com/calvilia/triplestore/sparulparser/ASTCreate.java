/*
 * Writes a CREATE GRAPH statement on a new line for the graph named by the first child, with
 * SILENT after CREATE when the flag is set.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTCreate extends SimpleNode {

	boolean _isSilent = false;
	
	public boolean isSilent() {
		return _isSilent;
	}

	public void setSilent(boolean isSilent) {
		this._isSilent = isSilent;
	}

	public ASTCreate(int id) {
		super(id);
	}

	public ASTCreate(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		// Example: with the flag set and child <g>, the result is "\nCREATE SILENT GRAPH <g>".
		String s = "\nCREATE "+(_isSilent?"SILENT ":"")+"GRAPH ";
		ASTIRIOrPrefixedName iriOrPrefix = (ASTIRIOrPrefixedName) jjtGetChild(0);
		s+=iriOrPrefix.serialize(so);
		return s;
	}

}
