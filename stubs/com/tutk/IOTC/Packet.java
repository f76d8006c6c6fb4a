/*
 * Stand-in for the camera P2P SDK's byte helpers (the SDK is served by no registry).
 */
package com.tutk.IOTC;

public class Packet {
	/** The 4 bytes at offset as a little-endian int. */
	public static int byteArrayToInt_Little(byte[] buf, int offset) {
		return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8 | (buf[offset + 2] & 0xff) << 16
				| (buf[offset + 3] & 0xff) << 24;
	}
}
