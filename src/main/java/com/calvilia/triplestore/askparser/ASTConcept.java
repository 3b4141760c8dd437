/*
 * Concept node in the query tree; adds no state to ASTNode.
 */
package com.calvilia.triplestore.askparser;

public
class ASTConcept extends ASTNode {
	
	public ASTConcept(int id) {
        super(id);
    }
    
    public ASTConcept(Ask p, int id) {
        super(p, id);
    }
}
