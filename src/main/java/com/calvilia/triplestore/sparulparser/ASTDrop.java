/*
 * Writes a DROP GRAPH statement on a new line for the graph named by the first child, with SILENT
 * after DROP when the flag is set.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTDrop extends SimpleNode {

	boolean _isSilent = false;
	
	public boolean isSilent() {
		return _isSilent;
	}

	public void setSilent(boolean isSilent) {
		this._isSilent = isSilent;
	}

	public ASTDrop(int id) {
		super(id);
	}

	public ASTDrop(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "\nDROP "+(_isSilent?"SILENT ":"")+"GRAPH ";
		// Example: with the flag clear and child <g>, the result is "\nDROP GRAPH <g>".
		ASTIRIOrPrefixedName iriOrPrefix = (ASTIRIOrPrefixedName) jjtGetChild(0);
		s+=iriOrPrefix.serialize(so);
		return s;
	}

}
