/*
 * Namespace node in the query tree; adds no state to ASTNode.
 */
package com.calvilia.triplestore.askparser;

public
class ASTNamespace extends ASTNode {

	public ASTNamespace(int id) {
        super(id);
    }
    
    public ASTNamespace(Ask p, int id) {
        super(p, id);
    }
}
