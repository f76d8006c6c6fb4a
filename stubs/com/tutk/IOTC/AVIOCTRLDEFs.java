/*
 * Stand-in for the camera P2P SDK's IO control definitions (the SDK is served by no registry).
 * The type numbers and layouts are the ones the stand-in camera (standin.CameraState) speaks.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 812;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 813;

	/** Old and new password, 32 bytes each, NUL padded. */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] data = new byte[64];
			byte[] o = oldPwd.getBytes(StandardCharsets.UTF_8);
			byte[] n = newPwd.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(o, 0, data, 0, Math.min(o.length, 32));
			System.arraycopy(n, 0, data, 32, Math.min(n.length, 32));
			return data;
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}
}
