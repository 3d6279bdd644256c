/*
 * Picks the camera driver that reads device details for a camera, based only on its manufacturer
 * text. The text is matched case-insensitively as a substring against a fixed list of brand names,
 * and the first match in code order decides the service. Each call builds a new service object. A
 * null manufacturer, or one that matches no brand, gets the UnsupportedCameraService.
 */
package com.elnoto.firmwareUpgrade;

import com.elnoto.driver.CameraDetailService;
import com.elnoto.firmwareUpgrade.manufacturer.ArecontCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.AxisCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.BoschCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.HikvisionCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.PanasonicCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.SonyCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.UnsupportedCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.VivotekCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.onvif.DefaultOnvifCameraService;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class CameraDetailsFactory {

	@Inject
	private Logger log;
	/**
	 * These constants are substrings searched for inside the manufacturer text, not whole values
	 * it must equal.
	 */
	private static final String AXIS = "Axis";
	private static final String ARECONT = "Arecont";
	private static final String HIKVISION = "Hikvision";
	private static final String THREEXLOGIC = "3xLOGIC";
	private static final String PANASONIC = "Panasonic";
	private static final String BOSCH = "Bosch";
	private static final String VIVOTEK = "Vivotek";
	private static final String SONY = "Sony";
	private static final String PELCO = "Pelco";

	public CameraDetailService getCameraDetailService(Camera camera) {
		String manufacturer = camera.getManufacturer();
		log.info("Manufacturer--->>" + manufacturer);
		// Without a manufacturer no brand test runs and the method ends at the unsupported
		// fallback.
		if (manufacturer != null) {
			// First match wins, so text holding two brand names such as "Axis / Bosch" gets the
			// Axis service because that test comes first.
			if (StringUtils.containsIgnoreCase(manufacturer, AXIS))
				return new AxisCameraService();
			if (StringUtils.containsIgnoreCase(manufacturer, ARECONT))
				return new ArecontCameraService();
			// Two brand names share one driver: "3xLOGIC VISIX" contains "3xlogic" ignoring case
			// and gets the Hikvision service.
			if (StringUtils.containsIgnoreCase(manufacturer, HIKVISION) || StringUtils.containsIgnoreCase(manufacturer, THREEXLOGIC))
				return new HikvisionCameraService();
			if (StringUtils.containsIgnoreCase(manufacturer, PANASONIC))
				return new PanasonicCameraService();
			if (StringUtils.containsIgnoreCase(manufacturer, BOSCH))
				return new BoschCameraService();
			if (StringUtils.containsIgnoreCase(manufacturer, VIVOTEK))
				return new VivotekCameraService();
			if (StringUtils.containsIgnoreCase(manufacturer, SONY))
				return new SonyCameraService();
			// Pelco has no brand-specific service here and is handled by the generic ONVIF
			// service.
			if (StringUtils.containsIgnoreCase(manufacturer, PELCO))
				return new DefaultOnvifCameraService();
		}
		return new UnsupportedCameraService();
	}
}
