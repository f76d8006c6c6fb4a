/*
 * Stand-in for the camera P2P SDK's reliable data channels (the SDK is served by no registry).
 * A channel id names a channel that a Camera opened to the stand-in camera.
 */
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RDTAPIs {
	public static final int RDT_ER_INVALID_RDT_ID = -10008;
	public static final int RDT_ER_TIMEOUT = -10007;
	public static final int RDT_ER_REMOTE_ABORT = -10010;

	interface Channel {
		int write(byte[] buf, int len);

		int read(byte[] buf, int maxLen, int timeoutMs);
	}

	private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	private static final AtomicInteger nextId = new AtomicInteger();

	static int open(Channel channel) {
		int id = nextId.getAndIncrement();
		channels.put(id, channel);
		return id;
	}

	static void close(int id) {
		channels.remove(id);
	}

	/** Sends len bytes; the count sent, or <0 on error. */
	public static int RDT_Write(int rdtId, byte[] buf, int len) {
		Channel c = channels.get(rdtId);
		return c == null ? RDT_ER_INVALID_RDT_ID : c.write(buf, len);
	}

	/** Reads at most maxLen bytes, waiting at most timeoutMs; the count read, or <0 on error or timeout. */
	public static int RDT_Read(int rdtId, byte[] buf, int maxLen, int timeoutMs) {
		Channel c = channels.get(rdtId);
		return c == null ? RDT_ER_INVALID_RDT_ID : c.read(buf, maxLen, timeoutMs);
	}
}
