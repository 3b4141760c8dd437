/*
 * Root node of a parsed query tree, which also turns the tree into SPARQL. AskParser.parse sets
 * its language after parsing. Every toSPARQL overload fills in defaults and ends in the
 * five-argument form. That form hands this node and the language to a new Ask2Sparql.
 */
package com.calvilia.triplestore.askparser;

import com.calvilia.triplestore.ask2sparql.Ask2Sparql;
import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.ask2sparql.DefaultSPARQLModifier;
import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.util.PropertyType;

import java.util.ArrayList;
import java.util.Map;

public 
class ASTAsk extends ASTNode {
  /**
   * Query language code; it stays "en" unless setLang is called before conversion.
   */
  private String _lang = "en";

  protected ASTAsk(int id) {
    super(id);
  }

  protected ASTAsk(Ask p, int id) {
    super(p, id);
  }

  public final void setLang(String lang) {
    this._lang = lang;
  }

  public String toSPARQL(final String baseURI, final Map<String, PropertyType> propTypes)
  {
    // An empty argument list is parsed into the default AskParams.
    return toSPARQL(baseURI, propTypes, AskParams.parseParams(new ArrayList<String>()));
  }

  public String toSPARQL(final String baseURI, final Map<String, PropertyType> propTypes, final AskParams params)
  {
    // Uses DefaultSPARQLModifier and no namespace text.
    return toSPARQL(baseURI, propTypes, params, new DefaultSPARQLModifier(), null);
  }

  public String toSPARQL(final String baseURI, final Map<String, PropertyType> propTypes,
          final AskParams params, final SPARQLModifier sparqlModifier, final String namespaces)
  { return (new Ask2Sparql(this, _lang)).toSPARQL(baseURI, propTypes, params, sparqlModifier, namespaces); }

  public String toSPARQL(final String baseURI, final Map<String, PropertyType> propTypes,
          final AskParams params, final SPARQLModifier sparqlModifier)
  { return toSPARQL(baseURI, propTypes, params, sparqlModifier, null); }
}
