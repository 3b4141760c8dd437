/*
 * Holds the node type ids of the query tree and a display name for each id. The toString methods
 * of the value and instance nodes look up jjtNodeName by a node's id. AskParser compares ids with
 * JJTPROPERTY to find property nodes.
 */
package com.calvilia.triplestore.askparser;

public 
interface AskTreeConstants
{
	  public int          JJTASK                         = 0;
	  public int          JJTVOID                        = 1;
	  public int          JJTCONJUNCTION                 = 2;
	  public int          JJTINSTANCE                    = 3;
	  public int          JJTNAMESPACE                   = 4;
	  public int          JJTNAMESPACEVALUE              = 5;
	  public int          JJTCATEGORY                    = 6;
	  public int          JJTCONCEPT                     = 7;
	  public int          JJTCONCEPTVALUE                = 8;
	  public int          JJTCATEGORYVALUE               = 9;
	  public int          JJTPROPERTY                    = 10;
	  public int          JJTPROPERTYVALUE               = 11;

	  /**
	   * Indexed by the ids above, so an entry's position must equal its constant.
	   */
	  public String[] jjtNodeName =
	  {
	    "Ask",
	    "void",
	    "Conjunction",
	    "Instance",
	    "Namespace",
	    "NamespaceValue",
	    "Category",
	    "Concept",
	    "ConceptValue",
	    "CategoryValue",
	    "Property",
	    "PropertyValue"
	  };
}
