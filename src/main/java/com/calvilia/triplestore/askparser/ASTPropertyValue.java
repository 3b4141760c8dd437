/*
 * Value node in the query tree. It holds the raw value text and the property node it is compared
 * against. The value can be read raw, as a key, or split into a number and a unit. Equality looks
 * only at the value text, and toString shows the property's comparator.
 */
package com.calvilia.triplestore.askparser;

public
class ASTPropertyValue extends ASTNode {

	/** Designates the literal "+" */
	public static final ASTPropertyValue PLUS = new ASTPropertyValue(-1);
	static { PLUS.setValue("+"); }
	
    String value;
    ASTProperty property;

    public ASTProperty getProperty() {
        return property;
    }

    public void setProperty(ASTProperty property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }


    /**
     * Same key form as the other nodes: "red apple" gives "Red_apple"; an empty value throws.
     */
    public String getValueAsDBKey() {
        return value.substring(0,1).toUpperCase() + value.substring(1).replace(' ', '_');
    }
    
    public String getValueAsUnit() {
        // Splits on runs of whitespace, so "5 km" gives "5"; a value with a single token is
        // returned whole.
        String[] s = value.split("\\s+");
        if (s.length >= 2)
            return s[0].trim();
        return value;
    }

    public String getUnit() {
        // "5 km" gives "km" and "5 km long" also gives "km"; with no whitespace the whole value is
        // returned, not an empty string.
        String[] s = value.split("\\s+");
        if (s.length >= 2)
            return s[1].trim();
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean equals(Object o)
    {
    	if (!(o instanceof ASTPropertyValue)) return false;
    	ASTPropertyValue v=(ASTPropertyValue)o;
    	// Compares only the value text and ignores the property; the value of this node must not
    	// be null.
    	return value.equals(v.getValue());
    }
    
    public ASTPropertyValue(int id) {
        super(id);
    }
    
    public ASTPropertyValue(Ask p, int id) {
        super(p, id);
    }
    
    public String toString()
    {
        // A missing property gives an empty property name and an empty comparator, and a property
        // without a comparator shows "=".
        String property = this.property == null ? "" : this.property.getTitle();
        String comparator = (this.property != null) ? 
        		((this.property.getComparator() != null) ? this.property.getComparator() : "=") : "";
        String value = this.value == null ? "" : this.value;
        
        return AskTreeConstants.jjtNodeName[id] + " " + property + " " + comparator + " " + value;
        
    }
    
}
