package com.calvilia.triplestore.askparser;

import com.calvilia.triplestore.ask2sparql.AskConcept;
import com.calvilia.triplestore.util.WikiVocabulary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public 	
class AskParser {
	
	/**
	 * Matches only two-digit decimal character references such as "&#65;".
	 */
	private static final Pattern HTMLENTITIES = Pattern.compile("&#(\\d\\d);");
	private static final Pattern CONCEPTVALUE = Pattern.compile("\\[\\[concept::([^]]+)\\]\\]");
	
    private AskParser() {}

    public static ASTAsk parse(String asktext, String lang) throws ParseException {
        return parse(asktext, lang, null);
    }
    
    /** Parses a wiki query 
     * @param asktext the query text
     * @param lang the Language Code
     * @param concepts the concept mappings, i.e. concept name (without prefix!) -> 
     *                         concept definition --- may be null 
     * @return the parsed query tree
     * @throws ParseException
     */
    public static ASTAsk parse(String asktext, String lang, Map<String, AskConcept> concepts) throws ParseException
    {
        // Rewrites localised concept and category prefixes, inlines known concepts and unwraps <q>
        // before the text reaches the Ask parser.
        asktext = preProcess(asktext, lang, concepts);

        Ask parser = new Ask(new StringReader(asktext));
        ASTAsk ast = parser.Ask();
        // Stored on the tree so that toSPARQL later uses the same language.
        ast.setLang(lang);
        return ast;
    }
    

    //== private methods ==//

    private static String preProcess(String asktext, String lang,
    		Map<String, AskConcept> concepts) {
        // Trimming first lets the "<q>...</q>" check below match even when there is surrounding
        // whitespace.
        asktext = asktext.trim();
        // Sort out some of the various ways people can write "Concept:" and "Category:"
        asktext = asktext.replaceAll("(?i)\\[\\[\\s*" + WikiVocabulary.CONCEPT.getTranslation(lang) + "\\s*:", "[[concept::");
        asktext = asktext.replaceAll("(?i)\\[\\[:\\s*" + WikiVocabulary.CONCEPT.getTranslation(lang) + "\\s*:", "[[concept:");
        asktext = asktext.replaceAll("(?i)\\[\\[\\s*concept\\s*::\\s*\\+", "[[" + WikiVocabulary.CONCEPT.getTranslation(lang) + ":+");
        Matcher m = CONCEPTVALUE.matcher(asktext);
        if (concepts != null)
        {
        	// Concept names are looked up with spaces turned into underscores. Names not in the
        	// map stay as written.
        	while (m.find())
        	{
        		String title = m.group(1).trim().replace(' ', '_');
        		AskConcept c = concepts.get(title);
        		if (c == null)
        			continue;
        		// Every occurrence of this exact reference is replaced by the concept's text.
        		asktext = asktext.replace(m.group(), c.getConceptText());
        	}
        }
        asktext = asktext.replaceAll("(?i)\\[\\[\\s*" + WikiVocabulary.CATEGORY.getTranslation(lang) + "\\s*:", "[[category::");
        asktext = asktext.replaceAll("(?i)\\[\\[:\\s*" + WikiVocabulary.CATEGORY.getTranslation(lang) + "\\s*:", "[[category:");
        asktext = asktext.replaceAll("(?i)\\[\\[\\s*category\\s*::\\s*\\+", "[[" + WikiVocabulary.CATEGORY.getTranslation(lang) + ":+");

        // Rename some parameters to avoid parameter keys like "Category" (which is definitely NOT a category!), which really
        // confuse the parser.
        asktext = asktext.replaceAll("(?i)::(~)?\\s*([cC])ategory\\s*\\]\\]", "::$1@@$2ategory@@]]");
        asktext = asktext.replaceAll("(?i)::(~)?\\s*([cC])oncept\\s*\\]\\]", "::$1@@$2oncept@@]]");
        asktext = asktext.replaceAll("(?i)::(~)?\\s*([oO])r\\s*\\]\\]", "::$1@@$2r@@]]");

        // Strips one outer wrapper, and only when both tags are present.
        if (asktext.startsWith("<q>") && asktext.endsWith("</q>")) 
            asktext = asktext.substring(3, asktext.length() - 4);

        m = HTMLENTITIES.matcher(asktext);
        while (m.find())
        {
        	String hexCode = m.group(1);
        	// The digits are read in base 10, so "&#65;" becomes "A".
        	int charCode = Integer.parseInt(hexCode, 10);
        	asktext=asktext.replace("&#" + hexCode + ";", Character.toString((char)charCode));
        }
        
        return asktext;
    }


	/** Gets all the property names recursively from an underlying ASK tree.
	 * Chained properties ("foo.bar") contribute each of their parts.
	 * @param parent
	 * @return the property titles, not DB keys
	 */
	public static List<String> getPropertyNames(ASTNode parent)
	{
		// Titles keep the order in which they first appear, and duplicates are dropped.
		List<String> result = new ArrayList<String>();
		getPropertyNames(result, parent);
		return result;
	}
	
	private static void getPropertyNames(List<String> properties, ASTNode parent)
	{
		for (int i = 0; i < parent.jjtGetNumChildren(); i++)
		{
			ASTNode n = (ASTNode)parent.jjtGetChild(i);
			if (n.getId() == AskTreeConstants.JJTPROPERTY)
			{
				ASTProperty p = (ASTProperty)n;
				String[] subqueryProperties = p.getSubqueryPropertyTitles();
				for (String sprop : subqueryProperties)
					if (!properties.contains(sprop))
						properties.add(sprop);
			}
			
			// Recursion also goes into property nodes, so properties inside nested subqueries are
			// collected.
			getPropertyNames(properties, n);
		}
	}
	
}
