/*
 * Schedules a repeating job on a single-thread executor that asks the wiki for cached query IDs
 * and then requests an update for each one. update() reads QU.RequestInterval in minutes and
 * starts the job at once. Each run re-reads QU.RequestLimit and QU.RequestDelay from the shared
 * _config, so changes to that Properties object take effect on the next run. setClientAndConfig
 * must be called before update(), because both update() and the job read _client and _config.
 */
package com.calvilia.triplestore.queryupdator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class PeriodicUpdator extends QueryUpdateStrategy {

	private final static Logger _log = Logger.getLogger(PeriodicUpdator.class);
	protected ScheduledExecutorService _executer = Executors
			.newSingleThreadScheduledExecutor();

	public PeriodicUpdator() {
		super();
	}

	@Override
	public void update() {
		int updateInterval = 1;

		try {
			// A missing property reaches parseInt as null, which also throws
			// NumberFormatException, so a missing value and a non-numeric value both fall back to
			// 1.
			updateInterval = Integer.parseInt(_config
					.getProperty("QU.RequestInterval"));
		} catch (NumberFormatException e1) {
			_log.warn("QU.RequestInterval must be set to an integer value (in minutes). Use default: 1 (minute)");
		}
		// The delay is measured from the end of one run to the start of the next: with an interval
		// of 5, runs start at once, then 5 minutes after each run finishes.
		_executer.scheduleWithFixedDelay(new PeriodicUpdateThread(), 0,
				updateInterval, TimeUnit.MINUTES);
	}

	private class PeriodicUpdateThread implements Runnable {

		public void run() {
			List<QueryCacheEntry> res = new ArrayList<QueryCacheEntry>();

			// Page size for the ID request, so one run updates at most this many queries.
			int limit = 30;
			try {
				limit = Integer.parseInt(_config
						.getProperty("QU.RequestLimit"));
			} catch (NumberFormatException e1) {
				_log.warn("QU.RequestLimit must be set to an integer value. Use default: 30");
			}

			int delay = 0;
			try {
				delay = Integer
						.parseInt(_config
								.getProperty("QU.RequestDelay"));
			} catch (NumberFormatException e1) {
				_log.warn("QU.RequestDelay must be set to an integer value. Use default: 0");
			}

			int offset = 0;
			try {
				res = _client.getQueryIDs(limit, offset);
				for (QueryCacheEntry e : res) {
					_log.info("Update :" + e);
					_client.updateQuery(e);
					// The delay is passed to Thread.sleep in milliseconds: with 200, the job
					// pauses 200 ms after each update; 0 or a negative value skips the pause.
					if (delay > 0)
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
						}
				}
			} catch (IOException e) {
				// These exceptions are caught inside run() because an exception escaping a
				// scheduleWithFixedDelay task would cancel every later run.
				_log.error(e);
			} catch (JSONException | javax.ws.rs.ProcessingException e) {
				_log.error(e);
			}
		}
	}
}
