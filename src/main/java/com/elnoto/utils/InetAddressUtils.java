package com.elnoto.utils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public class InetAddressUtils {

	private InetAddressUtils() {
	}

	/** The address as it goes in a URL host: IPv6 in brackets. */
	public static String toUriString(InetAddress address) {
		if (address instanceof Inet6Address)
			return "[" + address.getHostAddress() + "]";
		return address.getHostAddress();
	}

	/** The plain address text. */
	public static String toString(InetAddress address) {
		return address.getHostAddress();
	}

	/** An address literal or host name; null for a null or blank text. */
	public static InetAddress forString(String address) throws UnknownHostException {
		if (StringUtils.isBlank(address))
			return null;
		// A host name is resolved through DNS, which can block. Resolution failure throws
		// UnknownHostException.
		return InetAddress.getByName(address.trim());
	}

	/** True for a missing address or one of all zero bits (0.0.0.0, ::). */
	public static boolean isMinimum(InetAddress address) {
		if (address == null)
			return true;
		for (byte b : address.getAddress()) {
			if (b != 0)
				return false;
		}
		return true;
	}

	/** The network mask of the address's family for a prefix length. */
	public static InetAddress toSubnetMask(InetAddress address, int prefixLength) throws UnknownHostException {
		// 32 bits for IPv4, 128 for IPv6.
		int bits = address.getAddress().length * 8;
		BigInteger all = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
		// prefixLength must be between 0 and bits. E.g. IPv4 /24: all >> 24 is 0xFF, and xor with
		// all gives 255.255.255.0.
		BigInteger mask = all.shiftRight(prefixLength).xor(all);
		return fromBigInteger(mask, bits / 8);
	}

	/** The broadcast address (all host bits set) of the address's network. */
	public static InetAddress getBroadcast(InetAddress address, int prefixLength) throws UnknownHostException {
		int bits = address.getAddress().length * 8;
		BigInteger hostBits = BigInteger.ONE.shiftLeft(bits - prefixLength).subtract(BigInteger.ONE);
		return fromBigInteger(new BigInteger(1, address.getAddress()).or(hostBits), bits / 8);
	}

	private static InetAddress fromBigInteger(BigInteger value, int length) throws UnknownHostException {
		byte[] raw = value.toByteArray();
		byte[] bytes = new byte[length];
		int copy = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - copy, bytes, length - copy, copy);
		return InetAddress.getByAddress(bytes);
	}
}
