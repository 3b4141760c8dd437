package com.calvilia.triplestore.sparqlendpoint;

import com.calvilia.triplestore.ask2sparql.MetaProperty;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is used to store the responses of the Repository class along with 
 * pertinent metadata.
 */
public class SPARQLResult
{
    /**
     * This class is used to store a single binding (value of a column) as well as
     * one or more metadata associated with the resource.
     */
    public static class Binding
    {
        /**
         * Metadata is null for variable bindings. Otherwise it is the caller's list, held by
         * reference.
         */
        Node _resource;
        List<Metadata> _metadata;
        
        private Binding(Node binding, List<Metadata> metadata)
        {
            this._resource = binding;
            this._metadata = metadata;
        }
    
        
        public final Node getValue()
        {
            return _resource;
        }
        
        public final List<Metadata> getMetadata()
        {
            return _metadata;
        }
        
        /**
         * We consider a binding as equal with the other if they
         * have the same resource and the same metadata.
         * 
         * @param r	The binding to compare with
         * @return true if has the same resource and the same metadata
         */
        public boolean equals(Binding r)
        {
            // This overload does not override Object.equals, so lists, sets and indexOf still
            // compare bindings by identity. This binding must have a non-null metadata list.
            // Metadata keeps identity equality, so two lists match only when both are empty or
            // hold the same instances.
            if (this.getValue() == null)
                return (r.getValue() == null && this.getMetadata().equals(r.getMetadata()));
                
            return (this.getValue().equals(r.getValue()) &&
                    this.getMetadata().equals(r.getMetadata()));
        }
        
    }
    
    /**
     * This class is used to store the metadata of a resource
     */
    public static class Metadata
    {
        private MetaProperty property;
        private Node object;

        private Metadata(MetaProperty property, Node object)
        {
            this.property = property;
            this.object = object;
        }
        
    
        /**
         * Public method for creating a metadata
         * 
         * @param property The MetaProperty enum entry
         * @param value The Node value of this MetaProperty
         * @return The created Metadata object
         */
        public static Metadata createMetadata(MetaProperty property, Node value)
        {
            return new Metadata(property, value);
        }
        
        
        public MetaProperty getProperty()
        {
            return property;
        }
        
        public Node getObject()
        {
            return object;
        }
        
        /**
         * A null object gives null rather than a string.
         */
        public String getValue()
        {
            if (object == null)
                return null;
            return object.toString();
        }
        
        public String toString()
        {
        	return getValue();
        }
        
    }
    
    /**
     * Merges all the specified bindings and their metadata
     * with the bindings of this result
     * 
     * @param bindings	the bindings to merge
     */
    public void mergeBindings(List<Binding> bindings)
    {
        // Each incoming binding adds its metadata, in place, to every binding with the same value,
        // with null matching null. An unmatched binding is appended unless its value is null.
        // Because metadata lists are shared by reference, copies of this result see the change.
        for (Binding b: bindings)
        {
            boolean merged = false;
            for (Binding my_b: this._listOfBindings)
            {
                if (((my_b.getValue() == null && b.getValue() == null) ||
                (my_b.getValue() != null && my_b.getValue().equals(b.getValue()))))
                {
                    my_b.getMetadata().addAll(b.getMetadata());
                    merged = true;
                }
            }
            
            if (!merged && b.getValue() != null)
                this.addBinding(b);            
        }
    }
   
    /**
     * Removes all null bindings (bindings with value equal to null)
     */
    public void removeNullBindings()
    {
        // if there is only one binding do no remove it to
        // have a null in the column
        if (this._listOfBindings.size() <= 1) 
            return;
        
        // Binding keeps identity hashing, so removeAll removes exactly these instances.
        Set<Binding> nullBindings = new HashSet<Binding>();
        
        for (Binding b : this._listOfBindings)
            if (b.getValue() == null)
                nullBindings.add(b);
        
        this._listOfBindings.removeAll(nullBindings);
    }
    
    
    /**
     * @return the bindings of this result
     */
    public List<Binding> getBindings()
    {
        return _listOfBindings;
    }
    
    
    /**
     * Adds a binding to the existing bindings
     * 
     * @param b		the binding to add
     */
    public void addBinding(Binding b) {
        this._listOfBindings.add(b);
    }
    
    public void addBindings(List<Binding> list) {
        this._listOfBindings.addAll(list);
    }

    /**
     * Replaces this binding with a new one constructed with the given resource and metadata
     * 
     * @param oldBinding	the binding to replace
     * @param value	the new resource
     * @param metadata	the new metadata
     */
    public void replaceBinding(Binding oldBinding, Node value, List<Metadata> metadata) {
        // indexOf compares by identity, so oldBinding must come from getBindings. Otherwise the
        // index is -1 and set throws.
        int index = this._listOfBindings.indexOf(oldBinding);
        this._listOfBindings.set(index, createBinding(value, metadata));
    }
    
    
    /**
     * Replaces this binding with a new one constructed with the given variable
     * 
     * @param oldBinding	the binding to replace
     * @param variable	the name of the new variable
     */
    public void replaceVariableBinding(Binding oldBinding, String variable) {
        int index = this._listOfBindings.indexOf(oldBinding);
        this._listOfBindings.set(index, createVariableBinding(variable));
    }
    
    
    private List<Binding> _listOfBindings;
    
    /**
     * By default the first binding is used to compare SPARQLResults
     * 
     * @return the first binding of this result or null if no bindings exist
     */
    public Binding getFirstBinding()
    {
        // Null means the list is empty. It does not mean a binding with a null value.
        return this._listOfBindings.size() > 0 ?
                this._listOfBindings.get(0) : null;
    }
    
    /**
     * Constructs a new result from the specified data and metadata
     * 
     * @param value	the resource to be returned
     * @param metadata	the metadata of the resource
     */
    public SPARQLResult(Node value, List<Metadata> metadata) {
    	this._listOfBindings = new ArrayList<Binding>(1);
        this._listOfBindings.add(createBinding(value, metadata));
    }
    
    
    /**
     * Used for header cells, so the variable binding has no metadata list.
     */
    public SPARQLResult(Node variable) {
    	this._listOfBindings = new ArrayList<Binding>(1);
        this._listOfBindings.add(new Binding(variable, null));
    }
    
    public SPARQLResult(SPARQLResult r)
    {
        // The copy has a new list but the same Binding instances, so merging metadata into the
        // copy also changes the original.
        this._listOfBindings = new ArrayList<Binding>(r.getBindings());
    }
    
    
    /**
     * Creates a Binding with a variable
     * 
     * @param var	the variable to be returned
     * @return	the binding created
     */
    private Binding createVariableBinding(String var)
    {
    	return new Binding(Node.createVariable(var), null);
    }
    
    /**
     * Creates a Binding with a resource and metadata
     * 
     * @param value	the resource
     * @param metadata	the metadata
     * @return	the binding created
     */
    private Binding createBinding(Node value, List<Metadata> metadata)
    {
        if (value == null)
            return new Binding(null, metadata);
        
        return new Binding(value, metadata);
    }
    

    /**
     * Two objects are considered equal if they have the same
     * resource and metadata
     */
    public boolean equals(SPARQLResult r)
    {
        // Bindings are compared pairwise in order, so the same bindings in another order are
        // unequal.
        if (this.getBindings().size() != r.getBindings().size())
            return false;
        
        boolean isequal = true;
        
        int n = this.getBindings().size();
        for (int i = 0; i < n; i++)
            isequal &= this.getBindings().get(i).equals(r.getBindings().get(i));
        
        return isequal;
    }
    
    public String toString()
    {
        String result;
        
        result = "Value: ";
        
        for (Binding b : this._listOfBindings)
        {
            result += (b.getValue() == null ? "null" : b.getValue().toString());
            
            if (b.getMetadata() != null && b.getMetadata().size() > 0)
            {
                result += "\nMetadata: ";
                result += Util.join(b.getMetadata(), 0, ",");
            }
        }
        
        return result;
        
    }
 
    public static void duplicateColumn(SPARQLResult[][] result, int c)
    {
        // An index past the last column is rejected. An empty table is left unchanged.
        if (result.length > 0 && c > (result[0].length - 1))
            throw new IllegalArgumentException("Column " + c + "does not exist.");
        
        // Example: columns a, b, c with c = 0 become a, a', b, c, where a' shares a's Binding
        // instances.
        for (int j = 0; j < result.length; j++)
        {
            SPARQLResult[] row = result[j];
            
            SPARQLResult[] newrow = new SPARQLResult[row.length + 1];
            
            // we keep all columns up to the constrain's
            for (int i = 0; i <= c; i++) newrow[i] = row[i];
            
            // shift the remaining columns one position to the right
            for (int i = c + 1; i < row.length; i++)
                newrow[i+1] = row[i];
            
            // add a duplicate column
            newrow[c + 1] = new SPARQLResult(row[c]);
            // replace the row
            result[j] = newrow;
        }
    }
   

}
