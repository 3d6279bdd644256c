/*
 * A Quartz job that, on each run, takes the first upgrade job the DAO returns by date and runs
 * that job's pending camera targets on the inherited ThreadRunner pool. If a job has no targets,
 * it deletes the job and runs again to reach the next one. Each target is worked by a new
 * FirmwareUpgradeThread and watched by a FirmwareFuture. On success, timeout or failure, the
 * future records any event and marks the device Completed. The per-thread and pool timeouts are
 * set once, right after injection, so they are in place before any run.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

@Default
@ApplicationScoped
public class FirmwareUpgradeRunner extends ThreadRunner<FirmwareUpgradeDto.CameraTarget> implements Job {
    /**
     * Each camera thread gets 45 minutes. That has to cover the upgrade call, the fixed sleeps in
     * the thread, and up to eleven detail waits: a minute's pause and three tries 15 seconds apart,
     * about 1m45s each when the camera refuses at once and nearly 3 minutes when each try runs into
     * Windows' 21-second connect timeout, so about 31 minutes for all eleven.
     */
    private static final long THREAD_TIMEOUT = 45;
    private static final TimeUnit THREAD_UNITS = TimeUnit.MINUTES;

    /**
     * The whole pool of one job's targets gets one day, against 45 minutes for each single thread.
     */
    private static final long POOL_TIMEOUT = 1;
    private static final TimeUnit POOL_UNITS = TimeUnit.DAYS;

    @Inject
    private FwUpgradeJobDao fwUpgradeJobDao;

    @Inject
    private FwDeviceDao deviceDao;

    /**
     * Runs after the DAOs are injected and before the container hands out the bean, so both
     * timeouts are set before execute is ever called.
     */
    @PostConstruct
    private void prepare() {
        super.setThreadTimeout(THREAD_TIMEOUT, THREAD_UNITS);
        super.setPoolTimeout(POOL_TIMEOUT, POOL_UNITS);
    }

    @Override
    public void execute(JobExecutionContext context) {
        /*
            Logic:
            
            Get first job if it exists - from dao
            Check for targets
                If none then remove job and rerun to get the next
            Set pool size from the job's batch size
            Get all pending devices from dao
            Run the targets
         */

        log.debug("Executing Firmware Upgrade Job");

        FirmwareUpgradeDto firmwareJob = fwUpgradeJobDao.getFirstJobByDate();
        if (firmwareJob == null) {
            log.debug("No Job to Run");
            return;
        }

        try {
            // NotExist is treated as "no targets". A SQLException here is only logged, and the job
            // then goes on as if it had targets.
            FirmwareUpgradeDto.JobStatus jobStatus = deviceDao.getCalculatedJobStatus(firmwareJob.getId());

            if (jobStatus.equals(FirmwareUpgradeDto.JobStatus.NotExist)) {
                log.error("Job " + firmwareJob.getId() + " has no targets and will be removed");
                fwUpgradeJobDao.delete(firmwareJob);
                log.debug("Rerun to check for other queued jobs");
                // Each pass deletes one targetless job, so the recursion ends when a job with
                // targets turns up or the queue is empty. Passing a null context is harmless
                // because this method never reads it.
                execute((JobExecutionContext) null);
                return;
            }
        } catch (SQLException e) {
            log.error("SQL Exception checking if job does not exist", e);
        }

        // The pool size comes from this job alone, and it is set before the targets are handed
        // over.
        setPoolSize(firmwareJob.getSafeBatchSize());

        Collection<FirmwareUpgradeDto.CameraTarget> targets = deviceDao.getAllPendingDevices(firmwareJob.getId());
        log.info("Starting FirmwareRunner for job - " + firmwareJob.getId() + ", target count - " + targets.size());

        // This is the inherited ThreadRunner overload taking the target collection, not this
        // Quartz execute.
        execute(targets);
    }

    @Override
    protected WorkerThread<FirmwareUpgradeDto.CameraTarget> getWorkerThread() {
        // Returns a new thread object on each call, so no worker state is shared between targets.
        return new FirmwareUpgradeThread();
    }

    @Override
    protected TimedFuture<FirmwareUpgradeDto.CameraTarget> getTimedFuture(WorkerThread<FirmwareUpgradeDto.CameraTarget> thread) {
        return new FirmwareFuture(thread);
    }

    /**
     * It is built with new rather than by the container, so its DAO and event tracker are looked
     * up through BeanHolder instead of being injected.
     */
    protected static class FirmwareFuture extends TimedFuture<FirmwareUpgradeDto.CameraTarget> {
        private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
        private FwDeviceDao fwDeviceDao;

        FirmwareFuture(WorkerThread<FirmwareUpgradeDto.CameraTarget> thread) {
            super(thread);
            this.firmwareUpgradeEventTracker = BeanHolder.getBean(FirmwareUpgradeEventTracker.class);
            this.fwDeviceDao = BeanHolder.getBean(FwDeviceDao.class);
        }

        @Override
        protected void onSuccess(FirmwareUpgradeDto.CameraTarget target) {
            updateDeviceAsCompleted(target);
            log.info("Firmware thread completed for target - " + target);
        }

        @Override
        protected void onTimeout(FirmwareUpgradeDto.CameraTarget target) {
            // A timed-out target gets a THREAD_TIMEOUT event at "error" level, tagged with its job
            // id, and still ends as Completed like the other two outcomes.
            firmwareUpgradeEventTracker.addEvent(
                    new Camera(target.getIpAddress()), CFUMEvents.THREAD_TIMEOUT,
                    target.getJobId().toString(), "error"
            );
            updateDeviceAsCompleted(target);
            log.warn("Firmware thread timed out for target - " + target);
        }

        @Override
        protected void onFailure(ExecutionException e, FirmwareUpgradeDto.CameraTarget target) {
            // The ExecutionException itself is passed to the tracker as the event, rather than a
            // fixed CFUMEvents value.
            firmwareUpgradeEventTracker.addEvent(new Camera(target.getIpAddress()), e, target.getJobId().toString(), "error");

            updateDeviceAsCompleted(target);
            log.error("Exception running Firmware thread for target - " + target, e);
        }

        /**
         * Sets the status on the given target object, then persists it. A SQLException is logged
         * and swallowed, so none of the three callbacks ever throws from here.
         */
        private void updateDeviceAsCompleted(FirmwareUpgradeDto.CameraTarget target) {
            try {
                target.setStatus(FirmwareUpgradeDto.JobStatus.Completed);
                fwDeviceDao.update(target);
            } catch (SQLException e) { log.error("Exception in updating job status as completed", e); }
        }
    }
}
