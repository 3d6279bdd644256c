package com.elnoto.libraries.threading;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadingHelpers {

	public static class ThreadCancellationException extends Exception {
		public ThreadCancellationException(String message) {
			super(message);
		}
	}

	/**
	 * Waits until timeoutMillis have passed since the call for every future, cancels the ones still
	 * running, adds one line per failed or cancelled runnable to errorLog and shuts the executor
	 * down. Throws ThreadCancellationException if any runnable had to be cancelled.
	 */
	public static void finishThreads(Map<Future, ExtraInfoRunnable> futures, Vector<String> errorLog,
			ExecutorService executor, int timeoutMillis) throws ThreadCancellationException {
		// One deadline is shared by all futures, so the whole wait lasts at most timeoutMillis,
		// not timeoutMillis per future.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		int cancelled = 0;
		try {
			for (Map.Entry<Future, ExtraInfoRunnable> entry : futures.entrySet()) {
				Future future = entry.getKey();
				String description = entry.getValue() == null ? "?" : entry.getValue().getDescription();
				try {
					// Clamped at 0 once the deadline has passed: futures already done still return
					// their result, and the others time out at once.
					future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					future.cancel(true);
					cancelled++;
					errorLog.add(description + " timed out after " + timeoutMillis + " ms");
				} catch (ExecutionException e) {
					errorLog.add(description + " failed: " + e.getCause());
				} catch (InterruptedException e) {
					future.cancel(true);
					cancelled++;
					errorLog.add(description + " interrupted");
					// Restores the interrupt flag for the caller; the loop still visits the
					// remaining futures.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					errorLog.add(description + " failed: " + e);
				}
			}
		} finally {
			// Runs on every path, even if a future or errorLog throws, and interrupts tasks still
			// running.
			executor.shutdownNow();
		}
		// Thrown only after shutdown. Failed runnables are logged but not counted here; only
		// timed-out and interrupted ones are.
		if (cancelled > 0) {
			throw new ThreadCancellationException(cancelled + " thread(s) cancelled");
		}
	}
}
