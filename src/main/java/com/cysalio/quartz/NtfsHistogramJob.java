/*
 * Asks each VMS object from the factory to read its cameras, compute their retention histograms
 * and hand them over. All results are gathered into one list, which is stored in a single write at
 * the end. A VMS that fails is logged and skipped, so the other systems still contribute.
 */
package com.cysalio.quartz;

import com.elnoto.config.RAConfigService;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Scheduled job: computes the retention histograms of every installed video management system's
 * cameras and stores them, where the collection reads them ({@link RAConfigService#getHistogramDataFromDB()}).
 */
@Dependent
@DisallowConcurrentExecution
public class NtfsHistogramJob implements Job {
	private static final Logger histLog = Logger.getLogger("VmsHistogram");

	@Inject
	private VmsFactory vmsFactory;

	@Inject
	private RAConfigService configService;

	/** The log of the retention histogram runs. */
	public static Logger getVmsHistLogger() {
		return histLog;
	}

	@Override
	public void execute(JobExecutionContext context) {
		// An ArrayList, so the whole list is Serializable, as storeHistogramData requires.
		ArrayList<Map<String, Object>> histograms = new ArrayList<>();
		for (VmsClass vms : vmsFactory.createDmsClassObjects()) {
			String name = vms.getDmsNameFromAgent();
			try {
				Map<InetAddress, Camera> cameras = vms.getDeviceDataFromDms(new LinkedHashMap<>());
				// Histograms are taken only after they have been calculated from the cameras just
				// fetched.
				vms.calculateRetentionHistogramsPerCamera(cameras);
				histograms.addAll(vms.takeRetentionHistograms());
			} catch (UnsupportedOperationException e) {
				// An UnsupportedOperationException from any of the three calls means this kind of
				// VMS has no histograms, so it is logged at info, not as an error.
				histLog.info(name + " has no retention histograms");
			} catch (Exception e) {
				histLog.error("Retention histograms of " + name + " failed", e);
			}
		}
		histLog.info("Storing " + histograms.size() + " retention histograms");
		// This runs even when every VMS failed. An empty list is then stored and replaces the
		// previous histograms under HISTOGRAM_DATA.
		configService.storeHistogramData(histograms);
	}
}
