/*
 * Category node in the query tree that holds the raw category name given to setTitle.
 */
package com.calvilia.triplestore.askparser;

public
class ASTCategoryValue extends ASTNode {

    private String category;

    /**
     * Upper-cases the first character and turns spaces into underscores, so "big city" gives
     * "Big_city"; throws if the name is null or empty.
     */
    public String getTitle() {
        return category.substring(0,1).toUpperCase() + category.substring(1).replace(' ', '_');
    }

    public void setTitle(String category) {
        this.category = category;
    }
    
    public ASTCategoryValue(int id) {
        super(id);
    }
    
    public ASTCategoryValue(Ask p, int id) {
        super(p, id);
    }
    
    public String toString()
    {
    	return AskTreeConstants.jjtNodeName[id] + " " + category;
    }
    
}
