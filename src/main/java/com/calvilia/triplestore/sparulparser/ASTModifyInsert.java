/*
 * Writes the INSERT part of a MODIFY command: a newline and INSERT, followed by the text of each
 * construct-template child in order. Other children are ignored, and with no template the result
 * is just the keyword.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTModifyInsert extends SimpleNode
{

	public ASTModifyInsert(int id) {
		super(id);
	}

	public ASTModifyInsert(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so)
	{
		String s = "\nINSERT ";
		int l = jjtGetNumChildren();
		for (int i=0; i < l; i++) {
			SimpleNode n = (SimpleNode)jjtGetChild(i);
			switch (n.getId()) {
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
