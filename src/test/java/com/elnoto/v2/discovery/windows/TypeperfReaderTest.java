/*
 * Checks that averageCsv reduces typeperf-style CSV lines to one mean per counter column, keyed by
 * the header cell without its quotes.
 */
package com.elnoto.v2.discovery.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;

public class TypeperfReaderTest {

	/** Each counter is the mean of its numeric samples; blank cells and status lines are skipped. */
	@Test
	public void averagesEachCounterOverItsSamples() {
		// Split IO/Sec is (0 + 0.3 + 0.6) / 3 = 0.3. For % Disk Time the blank cell is skipped,
		// giving (3 + 9) / 2 = 6 rather than 12 / 3 = 4. The first header cell labels the
		// timestamp column and gets no entry.
		String[] out = {
				"",
				"\"(PDH-CSV 4.0)\",\"\\\\HOST01\\PhysicalDisk(0 C: D:)\\Split IO/Sec\",\"\\\\HOST01\\PhysicalDisk(0 C: D:)\\% Disk Time\"",
				"\"12/12/2023 06:22:01.123\",\"0.000000\",\"3.0\"",
				"\"12/12/2023 06:22:04.125\",\"0.300000\",\" \"",
				"\"12/12/2023 06:22:07.127\",\"0.600000\",\"9.0\"",
				"Exiting, please wait...",
				"The command completed successfully."};
		HashMap<String, Double> avg = TypeperfReader.averageCsv(out);
		assertEquals(2, avg.size());
		assertEquals(0.3, avg.get("\\\\HOST01\\PhysicalDisk(0 C: D:)\\Split IO/Sec"), 1e-9);
		assertEquals(6.0, avg.get("\\\\HOST01\\PhysicalDisk(0 C: D:)\\% Disk Time"), 1e-9);
		assertFalse(avg.containsKey("(PDH-CSV 4.0)"));
		// Output with no header row yields an empty map.
		assertEquals(0, TypeperfReader.averageCsv(new String[] {"Error: No valid counters."}).size());
	}
}
