package com.dalrodex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class DataUtils
{
	/**
	 * Byte array to hex string conversion. Will add spaces between each byte to
	 * separate them.
	 * @param bytes
	 * @return string containing each byte converted to hex, separated by a
	 *         space character.
	 */
	public static String hexEncode(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < bytes.length; ++i)
		{
			// Each byte is shifted by 128 before formatting, so this is not plain hex: byte 0
			// gives "80" and byte -128 gives "00".
			int tmp = bytes[i];
			sb.append(AndroidUtils.usFormat("%02x", (tmp + 128) & 0xFF));
			if (i < (bytes.length - 1))
			{
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Hex string to byte array conversion. Supports spaces between each byte.
	 * @param string containing bytes in hex, with optional space separation.
	 * @return byte array of converted bytes.
	 */
	public static byte[] hexDecode(String hex)
	{
		Scanner s = new Scanner(hex);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] tmp = new byte[1];
		while (s.hasNext())
		{
			// Mirrors hexEncode: the token is masked to 0..255 and then shifted down by 128, e.g.
			// "80" becomes 0.
			int i = s.nextInt(16);
			i &= 0xFF;
			i -= 128;
			tmp[0] = (byte)i;
			try
			{
				// ByteArrayOutputStream does not fail on write, so the empty catch only satisfies
				// the checked signature.
				byteArrayOutputStream.write(tmp);
			}
			catch (IOException e)
			{
			}
		}

		return byteArrayOutputStream.toByteArray();
	}

	public static class RC4 {
		/**
		 * Stored as shorts so every value from 0 to 255 stays non-negative in the index
		 * arithmetic.
		 */
		private final short[] _state = new short[256];
		private int _i = 0;
		private int _j = 0;

		public RC4() {
		}

		/**
		 * Must be called after schedule; before it the state is all zeros.
		 */
		public int next() {
			_i = (_i + 1) % 256;
			_j = (_j + _state[_i]) % 256;

			short tmp = _state[_j];
			_state[_j] = _state[_i];
			_state[_i] = tmp;

			return _state[(_state[_i] + _state[_j]) % 256];
		}

		public void schedule(byte[] aKey, boolean aSkipFirstBytes) {
			for (short i = 0; i < 256; ++i) {
				_state[i] = i;
			}

			short index1 = 0;
			short index2 = 0;

			for (int i = 0; i < 256; i++) {
				// The key must be non-empty, or this index throws.
				index2 = (short) (((aKey[index1]&0xFF) + _state[i] + index2) % 256);

				short tmp = _state[index2];
				_state[index2] = _state[i];
				_state[i] = tmp;

				index1 = (short) ((index1 + 1) % aKey.length);
			}

			_i = 0;
			_j = 0;

			// When asked, drops the first 16 output values after key setup.
			if (aSkipFirstBytes) {
				for (int i = 0; i < 16; i++) {
					next();
				}
			}
		}
	}

}
