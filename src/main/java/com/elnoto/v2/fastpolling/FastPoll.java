package com.elnoto.v2.fastpolling;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.util.Date;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * A light check that runs between full collections as a Quartz job, every
 * getMillisecondsBetweenPolls() ms (never when that is null), from the start date kept in the
 * config table under getStartDateConfigLookup() (epoch ms; now when absent). Each run holds the
 * poll's TimedLock, so runs of one poll never overlap unless one hangs past the lock's timeout.
 */
@DisallowConcurrentExecution
public abstract class FastPoll implements Job {
	private static Logger log = Logger.getLogger(FastPoll.class.getName());
	/** The agent's scheduler, given when the polls are scheduled. */
	private static Scheduler scheduler;

	@Inject
	private ConfigDao configDao;

	protected abstract JobDetail getStaticJobDetail();

	protected abstract void setStaticJobDetail(JobDetail jobDetail);

	protected abstract Trigger getStaticTrigger();

	protected abstract void setStaticTrigger(Trigger trigger);

	protected abstract void wipeStaticTrigger();

	protected abstract TimedLock getTimedLock();

	/** @return the interval, or null to not poll */
	protected abstract Long getMillisecondsBetweenPolls();

	protected abstract String getStartDateConfigLookup();

	public abstract void childExecute(JobExecutionContext jec) throws JobExecutionException;

	/** Keeps what the poll compares against from a finished collection; nothing by default. */
	protected void postRARunPrep(RecordingAgentV2 raV2) {
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		TimedLock lock = getTimedLock();
		// tryLock does not wait, so a run that finds the lock held is dropped, not queued.
		if (!lock.tryLock()) {
			log.info(getClass().getSimpleName() + " is still running, skipping this run");
			return;
		}
		try {
			childExecute(jec);
		} finally {
			// Released in finally so a failing childExecute does not block later runs until the
			// lock's timeout.
			lock.unlock();
		}
	}

	/** (Re)schedules this poll on the scheduler: replaces its trigger, or removes it when the interval is null. */
	void schedule(Scheduler scheduler) throws SchedulerException {
		FastPoll.scheduler = scheduler;
		// The old trigger goes first so a changed or null interval leaves no stale trigger.
		if (getStaticTrigger() != null) {
			scheduler.unscheduleJob(getStaticTrigger().getKey());
			wipeStaticTrigger();
		}
		Long interval = getMillisecondsBetweenPolls();
		if (interval == null) {
			log.info(getClass().getSimpleName() + " has no interval, not scheduled");
			return;
		}
		// The job must be stored before scheduleJob(trigger), because a Quartz trigger refers to
		// an existing job.
		JobDetail job = addJob();
		// Missed fires are not made up; the next run waits for the next regular slot.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(job.getKey().getName() + "Trigger").forJob(job)
				.startAt(startDate()).withSchedule(SimpleScheduleBuilder.simpleSchedule()
						.withIntervalInMilliseconds(interval).repeatForever().withMisfireHandlingInstructionNextWithRemainingCount())
				.build();
		setStaticTrigger(trigger);
		scheduler.scheduleJob(getStaticTrigger());
		log.info(getClass().getSimpleName() + " scheduled every " + interval + " ms from " + trigger.getStartTime());
	}

	/** Runs the poll once now: on the scheduler when there is one, else in this thread. */
	void runNow() throws SchedulerException, JobExecutionException {
		if (scheduler == null) {
			// jec is null here, so childExecute must accept a null context. The lock still
			// applies.
			execute(null);
		} else {
			// Fires the stored job once; addJob makes sure it exists.
			scheduler.triggerJob(addJob().getKey());
		}
	}

	private JobDetail addJob() throws SchedulerException {
		// Built once per subclass and kept in its static field. It is re-added with replace=true
		// on every call.
		if (getStaticJobDetail() == null) {
			// The job key is the simple class name, and the trigger name is that name plus
			// "Trigger".
			setStaticJobDetail(JobBuilder.newJob(getClass()).withIdentity(getClass().getSimpleName()).storeDurably()
					.build());
		}
		scheduler.addJob(getStaticJobDetail(), true);
		return getStaticJobDetail();
	}

	private Date startDate() {
		try {
			return new Date(Long.parseLong(configDao.getValueByKey(getStartDateConfigLookup()).trim()));
		} catch (ConfigDao.ValueNotInDBException e) {
			// An absent key starts the poll now without logging; an unparsable value is logged
			// first.
			return new Date();
		} catch (Exception e) {
			log.warn("Unreadable " + getStartDateConfigLookup() + ", starting now: " + e);
			return new Date();
		}
	}
}
