/*
 * Base for SPARQL/Update endpoints that is told the current driver through a listener callback and
 * runs each update string against it. The text is either passed straight to the driver or parsed
 * into a command tree that is then executed on the same driver.
 */
package com.calvilia.triplestore.sparulendpoint;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.messagebroker.DriverUpdateListener;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.sparulparser.TokenMgrError;

import org.apache.log4j.Logger;

public abstract class AbstractSparulEndpoint implements DriverUpdateListener{

	private static  Logger log = Logger.getLogger(AbstractSparulEndpoint.class);
	
	protected ITripleStoreDriver _driver;
	
	@Override
	public void updateDriver(ITripleStoreDriver driver) {
		// The driver is replaced on every notification, and executeSPARUL reads this field at call
		// time, so an update run before the first notification fails on a null driver.
		_driver = driver;		
	}
	
	
	protected void executeSPARUL(String sparul) 
            throws ParseException, TokenMgrError, 
            UnknownSparulCommand, WrongSparulCommand, TripleStoreException{
		log.debug("SPARQL/Update command: " + sparul);
		// With native support the text is sent unparsed, so parser and mapping exceptions can only
		// come from the else branch.
		if(_driver.useNativeSparqlUpdate()){
			_driver.update(sparul);
		} else{
			ASTSparul ast = SparulParser.parse(sparul);
			SparulCommand command = SparulCommand.parse(ast);
			command.execute(_driver);
		}
		log.debug("done.");
	}
	

}
