/*
 * A base class for batch work. A subclass supplies fresh WorkerThreads and may override
 * getTimedFuture to receive outcomes. Each run gets its own pool and watcher. The runGoing flag is
 * the only state shared between runs: execute sets it, and only the watcher's finally block clears
 * it. A static counter numbers the runs, so thread names stay unique across all runners in the
 * process.
 */
package com.elnoto.threading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Runs one WorkerThread per target on a pool of poolSize threads. execute(targets) returns at once;
 * a watcher thread then gives each worker the thread timeout, counted from the moment that worker
 * starts, bounds the whole run by the pool timeout, and reports each outcome to the worker's
 * TimedFuture: onSuccess, onTimeout (the worker is cancelled) or onFailure. While a run has targets
 * not yet reported, execute starts no other run.
 */
public abstract class ThreadRunner<T> {
	protected static Logger log = Logger.getLogger(ThreadRunner.class);

	/**
	 * Timeouts are detected on this poll, so one can fire up to about 200 ms late.
	 */
	private static final long WATCH_INTERVAL_MS = 200;
	private static final AtomicInteger RUN_COUNT = new AtomicInteger();

	/**
	 * The defaults are 20 minutes per worker, one day per run and one pool thread.
	 */
	private long threadTimeoutMs = TimeUnit.MINUTES.toMillis(20);
	private long poolTimeoutMs = TimeUnit.DAYS.toMillis(1);
	private int poolSize = 1;
	private final AtomicBoolean runGoing = new AtomicBoolean();

	/**
	 * The watcher reads threadTimeoutMs on every pass, so a change also affects a run in progress.
	 * The pool timeout and pool size are read only when execute starts a run.
	 */
	protected void setThreadTimeout(long timeout, TimeUnit unit) {
		threadTimeoutMs = unit.toMillis(timeout);
	}

	protected void setPoolTimeout(long timeout, TimeUnit unit) {
		poolTimeoutMs = unit.toMillis(timeout);
	}

	protected void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * This is called once per target and must return a new instance, because workObj is set on it.
	 */
	protected abstract WorkerThread<T> getWorkerThread();

	protected TimedFuture<T> getTimedFuture(WorkerThread<T> thread) {
		return new TimedFuture<T>(thread);
	}

	protected void execute(Collection<T> targets) {
		// A null or empty batch returns before runGoing is touched, so it never blocks a later
		// run.
		if (targets == null || targets.isEmpty()) {
			return;
		}
		// compareAndSet makes the check and the claim a single step, so two concurrent calls
		// cannot both start a run.
		if (!runGoing.compareAndSet(false, true)) {
			log.debug(getClass().getSimpleName() + " run still going, no new run started");
			return;
		}
		String name = getClass().getSimpleName() + "-" + RUN_COUNT.incrementAndGet();
		AtomicInteger threadCount = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(poolSize, r -> {
			Thread t = new Thread(r, name + "-" + threadCount.incrementAndGet());
			// Daemon threads do not keep the JVM alive at exit.
			t.setDaemon(true);
			return t;
		});
		List<TimedFuture<T>> running = new ArrayList<>();
		for (T target : targets) {
			WorkerThread<T> worker = getWorkerThread();
			worker.workObj = target;
			TimedFuture<T> timed = getTimedFuture(worker);
			timed.future = pool.submit(() -> {
				// The clock starts when a pool thread picks up the task, not at submission.
				// Example: with poolSize 1 and three targets, the third target's thread timeout
				// starts only when the second finishes.
				timed.startTime = System.currentTimeMillis();
				return worker.call();
			});
			running.add(timed);
		}
		// Queued tasks still run after shutdown, and the pool's threads end once the queue drains.
		pool.shutdown();
		// The pool deadline counts from submission time, so it also covers time spent queued.
		long poolDeadline = System.currentTimeMillis() + poolTimeoutMs;
		Thread watcher = new Thread(() -> watch(running, pool, poolDeadline), name + "-watcher");
		watcher.setDaemon(true);
		watcher.start();
	}

	private void watch(List<TimedFuture<T>> running, ExecutorService pool, long poolDeadline) {
		try {
			while (!running.isEmpty()) {
				long now = System.currentTimeMillis();
				// After the pool deadline, every unfinished future is cancelled and reported as
				// timed out, including ones still queued and never started.
				boolean poolTimedOut = now >= poolDeadline;
				for (Iterator<TimedFuture<T>> it = running.iterator(); it.hasNext();) {
					TimedFuture<T> timed = it.next();
					if (timed.future.isDone()) {
						it.remove();
						report(timed);
					} else if (poolTimedOut || (timed.startTime > 0 && now - timed.startTime >= threadTimeoutMs)) {
						it.remove();
						// cancel(true) interrupts the worker, but it stops only if its code
						// responds to interruption. onTimeout is reported either way.
						timed.future.cancel(true);
						timedOut(timed);
					}
				}
				if (!running.isEmpty()) {
					Thread.sleep(WATCH_INTERVAL_MS);
				}
			}
		} catch (InterruptedException e) {
			for (TimedFuture<T> timed : running) {
				timed.future.cancel(true);
			}
			// Futures still in the list are cancelled without any callback, and the interrupt flag
			// is restored.
			Thread.currentThread().interrupt();
		} finally {
			pool.shutdownNow();
			// This runs last, so a new run can start only after this watcher has finished.
			runGoing.set(false);
		}
	}

	private void report(TimedFuture<T> timed) {
		try {
			// get() does not block here, because the watcher calls report only for futures that
			// are done.
			T result = timed.future.get();
			timed.onSuccess(result);
		} catch (ExecutionException e) {
			try {
				// The ExecutionException wraps whatever the worker's call() threw. A failing
				// callback is logged so that it does not stop the watcher loop.
				timed.onFailure(e, timed.thread.workObj);
			} catch (RuntimeException e2) {
				log.error("onFailure failed for " + timed.thread.workObj, e2);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			log.error("onSuccess failed for " + timed.thread.workObj, e);
		}
	}

	private void timedOut(TimedFuture<T> timed) {
		try {
			// An exception from the callback is logged rather than thrown, so the watcher goes on
			// with the other futures.
			timed.onTimeout(timed.thread.workObj);
		} catch (RuntimeException e) {
			log.error("onTimeout failed for " + timed.thread.workObj, e);
		}
	}

	/** The work for one target; ThreadRunner sets workObj before the call. */
	public static abstract class WorkerThread<T> implements Callable<T> {
		/**
		 * This is set by execute before submission and read by the callbacks to name the target.
		 */
		protected T workObj;

		@Override
		public abstract T call() throws Exception;
	}

	/** Receives the outcome of one WorkerThread. */
	public static class TimedFuture<T> {
		private final WorkerThread<T> thread;
		/**
		 * These fields are volatile because execute writes future and a pool thread writes
		 * startTime, while the watcher thread reads both.
		 */
		private volatile Future<T> future;
		private volatile long startTime;

		public TimedFuture(WorkerThread<T> thread) {
			this.thread = thread;
		}

		/**
		 * These are default callbacks that only log; a subclass of TimedFuture overrides them to
		 * act on each outcome.
		 */
		protected void onSuccess(T result) {
			log.debug("Thread completed for " + result);
		}

		protected void onTimeout(T workObj) {
			log.warn("Thread timed out for " + workObj);
		}

		protected void onFailure(ExecutionException e, T workObj) {
			log.error("Thread failed for " + workObj, e);
		}
	}
}
