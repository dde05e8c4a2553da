/*
 * Tracks a single server-wide flag that turns away non-exempt client requests while it is set,
 * plus a count of accepted non-exempt requests still being processed. Request handlers bracket
 * their work with requestStarted and requestFinished, passing the same exempt flag to both. A
 * maintenance task calls tryEnter, then awaitDrain to wait for the count to fall, and finally
 * exit. All state is guarded by the instance monitor, which also carries the wait and notify
 * signalling.
 */
package org.renrovo.server.maintenance;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;

/**
 * Server-wide maintenance mode.
 * 
 * While in maintenance mode:
 *  - all client requests that are not exempt are denied
 *  - all running requests are allowed to finish 
 */
public class MaintenanceMode {

	private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(MaintenanceMode.class.getName());
	/**
	 * Eagerly created sole instance; with the private constructor, every caller shares one flag
	 * and one counter.
	 */
	private static final MaintenanceMode instance = new MaintenanceMode();
	
	private boolean active = false;
	private String reason;
	
	private int inFlight = 0;
	
	public static MaintenanceMode getInstance() {
		return instance;
	}
	
	private MaintenanceMode() {}
	
	/**
	 * Switches the server into maintenance mode when not already active.
	 * 
	 * @return false (and leaves the current state untouched) when 
	 *         maintenance mode was already active.
	 */
	public synchronized boolean tryEnter(String reason, String username) {
		if (active)
			return false;
		
		this.active = true;
		this.reason = reason;
		
		logger.info("The server is in maintenance mode: " + reason + " (started by " + username + ")");
		return true;
	}

	public synchronized void exit() {
		if (active) {
			logger.info("The server is no longer in maintenance mode (" + reason + ")");
		}
		
		active = false;
		reason = null;
		
		// wake up all threads waiting for drain
		notifyAll();
	}

	public synchronized boolean isActive() {
		return active;
	}
	
	public synchronized String getReason() {
		return reason;
	}

	/**
	 * To be called at the start of processing a client request.
	 * 
	 * @param exempt Whether the request may pass while in maintenance mode.
	 * @return true when the client request is accepted, false when maintenance mode is active and the request is denied.
	 */
	public synchronized boolean requestStarted(boolean exempt) {
		if (exempt)
			return true;
		
		if (active)
			return false;
		
		inFlight++;
		return true;
	}
	
	/**
	 * To be called at the end of processing a client request.
	 */
	public synchronized void requestFinished(boolean exempt) {
		if (exempt)
			return;
		
		// The guard stops the count from going below zero when more finishes than starts are
		// reported; notifyAll then lets awaitDrain recheck.
		if (inFlight > 0)
			inFlight--;
		
		notifyAll();
	}
	
	/**
	 * Blocks until all in-flight requests have finished, for a maximum of "timeout" milliseconds.
	 * 
	 * @return True when drained.
	 */
	public synchronized boolean awaitDrain(long timeout) throws InterruptedException {
		return awaitDrain(timeout, 0);
	}

	/**
	 * Blocks until the in-flight request count is at or below "allowed",
	 * for a maximum of "timeout" milliseconds.
	 * 
	 * @param allowed The number of other in-flight requests that may still be running.
	 * @return True when drained.
	 */
	public synchronized boolean awaitDrain(long timeout, int allowed) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		
		// Example: with inFlight 3, allowed 1 and timeout 5000, this loops until two requests
		// finish or 5000 ms pass; wait releases the monitor so requestFinished can run meanwhile.
		while(inFlight > allowed) {
			long remaining = end - System.currentTimeMillis();
			// This check must come before wait, since wait(0) would block with no limit; a zero
			// timeout therefore returns false at once.
			if (remaining <= 0) {
				return false;
			}
			
			wait(remaining);
		}
		
		return true;
	}
}
