/*
 * Turns an INSERT node back into update text by walking its children in order and appending each
 * recognised kind: a where clause wrapped in braces, a target graph preceded by INTO, or a
 * construct template. Any other child kind adds nothing.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTInsert extends SimpleNode
{

	public ASTInsert(int id) {
		super(id);
	}

	public ASTInsert(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so)
	{
		String s = "\nINSERT ";
		int l = jjtGetNumChildren();
		// Output follows the children's parse order, so a graph child is written wherever it sits
		// among them.
		for (int i=0; i < l; i++) {
			SimpleNode n = (SimpleNode)jjtGetChild(i);
			switch (n.getId()) {
				case SparulTreeConstants.JJTWHERECLAUSE: // where clause
					ASTWhereClause where = (ASTWhereClause)n;
					s += " WHERE { "+ where.serialize(so) +" \n} ";
					break;
				
				case SparulTreeConstants.JJTIRIORPREFIXEDNAME: // IRI or prefixed name
					ASTIRIOrPrefixedName iriPrefixOrName = (ASTIRIOrPrefixedName)n;
					s += "INTO "+iriPrefixOrName.serialize(so);
					break;
				case SparulTreeConstants.JJTCONSTRUCTTEMPLATE: // construct template
					ASTConstructTemplate astConstructTemplate = (ASTConstructTemplate)n;
					s += astConstructTemplate.serialize(so);
					break;
				default:
			}
		}
		return s;
	}
	
	
}
