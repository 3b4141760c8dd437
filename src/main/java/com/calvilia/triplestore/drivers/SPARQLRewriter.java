package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.messagebroker.DriverUpdateListener;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.query.Query;

/**
 * Implement this class as a decorator, which can
 * translate SPARQL queries before/after they are sent
 * to the triplestore.
 *
 */
public abstract class SPARQLRewriter implements DriverUpdateListener {

	/**
	 * Rewriters should read this field when they run rather than keep their own copy, because
	 * updateDriver can replace it at any time.
	 */
	protected ITripleStoreDriver _driver;
	protected boolean _isactive;

	protected SPARQLRewriter(ITripleStoreDriver mDriver) {
		_driver = mDriver;
		// A new rewriter starts active. Only setActive(false) turns it off.
		_isactive = true;
	}

	@Override
	public void updateDriver(ITripleStoreDriver driver) {
		// Called as a DriverUpdateListener when the underlying driver changes. The new driver is
		// swapped in place for later rewrites.
		_driver = driver;
	}

	/**
	 * Provide the implementation to rewrite the query.
	 * The rewriting can be based on the params or
	 * pure "syntactic".
	 * @param query
	 * @param params
	 * @param namedGraph 
	 * @return
	 */
	public abstract Query rewriteQuery(Query query, AskParams params, String namedGraph);

	/**
	 * Provide the implementation to rewrite the result.
	 * If you need params, you should consider rewriting
	 * the query first.
	 * @param results may not be null.
	 * @param namedGraph 
	 * @return
	 */
	public abstract SPARQLResult[][] rewriteResult(SPARQLResult[][] results, AskParams params, String namedGraph);
	
	/**
	 * Return true if the rewriter can only be used in quad mode.
	 */
	public boolean onlyInQuadMode() { return false; }

	/**
	 * Returns activity status of this filter.
	 * @return
	 */
	public boolean isActive() {
		return _isactive;
	}

	/**
	 * Activate/deactivate this rewriter.
	 * @param isactive
	 */
	public void setActive(boolean isactive) {
		_isactive = isactive;
	}
	
}
