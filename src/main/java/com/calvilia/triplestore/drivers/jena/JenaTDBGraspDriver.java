/*
 * A TDB driver that runs SPARQL Update commands directly against the whole dataset, so GRAPH
 * clauses in a command pick the target graphs.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.Version;
import com.hp.hpl.jena.update.UpdateAction;

@Version(major=0, minor=1)
public class JenaTDBGraspDriver extends JenaTDBDriver {
    public JenaTDBGraspDriver()
    {
        super();
    }

    public JenaTDBGraspDriver(String configFile)
    {
        super(configFile);
    }

    public JenaTDBGraspDriver(String configFile, boolean useLocalConfig)
    {
        super(configFile, useLocalConfig);
    }

	@Override
	public boolean useNativeSparqlUpdate() {
		return true;
	}
	
	/**
	 * Unlike JenaGraspDriver, the command is not split by operation, and no inference entries are
	 * reset.
	 */
	@Override
	public void update(String command) {
		// Execute the command on the identified dataset.
		UpdateAction.parseExecute(command, _dataset);
	}

}
