package com.elnoto.viakoolibraries.locking;

import org.apache.log4j.Logger;

/**
 * A lock that one holder can take at a time. A holder that keeps it longer than the timeout loses
 * it: the next tryLock takes it over, so a hung run cannot block every later run.
 */
public class TimedLock {
	private static Logger log = Logger.getLogger(TimedLock.class);

	private final long timeoutMs;
	private final String name;
	/**
	 * -1 means the lock is free; otherwise it holds the time the lock was taken, in milliseconds.
	 */
	private long lockedAt = -1;

	public TimedLock(long timeoutMs, String name) {
		this.timeoutMs = timeoutMs;
		this.name = name;
	}

	/** True if the lock was free, or held for longer than the timeout, and is now taken. */
	public synchronized boolean tryLock() {
		long now = System.currentTimeMillis();
		// With a timeout of 60000, a lock taken at t is refused at t+59999 and taken over at
		// t+60000.
		if (lockedAt >= 0 && now - lockedAt < timeoutMs) {
			return false;
		}
		if (lockedAt >= 0) {
			log.warn("Lock " + name + " held for " + (now - lockedAt) + " ms, taking it over");
		}
		lockedAt = now;
		return true;
	}

	public synchronized void unlock() {
		// Frees the lock whoever holds it.
		lockedAt = -1;
	}
}
