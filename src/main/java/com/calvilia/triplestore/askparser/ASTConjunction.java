/*
 * Conjunction node in the query tree; adds no state to ASTNode.
 */
package com.calvilia.triplestore.askparser;

public
class ASTConjunction extends ASTNode {

	public ASTConjunction(int id) {
        super(id);
    }
    
    public ASTConjunction(Ask p, int id) {
        super(p, id);
    }
}
