/*
 * Checks the value rules of FileRootPath and MacAddress. Drive roots spelled differently compare
 * equal and print in one form, a folder root differs from its drive, and a drive-only root rejects
 * a folder. MAC addresses in dash, colon or bare hex form normalise to one upper-case colon form,
 * and a short one is refused.
 */
package com.elnoto.libraries.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.InvalidPathException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RootPathAndMacTest {

	@Test
	public void driveRootsAreOneValueWhateverTheirSpelling() {
		// Three spellings, with and without folder permission, collapse to one set entry, so
		// equals and hashCode ignore case, the colon and the trailing backslash.
		Set<FileRootPath> roots = new HashSet<>();
		roots.add(new FileRootPath("C:", true));
		roots.add(new FileRootPath("c:\\", true));
		roots.add(new FileRootPath("C", false));
		assertEquals(1, roots.size());
		assertEquals("C:\\", new FileRootPath("C", false).getAsStringWithSlash());
		assertEquals("D:\\mount\\x", new FileRootPath("D:\\mount\\x\\", true).getAsStringWithNoSlash());
		assertNotEquals(new FileRootPath("D:\\mount", true), new FileRootPath("D:", true));
	}

	@Test(expected = InvalidPathException.class)
	public void aDriveOnlyRootRefusesAFolder() {
		// With false as the second argument, only a drive letter is accepted.
		new FileRootPath("D:\\mount", false);
	}

	@Test
	public void macAddressesFromOshiAndWmiMatch() throws Exception {
		assertEquals(new MacAddress("AA-BB-CC-00-11-22").toString(), new MacAddress("aa:bb:cc:00:11:22").toString());
		assertEquals("AA:BB:CC:00:11:22", new MacAddress("aabbcc001122").toString());
	}

	@Test(expected = MacAddress.InvalidMacAddressFormat.class)
	public void aShortMacIsRefused() throws Exception {
		new MacAddress("aa:bb:cc");
	}
}
