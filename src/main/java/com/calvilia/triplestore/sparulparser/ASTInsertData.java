package com.calvilia.triplestore.sparulparser;

public class ASTInsertData extends SimpleNode
{

	public ASTInsertData(int id) {
		super(id);
	}

	public ASTInsertData(Sparul p, int id) {
		super(p, id);
	}

	@Override
	public String serialize(SPARULSerializeOption so)
	{
		// Unlike ASTInsert there is no WHERE case, so a child with id JJTWHERECLAUSE falls to the default and
		// is not written.
		String s = "\nINSERT DATA ";
		int l = jjtGetNumChildren();

		for (int i=0; i < l; i++) {
			SimpleNode n = (SimpleNode)jjtGetChild(i);
			switch (n.getId()) {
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
