package com.calvilia.triplestore.askparser;

/**
 * Base class of all nodes of the Ask tree (the JJTree option NODE_CLASS).
 */
public
class ASTNode extends SimpleNode {

	public ASTNode(int id) {
        super(id);
    }
    
    public ASTNode(Ask p, int id) {
        super(p, id);
    }

    /**
     * The node type, one of the ids in AskTreeConstants.
     */
    public int getId() {
        return id;
    }

    /**
     * Adds c as the last child of this node.
     */
    public void jjtAppendChild(ASTNode c) {
        jjtAddChild(c, jjtGetNumChildren());
        c.jjtSetParent(this);
    }

    public void jjtRemoveAllChildren() {
        children = null;
    }
}
