package com.calvilia.triplestore.askparser;

public
class ASTNamespaceValue extends ASTNode {

	/** The namespace as written, e.g. "Help", or null for the main namespace. */
	private String namespace;

	public ASTNamespaceValue(int id) {
        super(id);
    }
    
    public ASTNamespaceValue(Ask p, int id) {
        super(p, id);
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
