/*
 * Category node in the query tree; adds no state to ASTNode.
 */
package com.calvilia.triplestore.askparser;

public
class ASTCategory extends ASTNode {
	
	public ASTCategory(int id) {
        super(id);
    }
    
    public ASTCategory(Ask p, int id) {
        super(p, id);
    }
}
