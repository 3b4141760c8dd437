/*
 * Writes triple-store content on a cron schedule into a zip file, named by timestamp, in a
 * configured directory. The constructor reads the path, format and cron pattern from the config
 * map with defaults, and checks that the directory exists and is writable. initializeDump
 * registers PeriodicDumpThread with the cron4j scheduler and starts it; stopDump stops it. When
 * the format is "trix", each run writes a single "dump.trix" entry; otherwise it writes one entry
 * per graph. updateDriver swaps the volatile driver so later runs use the new one.
 */
package com.calvilia.triplestore.sparqlendpoint;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.messagebroker.DriverUpdateListener;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Dumps the content of TSC into zipped RDF files at regular intervals.
 */
public class RDFDumper implements DriverUpdateListener {

	private static final Logger _log = Logger.getLogger(RDFDumper.class);

	private String _dumpPath;
	private String _dumpFormat;
	private String _dumpInterval;

	private Scheduler _scheduler;
	/**
	 * Volatile so that a driver swapped by updateDriver is seen by the scheduler's thread on its
	 * next run.
	 */
	private volatile ITripleStoreDriver _driver;
	
	// Scheduler.
	protected ScheduledExecutorService _executer;

	public RDFDumper(Map<String,String> config, ITripleStoreDriver driver) {
		// The fallback dump directory depends on the operating system name.
		String defaultPath = System.getProperty("os.name")
				.contains("Windows") ? "c:\\temp" : "/tmp";

		_dumpPath = config.get("TSC.RDFDumpPath");
		if (_dumpPath == null) {
			_dumpPath = defaultPath;
		}

		String defaultFormat = "rdf/xml";
		_dumpFormat = config.get("TSC.RDFDumpFormat");
		if (_dumpFormat == null) {
			_dumpFormat = defaultFormat;
		}

		// A cron4j pattern with fields for minute, hour, day of month, month and weekday. "0 0 * *
		// *" fires at midnight every day.
		String defaultInterval = "0 0 * * *"; // 00.00 every day
		_dumpInterval = config.get("TSC.RDFInterval");
		if (_dumpInterval == null) {
			_dumpInterval = defaultInterval;
		}

		File dumpDir = new File(_dumpPath);
		// The directory is created only when missing. A failed mkdirs or a non-writable directory
		// aborts construction with IllegalArgumentException.
		if (!dumpDir.exists() && !dumpDir.mkdirs()) {
			throw new IllegalArgumentException(
					"Can not create RDF dump directory at '" + _dumpPath + "'");
		}

		if (!dumpDir.canWrite()) {
			throw new IllegalArgumentException(
					"Can not write into RDF dump directory at '" + _dumpPath
							+ "'");
		}

		_scheduler = new Scheduler();
		this._driver = driver;
	}

	public void initializeDump() {
		Scheduler scheduler;

		try {
			scheduler = _scheduler;
			// An invalid pattern raises InvalidPatternException, which is only logged, so dumping
			// never starts. Predictor parses the same pattern to report the next firing time.
			scheduler.schedule(_dumpInterval, new PeriodicDumpThread());
			scheduler.start();
			Predictor p = new Predictor(_dumpInterval);
			String nextDumpDate = 
					DateFormat.getDateTimeInstance().format(p.nextMatchingDate());
			_log.info("Start dumping TSC content at rate: " + _dumpInterval);
			_log.info("Next dump: " + nextDumpDate);
			
		} catch (InvalidPatternException e) {
			_log.error(e);
		} catch (IllegalStateException e) {
			// cron4j throws IllegalStateException when start is called on a scheduler that is
			// already running; it is logged.
			_log.error(e);
		}
		
		
	}

	public void stopDump() {
		try {
			// Stopping a scheduler that is not running throws IllegalStateException, which is
			// logged.
			_scheduler.stop();
			_log.info("Stop dumping TSC content.");
		} catch (IllegalStateException e) {
			_log.error(e);
		}
	}

	private class PeriodicDumpThread implements Runnable {
		@Override
		public void run() {
			// Spaces and colons from Date.toString become underscores to form a usable file name,
			// e.g. "12:30:00" becomes "12_30_00".
			String currentDate = 
					Calendar.getInstance().getTime().toString().replace(' ', '_').replace(':','_');
			String filename = _dumpPath + "/dump_" + currentDate + ".zip";

			 // The format name is compared ignoring case, so "TriX" also selects the single-entry
			 // dump.
			 if (_dumpFormat.equalsIgnoreCase("trix")) { 
				 dumpWholeAsZip(filename,"dump.trix"); 
				 } else { 
					 dumpSingleAsZip(filename); 
				}

		}

		/**
		 * Dumps the whole TSC content into a single entry of a zip file.
		 * 
		 * @param zipFileName
		 * @param containedFileName
		 *            name of the entry inside the zip file
		 */
		private void dumpWholeAsZip(String zipFileName, String containedFileName) {
			ZipOutputStream os = null;
			OutputStreamWriter out;
			try {
				os = new ZipOutputStream(new FileOutputStream(new File(
						zipFileName)));
				// One entry holds everything; the graph argument to saveOntology is null. Closing
				// the zip in finally also ends this entry.
				os.putNextEntry(new ZipEntry(containedFileName));
				out = new OutputStreamWriter(os);
				_driver.saveOntology(null, _dumpFormat, out);
			} catch (UnsupportedEncodingException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			} catch (TripleStoreException e) {
				_log.error(e);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						_log.error(e);
					}
				}
			}

		}

		/**
		 * Dumps each graph in TSC as its own entry of the given zip file.
		 * 
		 * @param zipFileName
		 *            The zip file the dump is written to.
		 */
		private void dumpSingleAsZip(String zipFileName) {
			ZipOutputStream os = null;
			OutputStreamWriter out;
			// Local copy of the volatile driver, so a concurrent updateDriver cannot switch
			// drivers partway through one dump.
			ITripleStoreDriver driver = _driver;
			try {
				os = new ZipOutputStream(new FileOutputStream(new File(
						zipFileName)));
				for (String graph : driver.getGraphs()) {
					String filename;
					try {
						filename = URLEncoder.encode("_" + graph, "UTF-8");
						os.putNextEntry(new ZipEntry(filename));
						out = new OutputStreamWriter(os);
						driver.saveOntology(graph, _dumpFormat, out);

						// A failure in one graph is logged, and the loop goes on with the next
						// graph.
						os.closeEntry();
					} catch (UnsupportedEncodingException e) {
						_log.error(e);
					} catch (IOException e) {
						_log.error(e);
					} catch (TripleStoreException e) {
						_log.error(e);
					}
				}
			} catch (IOException e) {
				_log.error(e);
			} finally {
				// Closing the zip stream writes the archive's end and closes the file, even after
				// an error.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						_log.error(e);
					}
				}
			}
		}

	}

	@Override
	public void updateDriver(ITripleStoreDriver driver) {
		// Later scheduled runs pick up this driver; a dump already in progress keeps its local
		// copy.
		this._driver = driver;
	}

}
