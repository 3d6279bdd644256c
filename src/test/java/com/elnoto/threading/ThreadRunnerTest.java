/*
 * Checks ThreadRunner's timing rules with SleepRunner. Its workers sleep for their target's number
 * of milliseconds or fail on a negative target, and its future callbacks record one outcome per
 * target and count down a latch. One test shows that execute returns at once and that the
 * per-thread timeout counts from each worker's own start. The other shows that the pool timeout
 * ends every target, including one that never started.
 */
package com.elnoto.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadRunnerTest {

	/** Each target is a number of milliseconds to work; a negative one fails. */
	static class SleepRunner extends ThreadRunner<Integer> {
		/**
		 * Keyed by target, so the targets within one test must be distinct.
		 */
		final Map<Integer, String> outcomes = new ConcurrentHashMap<>();
		/**
		 * Sized to the number of targets, and each callback counts down once, so a true await
		 * means as many outcomes as targets have arrived.
		 */
		final CountDownLatch done;

		SleepRunner(int targets) {
			done = new CountDownLatch(targets);
		}

		@Override
		protected WorkerThread<Integer> getWorkerThread() {
			return new WorkerThread<Integer>() {
				@Override
				public Integer call() throws Exception {
					if (workObj < 0) {
						throw new IllegalStateException("failed " + workObj);
					}
					Thread.sleep(workObj);
					return workObj;
				}
			};
		}

		@Override
		protected TimedFuture<Integer> getTimedFuture(WorkerThread<Integer> thread) {
			return new TimedFuture<Integer>(thread) {
				@Override
				protected void onSuccess(Integer result) {
					outcomes.put(result, "success");
					done.countDown();
				}

				@Override
				protected void onTimeout(Integer target) {
					outcomes.put(target, "timeout");
					done.countDown();
				}

				@Override
				protected void onFailure(ExecutionException e, Integer target) {
					// The cause is the exception thrown in call, so a target of -1 records
					// "failure failed -1".
					outcomes.put(target, "failure " + e.getCause().getMessage());
					done.countDown();
				}
			};
		}
	}

	@Test
	public void threadTimeoutCountsFromEachThreadsStartAndExecuteReturnsAtOnce() throws Exception {
		SleepRunner runner = new SleepRunner(4);
		runner.setPoolSize(1);
		runner.setThreadTimeout(1000, TimeUnit.MILLISECONDS);
		long start = System.currentTimeMillis();
		// One thread: 701 and 702 run one after the other, each within its own second, although the
		// second finishes 1.4 s after the call. 3000 is cut off after its second; -1 fails.
		runner.execute(Arrays.asList(701, 702, 3000, -1));
		assertTrue("execute must not wait for the threads", System.currentTimeMillis() - start < 500);

		assertTrue(runner.done.await(10, TimeUnit.SECONDS));
		assertEquals("success", runner.outcomes.get(701));
		assertEquals("success", runner.outcomes.get(702));
		assertEquals("timeout", runner.outcomes.get(3000));
		assertEquals("failure failed -1", runner.outcomes.get(-1));
	}

	@Test
	public void poolTimeoutEndsTheWholeRun() throws Exception {
		SleepRunner runner = new SleepRunner(3);
		runner.setPoolSize(2);
		// Half a second for the whole run while each target wants five, so all three must end by
		// timeout well within the three-second wait below.
		runner.setPoolTimeout(500, TimeUnit.MILLISECONDS);
		runner.execute(Arrays.asList(5000, 5001, 5002));

		assertTrue(runner.done.await(3, TimeUnit.SECONDS));
		assertEquals("timeout", runner.outcomes.get(5000));
		assertEquals("timeout", runner.outcomes.get(5001));
		// never started: it waited for a thread until the pool's time was up
		assertEquals("timeout", runner.outcomes.get(5002));
	}
}
