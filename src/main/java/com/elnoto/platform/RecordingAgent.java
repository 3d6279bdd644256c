/*
 * Boots the agent in a fixed order: logging, then the CDI container, then the database tables,
 * then an embedded Tomcat serving every CDI servlet that carries @WebServlet, then an in-memory
 * Quartz scheduler whose jobs are taken from CDI. The static fields hold the three running parts
 * so that stop() can tear them down in order. stop() is synchronized with start() and clears the
 * fields, so the agent can be started again.
 */
package com.elnoto.platform;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.threading.FirmwareUpgradeRunner;
import com.elnoto.v2.discovery.RaDiscoveryClass;
import com.elnoto.v2.fastpolling.FastPollFactory;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.inject.Inject;
import javax.servlet.MultipartConfigElement;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.inject.WeldInstance;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The agent: CDI container, database tables, HTTP API and schedules.
 */
public class RecordingAgent {
	/**
	 * These are set by start() and nulled by stop(); the null checks in stop() cover a start that
	 * failed partway.
	 */
	private static WeldContainer weld;
	private static Tomcat tomcat;
	private static Scheduler scheduler;

	public static void main(String[] args) throws Exception {
		// The hook is added only after start() returns, so a start that throws leaves no hook
		// behind.
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(RecordingAgent::stop));
	}

	public static synchronized void start() throws Exception {
		// The property is set before log4j reads its configuration, so a ${ra.log.dir} reference
		// in that file can resolve.
		System.setProperty("ra.log.dir", BasicConfig.logDirName());
		PropertyConfigurator.configure(RecordingAgent.class.getResource("/log4j.properties"));
		// Weld's own shutdown hook is skipped so that stop() controls the order: jobs and HTTP
		// stop before the beans they use are destroyed.
		weld = new Weld().skipShutdownHook().initialize();

		ConnectionSource db = weld.select(ConnectionSource.class).get();
		// The tables are created before Tomcat or the scheduler starts, so no request or job can
		// reach a missing table. CameraTarget is created from its explicit table config rather
		// than from annotations.
		TableUtils.createTableIfNotExists(db, FirmwareUpgradeDto.class);
		TableUtils.createTableIfNotExists(db, FirmwareUpgradeDto.CameraTarget.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(db, DeviceCredentialDto.class);
		TableUtils.createTableIfNotExists(db, ConfigDto.class);
		TableUtils.createTableIfNotExists(db, QueueDto.class);

		tomcat = new Tomcat();
		// The working directory is keyed by port, so two agents on different ports do not share
		// it.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "ra-tomcat-" + BasicConfig.getHttpPort())
				.getAbsolutePath());
		tomcat.setPort(BasicConfig.getHttpPort());
		// In embedded Tomcat the default connector is created by this call; without it, start()
		// would listen on no port.
		tomcat.getConnector();
		// This is the root context path. The null docBase means no static files are served.
		Context context = tomcat.addContext("", null);
		BeanManager beans = weld.getBeanManager();
		for (Bean<?> bean : beans.getBeans(HttpServlet.class, Any.Literal.INSTANCE)) {
			WebServlet web = bean.getBeanClass().getAnnotation(WebServlet.class);
			if (web != null) {
				// The servlet instance comes from Weld, so its injected fields are filled. Beans
				// of HttpServlet type without @WebServlet are skipped.
				addServlet(context, (HttpServlet) weld.select(bean.getBeanClass()).get(), web);
			}
		}
		tomcat.start();

		Properties quartz = new Properties();
		quartz.setProperty("org.quartz.scheduler.instanceName", "RecordingAgent");
		quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		quartz.setProperty("org.quartz.threadPool.threadCount", "5");
		// RAMJobStore keeps schedules in memory only; they are rebuilt from the settings on each
		// start.
		quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(quartz).getScheduler();
		// Each run takes the job from CDI; a @Dependent job is destroyed after its run.
		scheduler.setJobFactory((bundle, s) -> jobContext -> {
			WeldInstance.Handler<? extends Job> job = weld.select(bundle.getJobDetail().getJobClass()).getHandler();
			try {
				// The finally block destroys a dependent job even when execute throws, so a
				// failing job does not leak its dependent beans.
				job.get().execute(jobContext);
			} finally {
				if (job.getBean().getScope() == Dependent.class) {
					job.destroy();
				}
			}
		});
		schedule(FirmwareUpgradeRunner.class, BasicConfig.getFirmwareRunnerIntervalSeconds());
		schedule(NtfsHistogramJob.class, BasicConfig.getHistogramIntervalSeconds());
		schedule(Collection.class, BasicConfig.getCollectionIntervalSeconds());
		// FastPollFactory adds its own jobs to the same scheduler. Nothing fires until
		// scheduler.start() below.
		weld.select(FastPollFactory.class).get().scheduleFastPolls(scheduler);
		scheduler.start();
		Logger.getLogger(RecordingAgent.class).info("Recording agent started on port " + BasicConfig.getHttpPort());
	}

	public static synchronized void stop() {
		Logger log = Logger.getLogger(RecordingAgent.class);
		try {
			if (scheduler != null) {
				// shutdown(false) does not wait for running jobs to finish.
				scheduler.shutdown(false);
			}
			if (tomcat != null) {
				tomcat.stop();
				tomcat.destroy();
			}
		} catch (Exception e) {
			// A failure here is logged, and Weld is still shut down below.
			log.error("Error stopping the agent", e);
		}
		if (weld != null && weld.isRunning()) {
			weld.shutdown();
		}
		scheduler = null;
		tomcat = null;
		weld = null;
	}

	private static void addServlet(Context context, HttpServlet servlet, WebServlet web) {
		String name = servlet.getClass().getName();
		Wrapper wrapper = Tomcat.addServlet(context, name, servlet);
		MultipartConfig multipart = servlet.getClass().getAnnotation(MultipartConfig.class);
		if (multipart != null) {
			wrapper.setMultipartConfigElement(new MultipartConfigElement(multipart));
		}
		// urlPatterns is preferred; value() is the alias used when urlPatterns is empty.
		for (String pattern : web.urlPatterns().length > 0 ? web.urlPatterns() : web.value()) {
			// Each pattern maps to the servlet name, which is its class name, so it must match the
			// name used in Tomcat.addServlet.
			context.addServletMappingDecoded(pattern, name);
		}
	}

	/** Runs the job every intervalSeconds, the first time one interval after the start. */
	private static void schedule(Class<? extends Job> job, long intervalSeconds) throws Exception {
		// The job identity is the class name, so each job class can have only one schedule.
		// Example: an interval of 60 fires first at start + 60 s and then every 60 s. The interval
		// is cast to int for Quartz.
		scheduler.scheduleJob(JobBuilder.newJob(job).withIdentity(job.getName()).build(),
				TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() + intervalSeconds * 1000))
						.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever((int) intervalSeconds)).build());
	}

	/** The collection pass as a Quartz job. */
	@DisallowConcurrentExecution
	public static class Collection implements Job {
		/**
		 * The field is filled because the job factory in start() takes each job from CDI.
		 */
		@Inject
		private RaDiscoveryClass raDiscoveryClass;

		@Override
		public void execute(JobExecutionContext context) {
			raDiscoveryClass.startCollection();
		}
	}
}
