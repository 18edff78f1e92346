/*
 * Converts between Java integers, GUID strings, hex text and raw byte arrays, and holds shared
 * header and context attribute names. Ints and longs are packed most significant byte first, and
 * ReadInt and ReadLong undo CopyInt and CopyLong at the same offset. GUID conversion runs through
 * the hex helpers and reorders the first eight bytes, so GuidStringToBytes and BytesToGuidString
 * are inverses for well-formed input.
 */
package com.ericsson.TV.clientPairing;

public class CompanionUtils {

	public final static String CompanionSignatureHeader = "x-mediaroom-companion-signature";
	public final static String CompanionEncoding = "x-mediaroom-companion-encoding";
	public final static String ContextPairingAttributeName = "Pairing";

	public static void CopyInt(int value, /* out */byte[] b, int offset) {
		b[offset + 0] = (byte) (value >> 24);
		b[offset + 1] = (byte) (value >> 16);
		b[offset + 2] = (byte) (value >> 8);
		b[offset + 3] = (byte) (value);
	}

	/**
	 * Each lower byte is sign-extended when shifted, so the mask keeps only that byte's own bits.
	 * The top byte is left unmasked because its sign becomes the int's sign. Bytes 00 00 01 80
	 * give 256 | 128 = 384.
	 */
	public static int ReadInt(byte[] b, int offset) {
		int v = (b[offset + 0] << 24) | (int) ((b[offset + 1] << 16) & 0xffffff)
				| (int) ((b[offset + 2] << 8) & 0xffff) | (int) (b[offset + 3] & 0xff);
		return v;
	}

	public static void CopyLong(long value, /* out */byte[] b, int offset) {
		b[offset + 0] = (byte) (value >> 56);
		b[offset + 1] = (byte) (value >> 48);
		b[offset + 2] = (byte) (value >> 40);
		b[offset + 3] = (byte) (value >> 32);
		b[offset + 4] = (byte) (value >> 24);
		b[offset + 5] = (byte) (value >> 16);
		b[offset + 6] = (byte) (value >> 8);
		b[offset + 7] = (byte) (value);
	}

	public static long ReadLong(byte[] b, int offset) {
		long v = ((long) b[offset + 0] << 56) | (((long) b[offset + 1] << 48) & 0xffffffffffffffL)
				| (((long) b[offset + 2] << 40) & 0xffffffffffffL)
				| (((long) b[offset + 3] << 32) & 0xffffffffffL)
				| (((long) b[offset + 4] << 24) & 0xffffffffL)
				| (((long) b[offset + 5] << 16) & 0xffffffL)
				| (((long) b[offset + 6] << 8) & 0xffffL)
				| (long) (b[offset + 7] & 0xffL);
		return v;
	}

	/**
	 * Needs at least 16 bytes. The first three groups are printed with their bytes reversed and
	 * the last two in order, so bytes 01 02 03 04 start the string as 04030201.
	 */
	public static String BytesToGuidString(byte[] bytes) {
		return String.format(
				"%02X%02X%02X%02X" // * GUID.D1 shift
				+ "-" + "%02X%02X" // * GUID.D2 shift
				+ "-" + "%02X%02X" // * GUID.D3 shift
				// * GUID.D4 array shift
				+ "-" + "%02X%02X" + "-" + "%02X%02X%02X%02X%02X%02X", bytes[3],
				bytes[2], bytes[1], bytes[0], // GUID.D1
				bytes[5], bytes[4], // GUID.D2
				bytes[7], bytes[6], // GUID.D3
				bytes[8], bytes[9], // GUID.D4
				bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
	}

	private static void swapBytes(byte[] arr, int idx1, int idx2) {
		byte t = arr[idx1];
		arr[idx1] = arr[idx2];
		arr[idx2] = t;
	}

	public static byte[] GuidStringToBytes(String guid) {
		String[] strSegs = guid.split("-");
		// Segment lengths are not checked, and if the segments decode to more than 16 bytes in
		// total, arraycopy throws.
		if (strSegs.length != 5) {
			throw new IllegalArgumentException("guid");
		}
		
		byte[] bytes = new byte[16];
		int byteIdx = 0;
		for (int i = 0; i < strSegs.length; ++i) {
			byte[] b = hexStringToBytes(strSegs[i]);
			System.arraycopy(b, 0, bytes, byteIdx, b.length);
			byteIdx += b.length;
		}

		// Each group was decoded in text order; these swaps reverse the 4-, 2- and 2-byte groups
		// into the order BytesToGuidString reads them in.
		swapBytes(bytes, 0, 3);
		swapBytes(bytes, 1, 2);
		swapBytes(bytes, 4, 5);
		swapBytes(bytes, 6, 7);
		return bytes;
	}

	public static String bytesToHexString(byte[] bs, int length) {
		StringBuffer sb = new StringBuffer(length * 2);
		for (int i = 0; i < length; i++) {
			int n = (bs[i] >> 4) & 0xf;
			int m = (bs[i]) & 0xf;
			sb.append(NibbleToChar(n));
			sb.append(NibbleToChar(m));
		}
		return sb.toString();
	}	
	
	public static byte[] hexStringToBytes(String hexString){
	    int hexLength = hexString.length();
	    // An odd-length string drops its last character, and characters outside 0-9, A-F and a-f
	    // are not rejected.
	    int byteLength = hexLength >> 1;
	    byte[] b = new byte[byteLength];
	    for (int i = 0; i < byteLength; i++) {
	        int fourMSB = CharToNibble(hexString.charAt(i << 1)) << 4;
	        int fourLSB = CharToNibble(hexString.charAt((i << 1) + 1));
	        b[i] = (byte)(fourMSB | fourLSB);
	    }
	    return b;
	}
	
	private static int CharToNibble(char char1) {
		if (char1 >= '0' && char1 <= '9') {
			return ((int) char1 - 48);
		}

		if (char1 >= 'A' && char1 <= 'F') {
			return ((int) char1 - 65 + 10);
		}

		if (char1 >= 'a' && char1 <= 'f') {
			return ((int) char1 - 97 + 10);
		}
		
		return 0xff;
	}

	private static char NibbleToChar(int n) {
		if (n > 9)
			return (char) (n - 10 + 'A');
		else
			return (char) (n + '0');
	}
}
