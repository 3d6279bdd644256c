/*
 * Strips separators, checks for twelve hex digits and rebuilds the text in pairs, so any two
 * spellings of one address compare and hash equal.
 */
package com.elnoto.libraries.types;

import java.util.Locale;

/**
 * A MAC address in one canonical text: upper case, colon separated ("AA:BB:CC:00:11:22"), whatever
 * separators or case it was given in.
 */
public class MacAddress implements java.io.Serializable {
	private final String address;

	public static class InvalidMacAddressFormat extends Exception {
		public InvalidMacAddressFormat(String message) {
			super(message);
		}
	}

	public MacAddress(String text) throws InvalidMacAddressFormat {
		// Null becomes "", and "aa-bb-cc-00-11-22" and "aabb.cc00.1122" both reduce to the same
		// twelve digits.
		String hex = text == null ? "" : text.replaceAll("[\\s:.-]", "");
		if (!hex.matches("[0-9a-fA-F]{12}")) {
			throw new InvalidMacAddressFormat("Not a MAC address: " + text);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			// Copies digits i and i+1, so six pairs are joined by five colons.
			sb.append(hex, i, i + 2);
		}
		address = sb.toString().toUpperCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MacAddress && ((MacAddress) o).address.equals(address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address;
	}
}
