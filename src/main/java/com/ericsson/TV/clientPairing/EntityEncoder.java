/*
 * Wraps message bodies in an encrypted frame and signs requests, all through one CSParve64.Helper
 * built from two keys and an encoding number. The constructor picks three hash keys and a
 * substitution table by encoding and hands them to the helper, which Encode, Decode and
 * getSignature then share. A frame holds a 4-byte big-endian body length, the body, zero padding
 * and the helper's 8-byte Hash value in its last eight bytes, and its total length is a multiple
 * of 8.
 */
package com.ericsson.TV.clientPairing;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public class EntityEncoder {

	/**
	 * These per-instance hash keys are overwritten by the constructor for the chosen encoding and
	 * reused by getSignature.
	 */
	private int CSH64Key1 = 1206402005;
	private static final int CSH64Key1_Default = 1206402005;
	private int CSH64Key2 = -1876382729;
	private static final int CSH64Key2_Default = -1876382729;
	private int CSH64Key3 = -430474227;
	private static final int CSH64Key3_Default = -430474227;

	private static final byte[] SBox_Default = {
		48, -77, 102, 100, 0, 1, 0, 0, 18, 112, 89, -1, -98, -19, -105, 7, -55,
		-7, -2, -104, -24, 21, 90, 96, -73, -46, -69, 12, -91, -20, -56, -121, 8, -30, -101, -17, 93, 110, 121, 35,
		-121, 95, -17, -91, -86, 47, -100, 99, -121, 43, 119, -60, 126, -57, -30, -122, -96, -66, 53, -120, 23, 49,
		-61, -45, -70, -116, 88, -110, 104, -38, -7, -78, -107, -121, -45, 11, 107, -125, -101, -81, -113, 125, 17,
		111, -55, -107, 13, -79, 91, 125, -69, 104, -17, 94, -13, 124, 33, 46, 36, -42, 0, -126, 55, 72, 45, 55, 4,
		-73, 39, -6, 120, 97, -31, 13, -42, 113, -40, -27, 12, 3, 52, -5, -92, 33, 113, 117, 57, 67, 85, -7, 41, 10,
		4, -83, 70, 31, 20, -97, 110, 84, -57, -115, 16, -32, -80, -6, -120, 0, 72, 35, 85, -46, 117, 15, 121, 36,
		-127, -125, 86, 76, 46, -13, 53, -95, -123, -52, 3, -92, 118, 42, -21, -34, 70, -6, 25, -103, 81, -94, -76,
		-98, -94, 32, 41, -98, -83, -46, 106, 32, 40, 71, 109, 112, 4, 104, -69, -56, -120, 41, 81, -46, 82, -117,
		-59, 64, 115, -34, -40, 87, -65, -82, -82, -106, -18, 10, 40, 119, 13, 118, -12, 82, -6, -104, 68, 112, -6,
		17, 50, -58, 77, -2, -4, 59, 69, 120, 89, 28, 109, 58, -120, 82, 26, 66, -127, 13, -24, 103, -81, 5, 20,
		-64, 7, -62, -23, -128, -83, 33
	};

	private static final byte[] SBox_98 = new byte[] {
		120, -94, 78, -113, 57, -70, 24, -104, 60, 30, 22, 69, 114, 83, 57, 18, 63,
		108, -13, -55, 95, 107, -4, -14, -9, -111, 78, 39, -11, -17, -99, 47, 91, 96, 26, 115, -84, 59, 118, -70,
		-48, -40, -50, -13, -110, -110, -35, 36, -107, 66, -122, 68, -66, 1, 16, -20, -106, -58, -45, -84, -50, -34,
		-18, -48, -18, 51, -123, -106, 96, 34, 38, -117, 90, 123, 99, 59, 113, -44, 104, 86, -31, 28, 34, -81, -44,
		16, -71, -98, -114, 84, 6, -76, 91, 115, 50, -18, 72, -34, 117, 53, 107, -91, -70, -112, -30, 10, -80, -44,
		-119, 75, -74, -127, 69, -43, -29, -77, -54, -63, 121, -105, -20, -36, -47, -73, -116, -103, 37, 43, -53,
		-61, 49, -38, 1, -109, 21, 28, -112, -97, 101, 87, -42, -45, 28, 90, 30, 43, -18, -80, -23, 14, -77, 28,
		-74, -88, 29, 89, -77, 4, -117, -127, -110, -67, -91, -51, 72, 11, 33, -69, 109, -21, -121, 113, -17, -84,
		-113, -79, -69, -27, -12, 79, -53, 48, 98, 111, -44, -42, -125, 85, -40, -85, 79, -98, 108, -50, 7, -14, 68,
		-14, -72, 108, -117, 115, 72, 59, -75, 14, 45, 124, 2, -84, 16, -66, 112, -68, 4, 29, 89, 53, 39, 73, -5,
		69, 121, -2, -124, -41, 83, 15, 12, 50, -117, -21, -114, 126, 123, 78, 32, 115, 64, -77, 117, -82, -36,
		-119, -102, -88, 48, -28, 34, -63, -9, 79, -108, -68, 65, -38 };

	protected final static int OrigLengthSize = 4;
	protected final static int HashSize = 8;
	/**
	 * The bytes a frame adds besides the body and padding: 4 for the length plus 8 for the hash.
	 */
	protected final static int OverheadSize = OrigLengthSize + HashSize;

	private CSParve64.Helper helper;

	public EntityEncoder(byte[] serverKey, byte[] aesKey, int encoding) {
		byte[] SBox;
		
		// Encodings 1 and 99 share the default table but use different keys, while 98 changes
		// both. Any other value throws, so no encoder exists for an unknown scheme.
		switch (encoding) {
		case 1:
			CSH64Key1 = CSH64Key1_Default;
			CSH64Key2 = CSH64Key2_Default;
			CSH64Key3 = CSH64Key3_Default;
			SBox = SBox_Default;
			break;

		case 98:
			CSH64Key1 = -653451893;
			CSH64Key2 = 1264918258;
			CSH64Key3 = -169872706;
			SBox = SBox_98;
			break;

		case 99:
			CSH64Key1 = 1481537102;
			CSH64Key2 = -1576553226;
			CSH64Key3 = 220664532;
			SBox = SBox_Default;
			break;
			
		default:
			throw new RuntimeException("Unknown encoding scheme: " + Integer.toString(encoding));
		}
		
		
		helper = new CSParve64.Helper(aesKey, SBox, CSH64Key1, CSH64Key2, CSH64Key3, serverKey);
	}

	// compute length needed, for both orig length & CSParve64 hash values
	private static int getEncodedLength(int origLen) {
		// Rounds the length plus 12 up to a multiple of 8. A 4-byte body gives 23 & ~7 = 16 with
		// no padding, while a 5-byte body gives 24, with seven zero bytes between the body and the
		// hash.
		return (origLen + OverheadSize + 7) & ~7;
	}

	public byte[] Encode(InputStream input, int length) throws IOException {
		if (input == null) {
			return null;
		}

		int encodedLength = getEncodedLength(length);
		byte[] buffer = new byte[encodedLength];

		// set the remote entity length, at the beginning
		CompanionUtils.CopyInt(length, buffer, 0);
		// The length and the hash are both in place before encryption, so one pass encrypts the
		// whole frame, including them.
		CompanionUtils.CopyLong(helper.Hash, buffer, encodedLength
				- HashSize);
		input.read(buffer, OrigLengthSize, length);

		helper.Encrypt(buffer, buffer.length);

		return buffer;
	}

	public byte[] Decode(InputStream input, int inputLength) throws IOException {
		// Frames shorter than 12 bytes, or not a multiple of 8, cannot have come from Encode, so
		// they return null before any decryption.
		if ((inputLength & 7) != 0) {
			// decrypting reads 8n bytes at a time.
			return null;
		}

		if (inputLength < OverheadSize) {
			return null;
		}

		byte[] buffer = new byte[inputLength];
		int offset = 0;
		// Reads until the full length has arrived or the stream ends.
		while (offset < inputLength) {
			int count = input.read(buffer, offset, inputLength - offset);
			if (count < 0) {
				break;
			}
			offset += count;
		}

		helper.Decrypt(buffer, inputLength);

		// length is stored at the beginning
		int orig_len = CompanionUtils.ReadInt(buffer, 0);

		// The decrypted length must fit in the frame after the overhead. A 16-byte frame allows at
		// most 4 bytes, and anything else returns null.
		if (orig_len < 0 || orig_len > (inputLength - OverheadSize)) {
			return null;
		}

		byte[] retBuffer = new byte[orig_len];
		System.arraycopy(buffer, OrigLengthSize, retBuffer, 0, orig_len);

		return retBuffer;
	}
	
	/**
	 * Fills 16 bytes with the body length, the timestamp, the first 4 address bytes and the first
	 * 4 buffer bytes. It then hashes all 16 and writes the 8-byte result over bytes 8 to 15, so
	 * the returned signature is length, timestamp, hash.
	 */
	public byte[] getSignature(byte[] buffer, InetAddress companionAddr,
			int bodyLength, int timeStamp) {
		byte[] sign = new byte[16];

		CompanionUtils.CopyInt(bodyLength, sign, 0);

		CompanionUtils.CopyInt(timeStamp, sign, 4);

		System.arraycopy(companionAddr.getAddress(), 0, sign, 8, 4);

		System.arraycopy(buffer, 0, sign, 12, 4);

		CompanionUtils.CopyLong(helper.CSH64_ParveCombined(CSH64Key1,
				CSH64Key2, CSH64Key3, sign, sign.length), sign, 8);

		return sign;
	}
	
}
