/*
 * Replaces virtuoso.jena.driver.VirtInfGraph of the Virtuoso provider for Jena 2, which no package
 * registry serves. Only what VirtuosoDriver calls is here.
 */
package virtuoso.jena.driver;

/**
 * A graph of a Virtuoso server whose queries reason with one of the server's rule sets (made with
 * rdfs_rule_set).
 */
public class VirtInfGraph extends VirtGraph {

	private final String _ruleSet;

	private final boolean _useSameAs;

	public VirtInfGraph(String ruleSet, boolean useSameAs, String graphName, String url, String user,
			String password) {
		super(graphName, url, user, password);
		_ruleSet = ruleSet;
		_useSameAs = useSameAs;
	}

	/**
	 * The server takes no parameters in a define, so the rule set name goes in as a quoted
	 * string.
	 */
	@Override
	String defines() {
		return "define input:inference \"" + _ruleSet.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n"
				+ (_useSameAs ? "define input:same-as \"yes\"\n" : "");
	}
}
