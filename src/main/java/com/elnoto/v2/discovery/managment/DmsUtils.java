package com.elnoto.v2.discovery.managment;

import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.ServiceService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Turns the detected video and access-control systems into the record's DMS entries.
 */
public class DmsUtils {
	private static Logger log = Logger.getLogger(DmsUtils.class.getName());

	/**
	 * One DMS entry per system (none for a null list): its reference, with its Windows services
	 * and its configuration as children, the services as they are now. A system that fails is
	 * logged and left out.
	 */
	public List<Dms> getDmsList(List<? extends DmsClass<?>> systems) {
		List<Dms> dmsList = new ArrayList<>();
		if (systems == null || systems.isEmpty()) {
			return dmsList;
		}
		// The services are refreshed once, before any system reads them, so all entries show the
		// same moment. This is skipped when there are no systems.
		BeanHolder.getBean(ServiceService.class).constructOrRefresh();
		for (DmsClass<?> system : systems) {
			try {
				Dms dms = system.getDmsRef();
				dms.addComponents(system.getDmsServices());
				dms.addComponent(system.getDmsConfig());
				// The entry is added only when all its parts were built, so a failure leaves no
				// half-filled entry.
				dmsList.add(dms);
			} catch (Exception e) {
				log.error("Could not describe " + system.getClass().getSimpleName(), e);
			}
		}
		return dmsList;
	}

	/** Each Windows service of the record is online exactly when it is RUNNING. */
	public static void prepareForJson(RecordingAgentV2 ri) {
		for (WindowsServiceItem service : ri.getComponentsSubtype(WindowsServiceItem.class, true)) {
			// Every other state, null included, means offline.
			service.setOnline("RUNNING".equals(service.getServiceState()));
		}
	}
}
