/*
 * Starts up to clientCount alarm sessions, at most 1000, on a cached thread pool, pausing
 * clientDelay ms between starts when more than one is configured. It then polls every 500 ms until
 * every started session reports inactive or stop() clears the shared flag. Afterwards it stops
 * each handler, shuts the pool and waits up to 15 s. Only when the sessions ended by themselves
 * does it ask the client to stop; with clientCount 0 that happens at once.
 */
package brimeNex;

import brimeNex.brimeNex.IpacsClient;

import velriLin.IpacsLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class IpacsClientSessionDispatcher implements Runnable
{
	private final int MAX_CLIENT_SESSIONS = 1000;

	private IpacsLogger logger;

	private IpacsClientParameters params;
	private IpacsClient client;

	/**
	 * Written by stop() from another thread and read by both loops and the step wait, hence
	 * volatile.
	 */
	private volatile boolean dispatcherStarted = false;
	private ExecutorService runHandlers;
	private IpacsClientSessionHandler[] messageHandlers;
	private IpacsClientSessionHandler.AlarmStatusListner mListener;

    public IpacsClientSessionDispatcher(IpacsLogger logger, IpacsClientParameters params, IpacsClient client, IpacsClientSessionHandler.AlarmStatusListner listener)
    {
    	this.logger = logger;
    	this.params = params;
    	this.client = client;
    	// Sized from clientCount; slots past the 1000 cap stay null, which the later null checks
    	// tolerate.
    	messageHandlers = new IpacsClientSessionHandler[params.clientCount];
    	mListener = listener;
    }

	@Override
	public void run()
	{
		boolean allTerminated = false;
		
		logger.log(0, "IpacsClientSessionDispatcher: Starting session handlers...");
		dispatcherStarted = true;

		runHandlers = Executors.newCachedThreadPool();
		
		// Start up all the message handlers
		int idx = 0;
		while(dispatcherStarted && idx < params.clientCount && idx < MAX_CLIENT_SESSIONS)
		{
			System.out.println("KIM call IpacsClientSessionHandler ");
			System.out.println("Kim params serverad is: " + params.serverAdress);
			// The loop index serves as the session number.
			messageHandlers[idx] = new IpacsClientSessionHandler(logger, idx, params, mListener);
			runHandlers.execute(messageHandlers[idx]);
			
			// If this is not the only client we should wait a while before starting another one
			if (params.clientCount > 1)
				waitForStopOrTimeout(params.clientDelay);
			
			idx++;
		}
		
		// Just stay and wait for the shutdown
		while (dispatcherStarted)
		{
			// Reset on each poll; it stays true only if no started handler is active.
			allTerminated = true;
			
			// Check whether all sessions are inactive
			for (int i = 0; i < params.clientCount && allTerminated; i++)
				if (messageHandlers[i] != null && messageHandlers[i].getActive())
					allTerminated = false;
			
			if (!allTerminated)
				msDelay(500);
			else
				dispatcherStarted = false;
		}
		 
		logger.log(0, "IpacsClientSessionDispatcher: Dispatcher ends...");
		
		// Stop all message handlers and make sure the thread pool terminates
		for (int i = 0; i < params.clientCount; i++)
			if (messageHandlers[i] != null)
				messageHandlers[i].stop();

		// shutdown() does not interrupt running sessions; the handlers were already told to stop
		// above.
		runHandlers.shutdown();
		try
		{
			boolean res = runHandlers.awaitTermination(15, TimeUnit.SECONDS);
			if (res)
				logger.log(1, "IpacsClientSessionDispatcher: Shutdown completed.");
			else
				logger.log(0, "IpacsClientSessionDispatcher: Timeout while waiting for termination, shutdown failed!");
		}
		catch (InterruptedException e)
		{
			logger.log(0, "IpacsClientSessionDispatcher: Interrupted while waiting for tasks to finish.");
		}   
		
		// Stop the main client controller as well if all threads are stopped
		if (allTerminated)
			client.stopByDispatcher();
	}
	
	public void stop()
	{
		this.dispatcherStarted = false;
	}
	
	private void waitForStopOrTimeout(long timeout)
	{
		if (timeout < 1000)
			msDelay(timeout);
		else
		{
			// Sleeps in 100 ms steps, checking the flag between them so stop() cuts the wait
			// short: 2500 gives 25 steps, while 1050 gives 10 steps, dropping the 50 ms remainder.
			long interval = timeout / 100;
			while (dispatcherStarted && interval > 0)
			{
				msDelay(100);
				interval--;
			}
		}
	}
	
	private void msDelay(long ms)
	{
		try
		{
			// An interrupt only ends this sleep early and is logged; the caller carries on.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			logger.log(0, "IpacsClientSessionDispatcher: Error - msDelay() terminated prematurely due to interruption.");
		}
	}
}
