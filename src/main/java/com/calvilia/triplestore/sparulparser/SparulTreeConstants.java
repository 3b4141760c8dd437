/*
 * Numbers each kind of parse tree node and names each number. The int constants run from 0 to 47
 * with no gaps, and jjtNodeName lists the names in the same order, so a constant used as an index
 * yields its node's name. For example, jjtNodeName[JJTFILTER] is jjtNodeName[34], which is
 * "Filter".
 */
package com.calvilia.triplestore.sparulparser;

/**
 * All members of an interface are implicitly public, static and final, so any class can read these
 * values without an instance.
 */
public interface SparulTreeConstants
{
  /**
   * Index 0 names the Sparul node, which matches the ASTSparul tree root that SparulParser.parse
   * returns.
   */
  public int JJTSPARUL = 0;
  public int JJTVOID = 1;
  public int JJTPREFIX = 2;
  public int JJTCLEAR = 3;
  public int JJTLOAD = 4;
  public int JJTIMPORTDATASOURCE = 5;
  public int JJTUPDATEDATASOURCE = 6;
  public int JJTCREATE = 7;
  public int JJTDROP = 8;
  public int JJTMODIFY = 9;
  public int JJTMODIFYDELETE = 10;
  public int JJTMODIFYINSERT = 11;
  public int JJTINSERTDATA = 12;
  public int JJTINSERTDATATRIG = 13;
  public int JJTINSERT = 14;
  public int JJTINSERTMAPPING = 15;
  public int JJTDELETEMAPPING = 16;
  public int JJTMODIFYMAPPING = 17;
  public int JJTIMPORTONTOLOGY = 18;
  public int JJTDELETEDATA = 19;
  public int JJTDELETEDATATRIG = 20;
  public int JJTDELETE = 21;
  public int JJTWHERECLAUSE = 22;
  public int JJTIRIORPREFIXEDNAME = 23;
  public int JJTIRI = 24;
  public int JJTCONSTRUCTTEMPLATE = 25;
  public int JJTGROUPGRAPHPATTERN = 26;
  public int JJTOPTIONALGRAPHPATTERN = 27;
  public int JJTGROUPORUNIONGRAPHPATTERN = 28;
  public int JJTGRAPHTRIPLE = 29;
  public int JJTTRIPLE = 30;
  public int JJTSUBTRIPLE = 31;
  public int JJTVARORTERM = 32;
  public int JJTVARORTERMORLITERAL = 33;
  /**
   * Adding or removing a constant means shifting every later number and inserting or removing the
   * matching name at the same position, or the lookup returns the wrong name.
   */
  public int JJTFILTER = 34;
  public int JJTCONSTRAINT = 35;
  public int JJTBRACKETTEDEXPRESSION = 36;
  public int JJTBUILTINCALL = 37;
  public int JJTREGEXEXPRESSION = 38;
  public int JJTFUNCTIONCALL = 39;
  public int JJTCONDITIONALOREXPRESSION = 40;
  public int JJTCONDITIONALANDEXPRESSION = 41;
  public int JJTRELATIONALEXPRESSION = 42;
  public int JJTADDITIVEEXPRESSION = 43;
  public int JJTMULTIPLICATIVEEXPRESSION = 44;
  public int JJTUNARYEXPRESSION = 45;
  public int JJTINSERTRULE = 46;
  public int JJTDELETERULE = 47;


  /**
   * Position i holds the name for constant value i. The trailing comma after "DeleteRule" is legal
   * Java and adds no element, so the length stays 48.
   */
  public String[] jjtNodeName = {
    "Sparul",
    "void",
    "Prefix",
    "Clear",
    "Load",
    "ImportDatasource",
    "UpdateDatasource",
    "Create",
    "Drop",
    "Modify",
    "ModifyDelete",
    "ModifyInsert",
    "InsertData",
    "InsertDataTriG",
    "Insert",
    "InsertMapping",
    "DeleteMapping",
    "ModifyMapping",
    "ImportOntology",
    "DeleteData",
    "DeleteDataTriG",
    "Delete",
    "WhereClause",
    "IRIOrPrefixedName",
    "IRI",
    "ConstructTemplate",
    "GroupGraphPattern",
    "OptionalGraphPattern",
    "GroupOrUnionGraphPattern",
    "GraphTriple",
    "Triple",
    "SubTriple",
    "VarOrTerm",
    "VarOrTermOrLiteral",
    "Filter",
    "Constraint",
    "BrackettedExpression",
    "BuiltInCall",
    "RegexExpression",
    "FunctionCall",
    "ConditionalOrExpression",
    "ConditionalAndExpression",
    "RelationalExpression",
    "AdditiveExpression",
    "MultiplicativeExpression",
    "UnaryExpression",
    "InsertRule",
    "DeleteRule",
  };
}
