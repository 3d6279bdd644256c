package com.elnoto.v2.fastpolling;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Reaches every fast poll: schedules them at start and refreshes their baselines after each
 * full collection.
 */
@ApplicationScoped
@Default
public class FastPollFactory {
	private static Logger log = Logger.getLogger(FastPollFactory.class.getName());

	@Inject
	@Any
	private Instance<FastPoll> fastPolls;

	/** Each poll keeps its baseline from the finished collection; one failing poll does not stop the others. */
	public void postRaCollection(RecordingAgentV2 raV2) {
		for (FastPoll poll : fastPolls) {
			try {
				poll.postRARunPrep(raV2);
			} catch (Exception e) {
				log.error("Fast poll baseline failed in " + poll.getClass().getSimpleName(), e);
			}
		}
	}

	/**
	 * Unlike postRaCollection, the first poll that fails to schedule ends the loop, and the
	 * exception reaches the caller.
	 */
	public void scheduleFastPolls(Scheduler scheduler) throws SchedulerException {
		for (FastPoll poll : fastPolls) {
			poll.schedule(scheduler);
		}
	}
}
