/*
 * Writes a MODIFY command by appending the text of its delete and insert children in child order.
 * Each of those children supplies its own leading line break and keyword, and other children are
 * skipped.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTModify extends SimpleNode
{

	public ASTModify(int id) {
		super(id);
	}

	public ASTModify(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so)
	{
		String s = "\nMODIFY ";
		int l = jjtGetNumChildren();
		for (int i=0; i < l; i++) {
			SimpleNode n = (SimpleNode)jjtGetChild(i);
			switch (n.getId()) {
				case SparulTreeConstants.JJTMODIFYDELETE: // modify delete
					ASTModifyDelete md = (ASTModifyDelete)n;
					s += md.serialize(so);
					break;
					
				case SparulTreeConstants.JJTMODIFYINSERT: // modify insert
					ASTModifyInsert mi = (ASTModifyInsert)n;
					s += mi.serialize(so);
					break;
					
				default:
			}
		}
		return s;
	}
}
