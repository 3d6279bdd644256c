/*
 * Checks three things through public calls. The identifier-only deep copy keeps only the named
 * fields and copies any children it keeps. The flagged subtype search reaches nested children and
 * an agent's IoT and VMS lists. An agent whose debug data holds a map view can still be
 * deep-cloned. The tests share no state, and each builds its devices fresh.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDeviceStats;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ComponentTest {

	private static Camera camera() throws Exception {
		Camera cam = new Camera(InetAddress.getByName("127.0.0.2"));
		cam.setOnline(true);
		cam.setManufacturer("Axis");
		IPDeviceStats stats = new IPDeviceStats();
		stats.setOnline(true);
		stats.setName("stats");
		cam.addComponent(stats);
		cam.addComponent(new Port());
		return cam;
	}

	@Test
	public void identifierOnlyCopyKeepsNamedFieldsAndClearsTheRest() throws Exception {
		Camera cam = camera();
		cam.addEvents(new com.elnoto.libraries.vnnjsonobjects.Events("n", "1", "error", "d"));

		// Only ipAddr and online are named, so the copy must come back with null manufacturer and
		// events and an empty component list. Its identifier must be the address text.
		Camera min = (Camera) Component.getDeepCopyWithOnlyIdentifier(cam, new String[] { "ipAddr", "online" });
		assertEquals("127.0.0.2", min.getIdentifier());
		assertEquals(cam.getIpAddr(), min.getIpAddr());
		assertEquals(Boolean.TRUE, min.getOnline());
		assertNull(min.getManufacturer());
		assertNull(min.getEvents());
		assertTrue(min.getComponents().isEmpty());

		// kept children are copies, not the originals
		IPDevice withChildren = (IPDevice) Component.getDeepCopyWithOnlyIdentifier(cam,
				new String[] { "ipAddr", "online", "components" });
		IPDeviceStats stats = withChildren.getComponentsSubtype(IPDeviceStats.class, true).iterator().next();
		assertNull(((IPDeviceStats) Component.getDeepCopyWithOnlyIdentifier(stats, new String[] { "online" })).getName());
		// The one-argument call on the original camera finds its direct stats child, which must be
		// a different object from the one found in the copy.
		assertNotSame(cam.getComponentsSubtype(IPDeviceStats.class).iterator().next(), stats);

		WindowsServiceItem service = new WindowsServiceItem();
		service.setServiceName("svc");
		service.setIsCritical(true);
		service.setPid(12L);
		// The copy also works on a component that is not an IP device: the named isCritical flag
		// survives, while pid, set to 12, comes back null.
		WindowsServiceItem minService = (WindowsServiceItem) Component.getDeepCopyWithOnlyIdentifier(service,
				new String[] { "serviceName", "isCritical" });
		assertEquals("svc", minService.getServiceName());
		assertEquals(Boolean.TRUE, minService.isCritical());
		assertNull(minService.getPid());
	}

	@Test
	public void subtypeSearchCoversTreeAndManagementLists() throws Exception {
		RecordingAgentV2 ra = new RecordingAgentV2();
		Camera cam = camera();
		IoTDevice iot = new IoTDevice(InetAddress.getByName("127.0.0.3"));
		ra.addComponents(Arrays.asList(cam));
		ra.addIoTDevices(Arrays.asList(iot));
		Dms dms = new Dms();
		dms.addComponent(new WindowsServiceItem());
		ra.setVmsList(Arrays.asList(dms));

		assertEquals(new HashSet<IPDevice>(Arrays.asList(cam, iot)), ra.getComponentsSubtype(IPDevice.class, true));
		assertEquals(1, ra.getComponentsSubtype(IPDeviceStats.class, true).size());
		// Without the flag, the stats entry one level down under the camera is not found; with the
		// flag, the count is 1.
		assertTrue(ra.getComponentsSubtype(IPDeviceStats.class).isEmpty());
		assertEquals(dms, ra.getComponentsSubtype(Dms.class, true).iterator().next());
		assertEquals(1, ra.getComponentsSubtype(WindowsServiceItem.class, true).size());

		// The camera held stats and a Port, so removing the stats subtype leaves one.
		cam.removeComponentsbySubtype(IPDeviceStats.class);
		assertEquals(1, cam.getComponents().size());
	}

	@Test
	public void recordWithDebugViewsStaysSerializable() throws Exception {
		RecordingAgentV2 ra = new RecordingAgentV2();
		java.util.Map<String, Volume> byName = new java.util.HashMap<String, Volume>();
		byName.put("v", new Volume());
		java.util.HashMap<String, Object> debug = new java.util.HashMap<String, Object>();
		// A HashMap values view, which does not itself implement Serializable; the test expects
		// the agent's deep clone to succeed anyway and to keep the camera's nested stats.
		debug.put("raid", byName.values());
		ra.addMapToDebug(debug);
		ra.addComponents(Arrays.asList(camera()));
		assertEquals(1, ((RecordingAgentV2) com.elnoto.libraries.utils.GeneralUtils.getDeepClone(ra))
				.getComponentsSubtype(IPDeviceStats.class, true).size());
	}
}
