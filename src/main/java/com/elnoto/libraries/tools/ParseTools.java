package com.elnoto.libraries.tools;

/**
 * Conversions of values read from other programs' databases and files.
 */
public class ParseTools {

	/**
	 * Turns an IPv4 address kept as a 32-bit integer into dotted text. The integer holds the
	 * address as Windows keeps an in_addr in memory: the first octet in the lowest byte.
	 *
	 * @return the dotted address, or null when the value is 0 (no address)
	 */
	public static String convertIntIPToString(int ip) {
		if (ip == 0) {
			return null;
		}
		return (ip & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
	}
}
