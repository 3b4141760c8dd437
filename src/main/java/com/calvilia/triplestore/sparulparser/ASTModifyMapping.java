/*
 * Writes a MODIFY MAPPING command from its name children. With three children, the first is the
 * graph written after FROM and the other two are the old and new names joined by a colon. With any
 * other count, the first two children form the pair.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTModifyMapping extends SimpleNode
{

	public ASTModifyMapping(int id) {
		super(id);
	}

	public ASTModifyMapping(Sparul p, int id) {
		super(p, id);
	}

	@Override
	public String serialize(SPARULSerializeOption so) 
	{
		String s = "MODIFY MAPPING ";
		if(jjtGetNumChildren()==3) {
			//Graph is present
			ASTIRIOrPrefixedName graph = (ASTIRIOrPrefixedName)jjtGetChild(0);
			s+="FROM "+graph.serialize(so);
			ASTIRIOrPrefixedName oldFrom = (ASTIRIOrPrefixedName)jjtGetChild(1);
			s+=" "+oldFrom.serialize(so);	
			s+=" : ";
			ASTIRIOrPrefixedName newFrom = (ASTIRIOrPrefixedName)jjtGetChild(2);
			s+=" "+newFrom.serialize(so);
		} else {
			ASTIRIOrPrefixedName oldFrom = (ASTIRIOrPrefixedName)jjtGetChild(0);
			s+=" "+oldFrom.serialize(so);
			s+=" : ";
			ASTIRIOrPrefixedName newFrom = (ASTIRIOrPrefixedName)jjtGetChild(1);
			s+=" "+newFrom.serialize(so);
		}
		return s;
	}

	
	
	
}
