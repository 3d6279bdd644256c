package com.elnoto.v2.discovery.generic;

import com.cysalio.utils.OpenHardwareMonitorService;
import com.cysalio.utils.WmiUtils;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.util.ArrayList;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Hardware sensor readings (temperatures, fans, voltages) through WMI: the IPMI sensors that
 * Windows publishes, and those of OpenHardwareMonitor. Empty off Windows.
 */
@ApplicationScoped
@Default
public class HardwareInfo {
	private static Logger log = Logger.getLogger(HardwareInfo.class.getName());

	/**
	 * Checked, so callers must handle an absent or unreadable OpenHardwareMonitor apart from an
	 * empty result.
	 */
	public static class OpenHardwareMonitorException extends Exception {
		private static final long serialVersionUID = 1L;

		public OpenHardwareMonitorException(String message) {
			super(message);
		}
	}

	@Inject
	private OpenHardwareMonitorService openHardwareMonitorService;

	/** The IPMI numeric sensors (WMI root\hardware, CIM_NumericSensor). */
	public Collection<WmiObject> ipmi() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return new ArrayList<>();
		}
		try {
			return WmiUtils.getQueryResults(
					"SELECT Name, SensorType, CurrentReading, BaseUnits, UnitModifier, HealthState FROM CIM_NumericSensor",
					"root\\hardware");
		} catch (Exception e) {
			// A failed IPMI query gives an empty list, while openHardwareMonitor throws instead.
			log.error("Could not read the IPMI sensors", e);
			return new ArrayList<>();
		}
	}

	/**
	 * The OpenHardwareMonitor sensors (WMI root\OpenHardwareMonitor, Sensor).
	 * 
	 * @throws OpenHardwareMonitorException "OpenHardwareMonitor not running" when it does not run,
	 *             or the reason its sensors could not be read
	 */
	public Collection<WmiObject> openHardwareMonitor() throws OpenHardwareMonitorException {
		// Off Windows the result is empty, not an exception.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return new ArrayList<>();
		}
		// Checked before the query, so the caller gets a clear reason rather than a WMI failure.
		if (!openHardwareMonitorService.detectOhmRunning()) {
			throw new OpenHardwareMonitorException("OpenHardwareMonitor not running");
		}
		try {
			return WmiUtils.getQueryResults("SELECT Identifier, Name, SensorType, Value, Min, Max, Parent FROM Sensor",
					"root\\OpenHardwareMonitor");
		} catch (Exception e) {
			// Only the exception's text is kept, not its stack trace.
			throw new OpenHardwareMonitorException(e.toString());
		}
	}
}
