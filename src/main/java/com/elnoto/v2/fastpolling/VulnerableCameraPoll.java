/*
 * Probes each camera of the last device collection with a plain HTTP request to its root page and
 * raises a critical event for each one that returns 200. The static job detail, trigger and lock
 * are handed to FastPoll through the overridden getters, so the base class schedules, triggers and
 * locks this job. Because the interval is null, schedule() only clears a trigger, and the check
 * starts through runNow().
 */
package com.elnoto.v2.fastpolling;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.locking.TimedLock;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

/**
 * Checks the cameras of the last collection for a web interface that answers without asking for
 * credentials, and reports each such camera as a tracker event (sent with the next record). It
 * runs on demand only (forceVulnCheck), so it has no interval.
 */
@ApplicationScoped
public class VulnerableCameraPoll extends FastPoll {
	private static Logger log = Logger.getLogger(VulnerableCameraPoll.class.getName());
	/**
	 * Used for both the connect and the read timeout, so one silent camera can hold a run for
	 * about 6 s.
	 */
	private static final int timeoutMs = 3000;

	@Inject
	private RAConfigService configService;

	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	/**
	 * Static so every instance shares one lock; after 600000 ms (10 min) a hung run no longer
	 * blocks the next one.
	 */
	private static TimedLock timedLock = new TimedLock(1000 * 60 * 10, VulnerableCameraPoll.class.getSimpleName());

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		VulnerableCameraPoll.jobDetail = jobDetail;
	}

	@Override
	protected Trigger getStaticTrigger() {
		return trigger;
	}

	@Override
	protected void setStaticTrigger(Trigger trig) {
		trigger = trig;
	}

	@Override
	protected void wipeStaticTrigger() {
		trigger = null;
	}

	@Override
	protected TimedLock getTimedLock() {
		return timedLock;
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		return null;
	}

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_VULN_POLL";
	}

	/** Starts the check now; failures are logged. */
	public void startJobAndRunNow() {
		try {
			runNow();
		} catch (Exception e) {
			log.error("Could not start the camera vulnerability check", e);
		}
	}

	@Override
	public void childExecute(JobExecutionContext jec) {
		Collection<IPDevice> devices = configService.getRecentDeviceGrab();
		if (devices == null) {
			return;
		}
		for (IPDevice dev : devices) {
			// Non-cameras and devices without an address are skipped before any network call is
			// made.
			if (dev instanceof Camera && dev.getIpAddr() != null && answersWithoutCredentials(dev)) {
				RockonTracker.addEvent(new Events("Camera Open Web Access", "55120931", "critical",
						"Camera " + dev.getIpAddr().getHostAddress() + " answers on its web port without asking for credentials"));
			}
		}
	}

	private static boolean answersWithoutCredentials(IPDevice dev) {
		try {
			URL url = new URL("http://" + InetAddressUtils.toUriString(dev.getIpAddr()) + "/");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(timeoutMs);
			con.setReadTimeout(timeoutMs);
			// Not following redirects keeps a 302 to a login page from counting as open; only a
			// 200 on the root page does.
			con.setInstanceFollowRedirects(false);
			try {
				return con.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			// Unreachable hosts, refused connections and timeouts all count as not open.
			return false;
		}
	}
}
