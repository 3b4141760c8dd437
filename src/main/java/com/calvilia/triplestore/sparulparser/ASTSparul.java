/*
 * Serializes the whole parse result by concatenating each child's text in order with no
 * separators; a tree with no children gives an empty string.
 */
package com.calvilia.triplestore.sparulparser;

/**
 * Holds entire input
 */
public class ASTSparul extends SimpleNode {

    public ASTSparul(int id) {
        super(id);
    }

    public ASTSparul(Sparul p, int id) {
        super(p, id);
    }

    @Override
    public String serialize(SPARULSerializeOption so)
    {
		String s = "";
		int n = jjtGetNumChildren();
		for (int i = 0; i < n; i++)
		{
			SimpleNode node = (SimpleNode)jjtGetChild(i);
			s += node.serialize(so);
		}
        return s;
    }
}
