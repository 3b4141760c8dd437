package com.calvilia.triplestore.sparulmapper;

/**
 * Interface for the command modifier object. After a SPARQL/Update command is "handled", this object is called with the
 * triples affected by the given command
 */
public interface SparulCommandModifier {

	/**
	 * Called when data is loaded
	 * 
	 * @param graph
	 *            Graph's name
	 * @param source
	 *            Source of data
	 */
	void onLoad(String graph, String source);

	/**
	 * Called when a dataset is dropped
	 * 
	 * @param graph
	 *            The graph which is being dropped
	 */
	void	onDrop(String graph);

	/**
	 * Called when a triple is inserted
	 * 
	 * @param t
	 *            The triple to insert
	 * @param graph
	 *            The graph into which the triple is inserted
	 */
	void	onInsert(Triple t, String graph);

	/**
	 * Called when a triple is deleted
	 * @param t The triple to delete
	 * @param graph The graph from which the triple is deleted
	 */
	void	onDelete(Triple t, String graph);

	/**
	 * Called when a rule is inserted
	 * @param r
	 * 			The rule to insert
	 * @param graph
	 * 			Graph
	 */
	void onInsertRule(Rule r, String graph);
	
	/**
	 * Called when a rule is deleted
	 * @param ruleName
	 *            Name of the rule to delete
	 * @param graph
	 *            Graph from which the rule is deleted
	 */
	void onDropRule(String ruleName, String graph);
	
	/**
	 * Called after each SPARQL/Update command
	 * @param graph
	 *            The graph affected by the command
	 */
	void finalizeModification(String graph);

}
