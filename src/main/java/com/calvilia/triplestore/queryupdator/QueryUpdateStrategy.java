/*
 * Base for update strategies: it holds the wiki client and the configuration that subclasses read.
 * These are set through setClientAndConfig or the two-argument constructor before update() is
 * called. stop() only clears _running.
 */
package com.calvilia.triplestore.queryupdator;

import java.util.Properties;

public abstract class QueryUpdateStrategy {

	protected volatile boolean _running = true;
	protected WikiCacheClient _client;
	protected Properties _config;

	public QueryUpdateStrategy() {
	}

	public void setClientAndConfig(WikiCacheClient client, Properties config) {
		_client = client;
		_config = config;		
	}
	
	public QueryUpdateStrategy(WikiCacheClient client, Properties config) {
		setClientAndConfig(client, config);
	}	
	
	public abstract void update();

	public void stop() {
		_running = false;
	}
}
