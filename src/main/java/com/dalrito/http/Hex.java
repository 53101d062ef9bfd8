package com.dalrito.http;

public class Hex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex of the bytes, e.g. {0x0f, 0xa0} gives "0fa0"; null gives null.
	 */
	public static String encode(byte[] bytes) {
		if (bytes == null)
			return null;
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble comes first, and the mask drops the sign bits that shifting a
			// negative byte brings in.
			chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
