package com.elnoto.v2.discovery.managment;

import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.ServiceService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A device management system installed on this host, video ({@link VmsClass}) or access control
 * ({@link AcmsClass}), that reports the devices of type {@code T} it manages.
 */
public abstract class DmsClass<T> {

	/**
	 * Used only by getDmsServicesByName.
	 */
	@Inject
	private ServiceService serviceService;

	/** The name the agent gives this system. */
	protected abstract String getAgentDmsName();

	public abstract List<WindowsServiceItem> getDmsServices();

	/** Names of the programs whose connections to devices belong to this system. */
	public abstract String[] getConnectionProcessNames();

	public abstract DmsConfigItem getDmsConfig();

	/**
	 * Adds the devices this system manages to the map (or updates those already in it).
	 *
	 * @return the map with the devices, the given one or a new one
	 */
	public abstract Map<InetAddress, T> getDeviceDataFromDms(Map<InetAddress, T> ipToDeviceMap);

	/**
	 * This is the public form of the protected name that subclasses supply.
	 */
	public String getDmsNameFromAgent() {
		return getAgentDmsName();
	}

	/** A reference to this system, which its devices' components carry. */
	public Dms getDmsRef() {
		// A new reference is built on each call. Its name and VMS name are both the agent's name
		// for the system.
		Dms ref = new Dms();
		ref.setIdentification(getDmsNameFromAgent(), 1);
		ref.setVmsNameFromAgent(getDmsNameFromAgent());
		return ref;
	}

	/**
	 * @return an item for each of the named Windows services that exists on this host, critical
	 *         when its name is among {@code critServiceNames}
	 */
	protected List<WindowsServiceItem> getDmsServicesByName(String[] serviceNames, String[] critServiceNames) {
		List<WindowsServiceItem> items = new ArrayList<>();
		for (String name : serviceNames) {
			WindowsServiceItem item = serviceService.getService(name);
			// A named service that does not exist on this host is left out, not reported as
			// missing.
			if (item == null) {
				continue;
			}
			boolean critical = false;
			for (String crit : critServiceNames) {
				// Critical names match regardless of case.
				critical |= crit.equalsIgnoreCase(name);
			}
			item.setIsCritical(critical);
			items.add(item);
		}
		return items;
	}
}
