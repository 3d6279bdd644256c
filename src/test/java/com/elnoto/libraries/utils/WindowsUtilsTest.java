package com.elnoto.libraries.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WindowsUtilsTest {

	/** Cells are cut at the dash columns: the selected-row star, blank cells and "930 GB" sizes. */
	@Test
	public void parseDiskpartListVolume() throws Exception {
		String[] lines = {
				"Microsoft DiskPart version 10.0.17763.1", "", "On computer: HOST01", "",
				"  Volume ###  Ltr  Label        Fs     Type        Size     Status     Info",
				"  ----------  ---  -----------  -----  ----------  -------  ---------  --------",
				"  Volume 0     D                       DVD-ROM         0 B  No Media",
				"* Volume 2     C   Windows      NTFS   Partition    930 GB  Healthy    Boot\r",
				"  Volume 5     G   Raid5        NTFS   RAID-5      1862 GB  Healthy",
				"", "Leaving DiskPart..."};
		List<Map<String, String>> rows = WindowsUtils.parseDiskpart(lines);
		assertEquals(3, rows.size());
		assertEquals("Volume 0", rows.get(0).get("###"));
		assertEquals("", rows.get(0).get("Label"));
		assertEquals("DVD-ROM", rows.get(0).get("Type"));
		assertEquals("", rows.get(0).get("Info"));
		Map<String, String> c = rows.get(1);
		assertEquals("Volume 2", c.get("###"));
		assertEquals("C", c.get("Ltr"));
		assertEquals("Windows", c.get("Label"));
		assertEquals("NTFS", c.get("Fs"));
		assertEquals("Partition", c.get("Type"));
		assertEquals("930 GB", c.get("Size"));
		assertEquals("Boot", c.get("Info"));
		assertEquals("1862 GB", rows.get(2).get("Size"));
		assertEquals("RAID-5", rows.get(2).get("Type"));
	}
}
