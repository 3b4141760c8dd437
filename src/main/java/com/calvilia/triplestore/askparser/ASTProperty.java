package com.calvilia.triplestore.askparser;

public
class ASTProperty extends ASTNode {

    String property;
    String object;
    String term;

    String comparator;

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
    	// Maps the query syntax to SPARQL operators. Doubled signs are strict and a single sign is
    	// inclusive, so ">" becomes ">=". Any other value, including null, is kept as it is.
    	if (comparator != null && comparator.equals(">>"))
    		comparator = ">";
    	else if (comparator != null && comparator.equals("<<"))
    		comparator = "<";
    	else if (comparator != null && comparator.equals(">"))
    		comparator = ">=";
    	else if (comparator != null && comparator.equals("<"))
    		comparator = "<=";
        this.comparator = comparator;
    }
    
    public String getTitle() {
        return property.substring(0,1).toUpperCase() + property.substring(1).replace(' ', '_');
    }

    public void setTitle(String property) {
        this.property = property;
    }
    
    /**
     * Returns true iff the property string is an abbreviated subquery
     * (this does not mean it has been used as a subquery, but just that
     * it was specified via the form "foo.bar.baz" instead of via a proper
     * subquery [[foo::<query>]]
     */
    public boolean hasAbbreviatedSubquery() 
    {
    	// "a.b" splits into two parts. A name without a dot gives one part.
    	return property != null && property.split("\\.").length > 1;
    }
    
    /**
     * Gets sub query property titles
     * For example, if the property value is foo.bar.baz, then this method
     * returns {"Foo", "Bar", "Baz"}
     */
    public String[] getSubqueryPropertyTitles()
    {
    	// Every part must be non-empty or substring(0,1) throws, so "a..b" fails. Trailing dots
    	// are dropped by split.
    	String[] subqueryProperties = property.split("\\.");
    	
    	for (int i = 0; i < subqueryProperties.length; i++)
    		subqueryProperties[i] = subqueryProperties[i].substring(0,1).toUpperCase() + subqueryProperties[i].substring(1).replace(' ', '_');
    	
    	return subqueryProperties;
    }

	public ASTProperty(int id) {
        super(id);
    }
    
    public ASTProperty(Ask p, int id) {
        super(p, id);
    }
    
	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof ASTProperty))
			return false;
		
		ASTProperty p = (ASTProperty)obj;
		// Only the normalised titles are compared, so "foo bar" equals "Foo_bar". Comparator and
		// value are ignored.
		return getTitle().equals(p.getTitle());
	}

	@Override
	public int hashCode()
	{
		return getTitle().hashCode();
	}
}
