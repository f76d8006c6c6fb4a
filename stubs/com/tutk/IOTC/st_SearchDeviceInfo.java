/*
 * Stand-in for the camera P2P SDK's LAN search entry (the SDK is served by no registry).
 */
package com.tutk.IOTC;

public class st_SearchDeviceInfo {
	public byte[] UID;
	public byte[] IP;

	public st_SearchDeviceInfo(byte[] uid, byte[] ip) {
		UID = uid;
		IP = ip;
	}
}
