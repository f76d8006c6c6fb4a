/*
 * Stand-in for the camera P2P SDK's LAN search (the SDK is served by no registry): it asks the
 * stand-in camera at iotc.server which cameras it hosts.
 */
package com.tutk.IOTC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.CameraServer;

public class IOTCAPIs {
	private static final List<st_SearchDeviceInfo> found = new ArrayList<st_SearchDeviceInfo>();
	private static long searchEnd;

	/** Starts a search that lasts timeoutMs; its answers come from IOTC_Search_Device_Result. */
	public static int IOTC_Search_Device_Start(int timeoutMs, int intervalMs) {
		synchronized (found) {
			found.clear();
			searchEnd = System.currentTimeMillis() + timeoutMs;
		}
		new Thread(new Runnable() {
			public void run() {
				try (Socket s = Camera.openServerSocket()) {
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					DataInputStream in = new DataInputStream(s.getInputStream());
					out.writeUTF(CameraServer.HELLO_SEARCH);
					out.flush();
					for (int n = in.readInt(); n > 0; n--) {
						st_SearchDeviceInfo info = new st_SearchDeviceInfo(in.readUTF().getBytes(StandardCharsets.UTF_8),
								in.readUTF().getBytes(StandardCharsets.UTF_8));
						synchronized (found) {
							found.add(info);
						}
					}
				} catch (Exception e) {
					System.err.println("IOTC_Search_Device_Start: " + e);
				}
			}
		}, "IOTC-search").start();
		return 0;
	}

	/**
	 * The cameras that answered since the last call; count[0] is their number, or -1 once the
	 * search time is over and nothing is left to report.
	 */
	public static st_SearchDeviceInfo[] IOTC_Search_Device_Result(int[] count, int flag) {
		synchronized (found) {
			st_SearchDeviceInfo[] result = found.toArray(new st_SearchDeviceInfo[0]);
			found.clear();
			count[0] = result.length == 0 && System.currentTimeMillis() > searchEnd ? -1 : result.length;
			return result;
		}
	}
}
