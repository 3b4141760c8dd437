/*
 * Instance node in the query tree that holds the raw page name given to setInstance.
 */
package com.calvilia.triplestore.askparser;

public
class ASTInstance extends ASTNode {

	private String instance;

	public ASTInstance(int id) {
        super(id);
    }
    
    public ASTInstance(Ask p, int id) {
        super(p, id);
    }

    /**
     * "new york" becomes "New_york": first character upper-cased, spaces made underscores; a null
     * or empty name throws.
     */
    public String getInstance() {
        return instance.substring(0,1).toUpperCase() + instance.substring(1).replace(' ', '_');
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
    
    public String toString()
    {
    	return AskTreeConstants.jjtNodeName[id] + " " + instance;
    }
}
