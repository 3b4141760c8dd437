/*
 * Writes an IMPORT ONTOLOGY statement from a source and a destination child.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTImportOntology extends SimpleNode {

	public ASTImportOntology(int id) {
		super(id);
	}

	public ASTImportOntology(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "IMPORT ONTOLOGY ";
		ASTIRIOrPrefixedName source = (ASTIRIOrPrefixedName)jjtGetChild(0);
		ASTIRIOrPrefixedName dest = (ASTIRIOrPrefixedName)jjtGetChild(1);
		// Child 0 is the source and child 1 the destination, giving "IMPORT ONTOLOGY a INTO b".
		// Both use the no-argument serialize, so the option is not passed on.
		s+=source.serialize();
		s+=" INTO ";
		s+=dest.serialize();
		return s;
	}
}
