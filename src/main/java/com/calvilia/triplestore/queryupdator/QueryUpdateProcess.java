/*
 * Stand-alone process that sets up log4j, loads config/qupdator.properties, builds a
 * WikiCacheClient from WikiHost, WikiUser and WikiPassword, and runs the update strategy named by
 * UpdateStrategy. The JVM exits with status -1 when the file is missing or unreadable or when
 * WikiHost is unset. Once update() has started the strategy, start() keeps the calling thread
 * alive by sleeping in 500 ms steps while _running is true, and calls stop() when that loop ends.
 */
package com.calvilia.triplestore.queryupdator;

import com.calvilia.triplestore.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class QueryUpdateProcess {

	private static final Logger _log = Logger
			.getLogger(QueryUpdateProcess.class);
	private String _wikihost;
	private String _username;
	private String _password;
	private QueryUpdateStrategy _strategy;
	private volatile boolean _running = true;

	public static void main(String[] args) {
		new QueryUpdateProcess().start();
	}

	public void start() {
		String logFile = Util.getModifiableFileLocation("qc.log");
		// Set before configure, because log4j substitutes system properties into its configuration
		// only while it reads the configuration.
		System.setProperty("log.file", logFile);

		String logConfFile = Util.getModifiableFileLocation("log4j.properties");
		PropertyConfigurator.configure(logConfFile);

		Properties config = new Properties();
		FileReader reader = null;
		try {
			reader = new FileReader(new File(Util
					.getModifiableFileLocation("config/qupdator.properties")));
			config.load(reader);
		} catch (FileNotFoundException e) {
			_log.fatal("qupdator.properties not found. Exit here");
			System.exit(-1);
		} catch (IOException e) {
			_log.fatal("qupdator.properties can not be read. Exit here");
			System.exit(-1);
		} finally {
			// The reader is closed on every path, including after a failed load.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		_wikihost = config.getProperty("WikiHost");
		if (_wikihost == null) {
			_log
					.fatal("'WikiHost' is required. Please set in qcache.properties. Exit here");
			System.exit(-1);
		}

		_username = config.getProperty("WikiUser");
		// The user and the password may both be null; they are passed to the client unchanged.
		_password = config.getProperty("WikiPassword");

		WikiCacheClient client = new WikiCacheClient(_wikihost, _username,
				_password);

		String strategyName = config.getProperty("UpdateStrategy");
		if (strategyName == null) strategyName = "PeriodicUpdator";
		
		try {
			// The name is resolved inside this package: UpdateStrategy=PeriodicUpdator loads
			// com.calvilia.triplestore.queryupdator.PeriodicUpdator. The class needs a public
			// no-argument constructor.
			Class<?> updator = Class.forName("com.calvilia.triplestore.queryupdator."
					+ strategyName);
			_strategy = (QueryUpdateStrategy) updator.newInstance();
		} catch (Exception e1) {
			// Any failure falls back to PeriodicUpdator: an unknown class, a failed instantiation,
			// or a class that is not a QueryUpdateStrategy (ClassCastException).
			_log.warn("UpdateStrategy unknown. Use default: PeriodicUpdator. Reason: " + e1);
			_strategy = new PeriodicUpdator();			
		}
		// Must come before update(), because strategies read _client and _config when they run.
		_strategy.setClientAndConfig(client, config);
		_log.info("Using strategy: " + _strategy.getClass().getSimpleName());
		_strategy.update();
		while (_running) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		stop();
	}

	public void stop() {
		_strategy.stop();
	}
}
