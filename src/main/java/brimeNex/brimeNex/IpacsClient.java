/*
 * Runs a session dispatcher as a background task on a cached thread pool and later stops it,
 * keeping shared logger state in step. start() sets up the logger, builds the dispatcher with
 * itself and the listener, and hands it to the pool. stop() asks the dispatcher to stop, waits up
 * to 15 seconds for the pool to drain, and sends "CANCEL" to the listener only if it drained. The
 * dispatcher can instead call stopByDispatcher(). The started flag decides which of these calls
 * act.
 */
package brimeNex.brimeNex;

import brimeNex.IpacsClientParameters;
import brimeNex.IpacsClientSessionDispatcher;
import brimeNex.IpacsClientSessionHandler;

import velriLin.IpacsLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
 * This is the main entry point for IpacsClient.
 * This class starts the session dispatcher and shuts it down again.
 */

public class IpacsClient {

	private IpacsClientSessionDispatcher dispatcher;
	private ExecutorService runClient;
	private boolean started = false;
	private IpacsLogger logger;
	private IpacsClientSessionHandler.AlarmStatusListner	mListener;

	public IpacsClient(IpacsClientSessionHandler.AlarmStatusListner listener) {
		logger = new IpacsLogger("ipacs_client_log.txt");
		mListener = listener;
	}

	public void start(int debugLevel, boolean logToFile, IpacsClientParameters params) {
		if (!started) {
		  logger.setDebugLevel(debugLevel);
		  logger.setLogToFileMode(logToFile);
		  // The logger is configured before this line, so the dispatcher sees the chosen debug
		  // level and file mode from its first message; passing this lets it call
		  // stopByDispatcher().
		  dispatcher = new IpacsClientSessionDispatcher(logger, params, this, mListener);
		  System.out.println("NORA IPACS start");
		  runClient = Executors.newCachedThreadPool();
		  // The dispatcher runs on a pool thread, so start returns at once.
		  runClient.execute(dispatcher);
		  started = true;
		}
	}

	public void stop() {
		if (started) {
		  logger.log(0, "IpacsClient: Shutting down...");
		  // shutdown() only stops new tasks from being accepted, so the dispatcher must end its
		  // own run after this call or awaitTermination below times out.
		  dispatcher.stop();
		  runClient.shutdown();

		  boolean ended;
		  try {
		    ended = runClient.awaitTermination(15, TimeUnit.SECONDS);
		    if (ended) {
		      logger.log(0, "IpacsClient: Shutdown completed.");
		      // Reached only on clean termination; a timeout or an interrupt skips the listener
		      // call.
		      mListener.onAlarmStatusChanged("CANCEL");
		    } else {
		      logger.log(0, "IpacsClient: Timeout while waiting for termination, shutdown failed!");
		    }
		  } catch (InterruptedException ie) {
		    logger.log(0, "IpacsClient: Interrupted while waiting for tasks to finish.");
		  }
		  // File logging is turned off after the final messages so they still reach the file.
		  logger.setLogToFileMode(false);
		}
		// Cleared even when shutdown timed out, so a later start() builds a new dispatcher and
		// pool.
		started = false;
	}

	// to be called within session dispatcher context when it gets terminated
	public void stopByDispatcher() {
		if(started) {
			// Only logging and the flag change here; the executor is left as it is.
			logger.log(0, "IpacsClient: All sessions terminated now. Shutting down...");
			logger.setLogToFileMode(false);
			// File mode was just turned off, so this line goes to the console only.
			logger.log(0, "IpacsClient: Shutdown completed.");
			started = false;
		}
	}

	public void setDebugLevel(int level) {
		logger.setDebugLevel(level);
	}

	public void setLogToFileMode(boolean mode) {
		// Ignored before start(), so file mode can't be turned on before the client runs.
		if (started) {
		  logger.setLogToFileMode(mode);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	/// PRIVATE METHODS ///
	
	private void msDelay(final long time) {
	  try {
	    Thread.sleep(time);
	  } catch (InterruptedException e) {
	    logger.log(0, "IpacsClient: Error - msDelay() terminated prematurely due to interruption.");
	  }
	}



} // end of class
