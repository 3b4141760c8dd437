/*
 * Holds one cached query's numeric ID, as returned by getQueryIDs and sent back by updateQuery.
 */
package com.calvilia.triplestore.queryupdator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "qc")
public class QueryCacheEntry {

	private long _qid;
	
	public long get_qid() {
		return _qid;
	}

	public QueryCacheEntry(long qid) {
		super();
		_qid = qid;
	}
	
	@Override
	public String toString() {
		return "qID: " + _qid;
	}	

}
