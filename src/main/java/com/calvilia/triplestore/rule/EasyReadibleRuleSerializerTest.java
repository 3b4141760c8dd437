/*
 * Runs the rule-rendering cases inherited from PrettyPrintRuleSerializerTest against
 * EasyReadibleRuleSerializer, overriding each case with the HTML this serializer is expected to
 * emit. setUp places a fresh serializer in the inherited _rs field before each test. Each test
 * then passes a rule string, its expected markup and a rule type to the inherited
 * serializeAndCheck. In the expected markup, one rule_widget_rule div wraps a rule_widget_line div
 * for each head part and each body literal. Spans whose class names instance, var, op, property,
 * class, predicate, function or junctor wrap the single tokens.
 */
package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.sparulmapper.Rule;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests prettyprinting of rules to readible strings.
 * @see EasyReadibleRuleSerializer
 *
 */
public class EasyReadibleRuleSerializerTest extends PrettyPrintRuleSerializerTest {

    
    /**
     * JUnit runs this before every test method, so each test starts with its own serializer
     * instance.
     */
    @Before
    public void setUp() throws Exception {
        _rs = new EasyReadibleRuleSerializer();
    }
    
    /**
     * Overrides the parent's calculation case with the markup expected here. The head is a single
     * attribute molecule, so it fills the first line on its own, and the three body literals fill
     * three further lines. Variable names keep their leading underscore, as in ?_YearOfBirth.
     */
    @Test
    @Override
    public void testCalculationRule() throws RuleParserException {
        // Expected layout: the head is on one line and ends with the ":-" span. Each body literal
        // follows on its own line, indented by four non-breaking spaces (&#160;). Every literal
        // but the last ends with an AND junctor span, and the last ends with a plain ".". The
        // prefixed property "prop#HasAge" shows only its local name HasAge, and "->" appears
        // escaped as "-&gt;". Each variable sits in a var span nested inside an instance span.
        String expected = "<div class='rule_widget_rule'>"+
                              "  <div class='rule_widget_line'>"+
                                "    <span class='rule_widget_instance'>"+
                                  "      <span class='rule_widget_var'>?a</span>"+
                                "    </span>"+
                                "    <span class='rule_widget_op'>[</span>"+
                                "    <span class='rule_widget_property'>HasAge</span>"+
                                "    <span class='rule_widget_op'>-&gt;</span>"+
                                "    <span class='rule_widget_instance'>"+ 
                                  "      <span class='rule_widget_var'>?Age</span>"+
                                "    </span>"+
                                "    <span class='rule_widget_op'>]</span>"+
                                "    <span class='rule_widget_ruleImpl'>:-</span>"+
                              "  </div>"+
                              "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                "  <span class='rule_widget_instance'>"+
                                  "    <span class='rule_widget_var'>?a</span>"+
                                "  </span>"+      
                                "  <span class='rule_widget_op'>[</span>"+
                                "  <span class='rule_widget_property'>YearOfBirth</span>"+
                                "  <span class='rule_widget_op'>-&gt;</span>"+
                                "  <span class='rule_widget_instance'>"+ 
                                  "    <span class='rule_widget_var'>?_YearOfBirth</span>"+
                                "  </span>"+
                                "  <span class='rule_widget_op'>]</span>"+
                                "  <span class='rule_widget_junctor'>AND</span>"+
                              "</div>"+
                              "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                "  <span class='rule_widget_instance'>"+
                                  "    <span class='rule_widget_var'>?a</span>"+
                                "  </span>"+      
                                "  <span class='rule_widget_op'>[</span>"+
                                "  <span class='rule_widget_property'>YearOfDeath</span>"+
                                "  <span class='rule_widget_op'>-&gt;</span>"+
                                "  <span class='rule_widget_instance'>"+ 
                                  "    <span class='rule_widget_var'>?_YearOfDeath</span>"+
                                "  </span>"+
                                "  <span class='rule_widget_op'>]</span>"+
                                "  <span class='rule_widget_junctor'>AND</span>"+
                              "</div>"+
                              "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+
                                "  <span class='rule_widget_predicate'>" +
                                  "  <span class='rule_widget_var'>?Age</span>" +
                                  "  <span class='rule_widget_junctor'>is</span>" +
                                  "  <span class='rule_widget_var'>?_YearOfDeath</span>-   <span class='rule_widget_var'>?_YearOfBirth</span>" +
                                "</span>" +
                              "." +
                              "</div>"+
                            "</div>";
        // In the input, the body literals are joined by AND followed by a tab, and no tab appears
        // in the expected markup. The equation becomes a predicate span in which = turns into an
        // is junctor span, while the minus sign stays plain text between the two var spans.
        // CALCULATION is passed as the rule type.
        serializeAndCheck("?a[prop#HasAge->?Age] :- \t" +
                          "?a[prop#YearOfBirth->?_YearOfBirth] AND \t" +
                          "?a[prop#YearOfDeath->?_YearOfDeath] AND \t" +
                          "?Age = ?_YearOfDeath - ?_YearOfBirth.", expected,Rule.RuleType.CALCULATION);
    }
    
  
    /**
     * Extends the first calculation case with a fifth literal, the class membership of ?a in
     * cat#Person. The equation is therefore no longer the last literal, and the rule ends on an
     * extra line.
     */
    @Test
    @Override
    public void testCalculationRule2() throws RuleParserException {
        // Compared with testCalculationRule, the predicate line now ends with a junctor span whose
        // text is AND with a space on each side, instead of the closing dot. The added last line
        // holds an instance span for ?a, a : operator and a class span Person with the cat# prefix
        // dropped, followed by the dot. The spans on that last line carry no leading spaces in
        // this string.
        String expected = "<div class='rule_widget_rule'>"+
                                  "  <div class='rule_widget_line'>"+
                                    "    <span class='rule_widget_instance'>"+
                                      "      <span class='rule_widget_var'>?a</span>"+
                                    "    </span>"+
                                    "    <span class='rule_widget_op'>[</span>"+
                                    "    <span class='rule_widget_property'>HasAge</span>"+
                                    "    <span class='rule_widget_op'>-&gt;</span>"+
                                    "    <span class='rule_widget_instance'>"+ 
                                      "      <span class='rule_widget_var'>?Age</span>"+
                                    "    </span>"+
                                    "    <span class='rule_widget_op'>]</span>"+
                                    "    <span class='rule_widget_ruleImpl'>:-</span>"+
                                  "  </div>"+
                                  "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                    "  <span class='rule_widget_instance'>"+
                                      "    <span class='rule_widget_var'>?a</span>"+
                                    "  </span>"+      
                                    "  <span class='rule_widget_op'>[</span>"+
                                    "  <span class='rule_widget_property'>YearOfBirth</span>"+
                                    "  <span class='rule_widget_op'>-&gt;</span>"+
                                    "  <span class='rule_widget_instance'>"+ 
                                      "    <span class='rule_widget_var'>?_YearOfBirth</span>"+
                                    "  </span>"+
                                    "  <span class='rule_widget_op'>]</span>"+
                                    "  <span class='rule_widget_junctor'>AND</span>"+
                                  "</div>"+
                                  "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                    "  <span class='rule_widget_instance'>"+
                                      "    <span class='rule_widget_var'>?a</span>"+
                                    "  </span>"+      
                                    "  <span class='rule_widget_op'>[</span>"+
                                    "  <span class='rule_widget_property'>YearOfDeath</span>"+
                                    "  <span class='rule_widget_op'>-&gt;</span>"+
                                    "  <span class='rule_widget_instance'>"+ 
                                      "    <span class='rule_widget_var'>?_YearOfDeath</span>"+
                                    "  </span>"+
                                    "  <span class='rule_widget_op'>]</span>"+
                                    "  <span class='rule_widget_junctor'>AND</span>"+
                                  "</div>"+
                                  "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+
                                    "  <span class='rule_widget_predicate'>" +
                                      "  <span class='rule_widget_var'>?Age</span>" +
                                      "  <span class='rule_widget_junctor'>is</span>" +
                                      "  <span class='rule_widget_var'>?_YearOfDeath</span>-   <span class='rule_widget_var'>?_YearOfBirth</span>" +
                                    "</span>" +
                                   "  <span class='rule_widget_junctor'> AND </span>"+
                                  "</div>"+
                                  "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+     
                                  "<span class='rule_widget_instance'>"+
                                  "<span class='rule_widget_var'>?a</span>"+
                                  "</span>"+      
                                  "<span class='rule_widget_op'>:</span>"+
                                  "<span class='rule_widget_class'>Person</span>" +
                                  "."+
                                "</div>"+
                            "</div>";
        // The AND before ?a:cat#Person is followed by two spaces rather than a tab, and the
        // expected markup shows neither separator.
        serializeAndCheck("?a[prop#HasAge->?Age] :- \t" +
                          "?a[prop#YearOfBirth->?_YearOfBirth] AND \t" +
                          "?a[prop#YearOfDeath->?_YearOfDeath] AND \t" +
                          "?Age = ?_YearOfDeath - ?_YearOfBirth AND  " +
                          "?a:cat#Person.", expected,Rule.RuleType.CALCULATION);
    }

   
    
    /**
     * Overrides the parent's property chaining case. HasUncle from ?X to ?Y is derived by
     * following HasFather from ?X to ?Z and then HasBrother from ?Z to ?Y.
     */
    @Test
    @Override
    public void testPropertyChainingRule() throws RuleParserException {
        // The head line shows ?X, HasUncle and ?Y and ends in the :- span. Two body lines follow,
        // each indented by four non-breaking spaces. The first, for HasFather, ends in an AND
        // junctor span, and the last, for HasBrother, ends in a plain dot. Every variable, whether
        // subject or value, is a var span inside an instance span, and the prop# prefix is removed
        // from each property name.
        String expected = "<div class='rule_widget_rule'>" +
                             "  <div class='rule_widget_line'>"+
                                "    <span class='rule_widget_instance'>"+
                                  "      <span class='rule_widget_var'>?X</span>"+
                                "    </span>"+
                                "    <span class='rule_widget_op'>[</span>"+
                                "    <span class='rule_widget_property'>HasUncle</span>"+
                                "    <span class='rule_widget_op'>-&gt;</span>"+
                                "    <span class='rule_widget_instance'>" +
                                "      <span class='rule_widget_var'>?Y</span>" +
                                "    </span>"+
                                "    <span class='rule_widget_op'>]</span>"+
                                "    <span class='rule_widget_ruleImpl'>:-</span>"+
                             "  </div>"+
                             "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                "  <span class='rule_widget_instance'>"+
                                  "    <span class='rule_widget_var'>?X</span>"+
                                "  </span>"+      
                                "  <span class='rule_widget_op'>[</span>"+
                                "  <span class='rule_widget_property'>HasFather</span>"+
                                "  <span class='rule_widget_op'>-&gt;</span>"+
                                "  <span class='rule_widget_instance'>" +
                                "    <span class='rule_widget_var'>?Z</span>" +
                                "  </span>"+
                                "  <span class='rule_widget_op'>]</span>"+
                                "  <span class='rule_widget_junctor'>AND</span>"+
                             "</div>"+
                             "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                             "  <span class='rule_widget_instance'>"+
                               "    <span class='rule_widget_var'>?Z</span>"+
                             "  </span>"+      
                             "  <span class='rule_widget_op'>[</span>"+
                             "  <span class='rule_widget_property'>HasBrother</span>"+
                             "  <span class='rule_widget_op'>-&gt;</span>"+
                             "  <span class='rule_widget_instance'>" +
                             "    <span class='rule_widget_var'>?Y</span>" +
                             "  </span>"+
                             "  <span class='rule_widget_op'>]</span>"+
                             "." +
                          "</div>"+
                       "</div>";
        
        // The whole rule is one string with a tab after :- and after AND, and PROP_CHAINING is
        // passed as the rule type.
        serializeAndCheck("?X[prop#HasUncle->?Y] :- \t?X[prop#HasFather->?Z] AND \t?Z[prop#HasBrother->?Y].", expected,Rule.RuleType.PROP_CHAINING);
    }
    
    /**
     * Overrides the parent's definition case, where membership in class Adult is derived from the
     * age attribute and a comparison.
     */
    @Test
    @Override
    public void testDefinitionRule() throws RuleParserException {
        // A class head "?X:cat#Adult" becomes an instance, a ":" operator and the class Adult
        // before ":-". The bracketed comparison "(?Age > 18)" loses its parentheses and becomes a
        // predicate span holding "&gt;" and the constant 18 as plain text.
        String expected = "<div class='rule_widget_rule'>"+
                             "  <div class='rule_widget_line'>"+
                                "    <span class='rule_widget_instance'>"+
                                  "      <span class='rule_widget_var'>?X</span>"+
                                "    </span>"+
                                "    <span class='rule_widget_op'>:</span>" +
                                "    <span class='rule_widget_class'>Adult</span>" +
                                "    <span class='rule_widget_ruleImpl'>:-</span>"+
                             "  </div>"+
                             "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                "  <span class='rule_widget_instance'>"+
                                  "    <span class='rule_widget_var'>?X</span>"+
                                "  </span>"+      
                                "  <span class='rule_widget_op'>[</span>"+
                                "  <span class='rule_widget_property'>HasAge</span>"+
                                "  <span class='rule_widget_op'>-&gt;</span>"+
                                "  <span class='rule_widget_instance'>" +
                                "    <span class='rule_widget_var'>?Age</span>" +
                                "  </span>"+
                                "  <span class='rule_widget_op'>]</span>"+
                                "  <span class='rule_widget_junctor'>AND</span>"+
                             "</div>"+
                             "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                             "  <span class='rule_widget_predicate'>  <span class='rule_widget_var'>?Age</span>&gt; 18</span>" +
                             "." +
                             "</div>"+
                          "</div>";
        
        // The two body literals give two indented lines: the HasAge molecule ends with an AND
        // junctor span, and the comparison line ends with the dot. In the expected string there is
        // no space between the closing var span and &gt;. DEFINITION is passed as the rule type.
        serializeAndCheck("?X:cat#Adult :- \t?X[prop#HasAge->?Age] AND \t(?Age > 18).", expected,Rule.RuleType.DEFINITION);
    }
    
    
    /**
     * Overrides the parent's complex case. It mixes constant instances, subclass molecules,
     * molecules with => and *=> arrows, a predicate with a nested function, an existential
     * quantifier, a disjunction, nested parentheses, a cardinality and an empty molecule, all
     * under USER_DEFINED. The separators in the input vary between runs of spaces, tabs and a
     * newline followed by spaces. In the expected markup, the outer ( of the EXIST group starts
     * the EXIST line itself, while the two inner ( each stand alone on a line. EXIST is a junctor
     * span followed by ?v3 as a var span.
     */
    @Test
    @Override
    public void testComplexRule() throws RuleParserException {
        
        // The single head "inst:Class[prop->?v]" is expected on two lines: the class membership
        // ending in AND, then the attribute part ending in ":-". A constant such as inst is plain
        // text in the instance span, with no var span. "::" joins two class spans, and "=>"
        // appears as "=&gt;" with Type as a class span. Inside the predicate, constants stay plain
        // text joined by commas without spaces. The function argument ?v1 is wrapped in font and
        // bold tags instead of a var span.
        String expected = "<div class='rule_widget_rule'>"+
                             "  <div class='rule_widget_line'>"+
                                "    <span class='rule_widget_instance'>inst</span>" +
                                "    <span class='rule_widget_op'>:</span>" +
                                "    <span class='rule_widget_class'>Class</span>" +
                                "    <span class='rule_widget_junctor'>AND</span>"+
                            "  </div>"+
                            "  <div class='rule_widget_line'>"+
                                "    <span class='rule_widget_instance'>inst</span>" +
                                "    <span class='rule_widget_op'>[</span>"+
                                "    <span class='rule_widget_property'>prop</span>"+
                                "    <span class='rule_widget_op'>-&gt;</span>"+
                                "    <span class='rule_widget_instance'>" +
                                "      <span class='rule_widget_var'>?v</span>" +
                                "    </span>"+
                                "    <span class='rule_widget_op'>]</span>"+
                                "    <span class='rule_widget_ruleImpl'>:-</span>"+
                            "  </div>"+
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+    
                                "  <span class='rule_widget_instance'>inst</span>" +
                                "  <span class='rule_widget_op'>:</span>" +
                                "  <span class='rule_widget_class'>Class2</span>" +
                                "  <span class='rule_widget_junctor'>AND</span>"+
                            "</div>"+
                            
                           
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+
                            "  <span class='rule_widget_class'>Class2</span>" +
                            "  <span class='rule_widget_op'>::</span>" +
                            "  <span class='rule_widget_class'>Class3</span>" +
                            "  <span class='rule_widget_junctor'>AND</span>"+
                            "</div>"+
                            
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+
                            "  <span class='rule_widget_class'>Class3</span>" +
                            "  <span class='rule_widget_op'>[</span>"+
                            "  <span class='rule_widget_property'>prop</span>"+
                            "  <span class='rule_widget_op'>=&gt;</span>"+
                            "  <span class='rule_widget_class'>Type</span>" +
                            "  <span class='rule_widget_op'>]</span>"+
                            "  <span class='rule_widget_junctor'>AND</span>"+
                            "</div>"+
                            
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+
                            "  <span class='rule_widget_predicate'>predicate(" +
                            "  <span class='rule_widget_var'>?variable</span>" +
                            ",constant," +
                            "  <span class='rule_widget_function'>function(" +
                            "  <font color=\"blue\">" +
                            "    <b>?v1</b>" +
                            "  </font>" +
                            ",arg2)" +
                            "</span>" +
                            ")" +
                            "</span>" +
                            "  <span class='rule_widget_junctor'>AND</span>"+
                            "</div>"+
                            
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;"+
                            "(" +
                            "  <span class='rule_widget_junctor'>EXIST</span>  <span class='rule_widget_var'>?v3</span>" +
                            "  <span class='rule_widget_predicate'>p(" +
                            "  <span class='rule_widget_var'>?v3</span>" +
                            ",inst)" +
                            "</span>"+
                            "  <span class='rule_widget_junctor'>OR</span>"+
                            "</div>"+
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;" +
                            "("+
                            "</div>" +
                            "  <div class='rule_widget_line'>  &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;  " +
                            "<span class='rule_widget_class'>foo</span>  <span class='rule_widget_op'>::</span>  <span class='rule_widget_class'>    <span class='rule_widget_var'>?classVar</span>  </span>"+
                            "  <span class='rule_widget_junctor'>AND</span>"+
                            "</div>"+
                            "  <div class='rule_widget_line'>  &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" +
                            "("+
                            "</div>" +
                            "  <div class='rule_widget_line'>  &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;  " +
                            "<span class='rule_widget_class'>foo</span>"+
                            "  <span class='rule_widget_op'>[</span>"+
                            "  <span class='rule_widget_property'>prop</span>" +
                            "  <span class='rule_widget_op'>=&gt;</span>" +
                            "  <span class='rule_widget_class'>qqq</span>" +
                            "  <span class='rule_widget_op'>]</span>  <span class='rule_widget_junctor'>" +
                            "AND</span>"+
                            "</div>"+
                            "  <div class='rule_widget_line'>  &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;" +
                            "  <span class='rule_widget_class'>foo</span>  <span class='rule_widget_op'>[</span>" +
                            "  <span class='rule_widget_property'>prop</span>" +
                            "  <span class='rule_widget_op'>{</span>1:12" +
                            "  <span class='rule_widget_op'>}</span>" +
                            "  <span class='rule_widget_op'>*=&gt;</span>  <span class='rule_widget_op'>()</span>  <span class='rule_widget_op'>]</span>" +
                            ")" +
                            "))  <span class='rule_widget_junctor'>AND</span>" +
                            "</div>"+
                            "  <div class='rule_widget_line'>&#160;&#160;&#160;&#160;" +
                            "  <span class='rule_widget_class'>lastLit</span>" +
                            "  <span class='rule_widget_op'>[</span>  <span class='rule_widget_op'>]</span>" +
                            "." +
                            "</div>"+
                         "</div>";
        
        // The lowercase "or" in the input is expected as an OR junctor. Each opening "(" gets its
        // own line, and each nesting level adds four more non-breaking spaces: four, eight, then
        // twelve. The molecule "foo::?classVar[prop{1:12}=>qqq]" splits into three lines. The
        // first is the subclass part, with the class variable in a var span inside a class span.
        // The second is "foo[prop=>qqq]" ending in AND. The third carries the cardinality 1:12
        // between brace operators and then "*=&gt;" with an empty "()". The closing brackets are
        // joined as ")))" before the final AND. "lastLit[]" keeps both bracket spans with nothing
        // between them.
        serializeAndCheck("inst:Class[prop->?v] :- \t" +
                          "inst:Class2 AND    Class2::Class3 AND \t" +
                          "Class3[prop=>Type] AND   predicate(?variable, constant, function(?v1, arg2))" +
                          " AND \n   (EXIST ?v3 p(?v3,inst) or foo::?classVar[prop{1:12}=>qqq])" +
                          " AND\tlastLit[].", expected,Rule.RuleType.USER_DEFINED);
        
    }
    

  
    
}
