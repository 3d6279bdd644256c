/*
 * Checks how updatePartitionInfo copies live IOPS, latency and mount names onto stored volumes and
 * partitions. Live partitions are matched by drive letter, and live volumes by their
 * space-separated letter list.
 */
package com.elnoto.v2.discovery.windows;

import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class VolumeInfoWindowsTest {

	private static Partition part(String dir, Double iops, String mount) {
		Partition p = new Partition();
		p.addDirectory(dir);
		p.setIops(iops);
		p.setMountName(mount);
		return p;
	}

	private static Volume vol(String mount, Double iops, Partition... parts) {
		Volume v = new Volume();
		v.setMountName(mount);
		v.setIops(iops);
		v.setPartitions(Arrays.asList(parts));
		return v;
	}

	/**
	 * A stored volume whose every lettered partition has live figures takes them per partition
	 * (with mount names); one with a partition missing takes the figures of the live volume that
	 * lists its letters ("E: Z:").
	 */
	@Test
	public void mergesPartitionAndVolumeIops() {
		Partition c = part("C:", null, null);
		Partition d = part("D:", null, null);
		Partition e = part("E:", null, null);
		Partition z = part("Z:", null, null);
		Volume stored1 = vol(null, null, c, d);
		Volume stored2 = vol(null, null, e, z);
		Collection<Storage> storage = Arrays.asList(stored1, stored2);

		// E: has live figures but Z: does not, so stored2 is incomplete. Live partition
		// directories end in a backslash while the stored ones do not.
		List<Partition> livePartitions = Arrays.asList(part("C:\\", 10.0, "C:"), part("D:\\", 20.0, "D:"), part("E:\\", 30.0, "E:"));
		Volume liveEz = vol("E: Z:", 77.0);
		liveEz.setLatencyRead(0.5);
		// HarddiskVolume1 lists none of the stored letters.
		List<Volume> liveVolumes = Arrays.asList(vol("C: D:", 99.0), liveEz, vol("HarddiskVolume1", 1.0));

		new VolumeInfoWindows().updatePartitionInfo(storage, livePartitions, liveVolumes, false);

		assertEquals(10.0, c.getIops(), 0);
		assertEquals(20.0, d.getIops(), 0);
		assertEquals("C:", c.getMountName());
		assertEquals("C: D:", stored1.getMountName());
		// stored1 takes the letter list as its mount name but not the live 99, because its
		// partitions carry the figures.
		assertNull(stored1.getIops());
		assertEquals(77.0, stored2.getIops(), 0);
		assertEquals(0.5, stored2.getLatencyRead(), 0);
		// Once the whole volume takes the figures, including latency, E: gets nothing from its own
		// live partition.
		assertNull(e.getIops());
	}
}
