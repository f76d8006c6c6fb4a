/*
 * Stand-in for the camera P2P SDK's Camera (the SDK is native code that no registry serves). It
 * does the work over loopback TCP with the stand-in camera (standin.CameraServer) at the address
 * in the system property iotc.server: the session, the URL command channel, IO control and,
 * later, the media.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import standin.CameraServer;

public class Camera {
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;
	public static final int CONNECTION_STATE_NETWORK_UNREACHABLE = 10;

	private static String vendorPkg = "";
	private static String vendorTag = "";

	public URLCmds mUrlCfg;
	public int LastAudioMode;

	private final String mUID;
	private String mAcc;
	private String mPwd;
	private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private volatile int connectStat = CONNECTION_STATE_DISCONNECTED;
	private volatile boolean urlCmdSupported;
	private volatile Socket socket;
	private volatile DataOutputStream out;
	private int session;
	private int ctrlChannel = -1;
	private final LinkedBlockingQueue<byte[]> ctrlReplies = new LinkedBlockingQueue<byte[]>();
	private final ReentrantLock cmdLock = new ReentrantLock();

	public Camera(String uid, String acc, String pwd) {
		mUID = uid;
		mAcc = acc;
		mPwd = pwd;
		mUrlCfg = new URLCmds(this);
	}

	public static int init() {
		return 0;
	}

	public static void uninit() {
	}

	public static void SetVendorParams(String pkg, String vendor) {
		vendorPkg = pkg;
		vendorTag = vendor;
	}

	/** 1: the push server's base URL, ending in "/". */
	public static String GetVendorParams(int idx) {
		return idx == 1 ? System.getProperty("push.server", "http://127.0.0.1:" + CameraServer.DEFAULT_PUSH_PORT + "/") : vendorTag;
	}

	public static void ClearVendorParams() {
		vendorPkg = "";
		vendorTag = "";
	}

	/** A socket to the stand-in camera at iotc.server (host:port). */
	static Socket openServerSocket() throws IOException {
		String addr = System.getProperty("iotc.server", "127.0.0.1:" + CameraServer.DEFAULT_PORT);
		int colon = addr.lastIndexOf(':');
		Socket s = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
		s.setTcpNoDelay(true);
		return s;
	}

	public String getUID() {
		return mUID;
	}

	public String getAcc() {
		return mAcc;
	}

	public String getPwd() {
		return mPwd;
	}

	public void setPwd(String pwd) {
		mPwd = pwd;
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	/** Connects in the background; the listeners hear how it went. */
	public void connect(String uid, String acc, String pwd) {
		mAcc = acc;
		mPwd = pwd;
		Thread t = new Thread(new Runnable() {
			public void run() {
				open();
			}
		}, "Camera-" + mUID);
		t.setDaemon(true);
		t.start();
	}

	/** Opens a session and reports its result; the result code. */
	private int open() {
		int mySession;
		synchronized (this) {
			closeSession();
			mySession = ++session;
		}
		report(CONNECTION_STATE_CONNECTING);
		int result;
		Socket s = null;
		try {
			s = openServerSocket();
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			o.writeUTF(CameraServer.HELLO_LOGIN);
			o.writeUTF(mUID);
			o.writeUTF(mAcc);
			o.writeUTF(mPwd);
			o.flush();
			result = in.readInt();
			if (result == CONNECTION_STATE_CONNECTED) {
				urlCmdSupported = in.readBoolean();
				synchronized (this) {
					if (mySession != session) {
						s.close();
						return connectStat;
					}
					socket = s;
					out = o;
					ctrlChannel = RDTAPIs.open(new CtrlChannel());
				}
				startReader(in, mySession);
			} else {
				s.close();
			}
		} catch (ConnectException e) {
			result = CONNECTION_STATE_NETWORK_UNREACHABLE;
		} catch (IOException e) {
			result = CONNECTION_STATE_CONNECT_FAILED;
			close(s);
		}
		synchronized (this) {
			if (mySession != session)
				return connectStat;
		}
		report(result);
		return result;
	}

	private void startReader(final DataInputStream in, final int mySession) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						byte kind = in.readByte();
						int arg = in.readInt();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						received(kind, arg, data);
					}
				} catch (IOException e) {
					synchronized (Camera.this) {
						if (mySession != session)
							return;
						closeSession();
					}
					report(CONNECTION_STATE_DISCONNECTED);
				}
			}
		}, "Camera-reader-" + mUID);
		t.setDaemon(true);
		t.start();
	}

	private void received(byte kind, int arg, byte[] data) {
		if (kind == CameraServer.K_CTRL) {
			ctrlReplies.add(data);
		} else if (kind == CameraServer.K_IOCTRL) {
			for (IRegisterIOTCListener l : listeners)
				l.receiveIOCtrlData(this, 0, arg, data);
		}
	}

	/** Closes the current session, if any; the caller holds the lock. */
	private void closeSession() {
		close(socket);
		socket = null;
		out = null;
		if (ctrlChannel >= 0)
			RDTAPIs.close(ctrlChannel);
		ctrlChannel = -1;
	}

	private static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}

	private void report(int code) {
		connectStat = code;
		for (IRegisterIOTCListener l : listeners) {
			l.receiveSessionInfo(this, code);
			l.receiveChannelInfo(this, 0, code);
		}
	}

	public void disconnect() {
		boolean wasUp;
		synchronized (this) {
			session++;
			wasUp = socket != null;
			closeSession();
		}
		if (wasUp)
			report(CONNECTION_STATE_DISCONNECTED);
	}

	public int getConnectStat() {
		return connectStat;
	}

	public boolean isChannelConnected() {
		return socket != null && connectStat == CONNECTION_STATE_CONNECTED;
	}

	public boolean isSupportUrlCmd(int avChannel) {
		return urlCmdSupported;
	}

	public int getRdtIdx(int avChannel) {
		return isChannelConnected() ? session : -1;
	}

	public int getRDTP2DChIdx(int avChannel) {
		return -1;
	}

	public synchronized int getRdtCtrlChIdx(int avChannel) {
		return isChannelConnected() && urlCmdSupported ? ctrlChannel : -1;
	}

	/**
	 * Takes the command channel for the calling thread until its reply has been read: URLCmds is
	 * not thread-safe and screens call it from several threads.
	 */
	public boolean urlEstablishRdtCtrlConn() {
		if (getRdtCtrlChIdx(0) < 0)
			return false;
		if (!cmdLock.isHeldByCurrentThread()) {
			try {
				if (!cmdLock.tryLock(30, TimeUnit.SECONDS))
					return false;
			} catch (InterruptedException e) {
				return false;
			}
		}
		ctrlReplies.clear();
		return true;
	}

	private void releaseCmd() {
		if (cmdLock.isHeldByCurrentThread())
			cmdLock.unlock();
	}

	/** Waits ms (at most the short settle time); then, if the camera was lost, reconnects until it answers or ms is over. */
	public void waitAndReconnect(int ms) {
		long end = System.currentTimeMillis() + ms;
		sleep(Math.min(ms, URLCmds.DEFAULT_SKIP_RECONN_MS));
		while (!isChannelConnected() && System.currentTimeMillis() < end) {
			if (open() != CONNECTION_STATE_CONNECTED)
				sleep(500);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private synchronized boolean send(byte kind, int arg, byte[] data) {
		if (out == null)
			return false;
		try {
			out.writeByte(kind);
			out.writeInt(arg);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int sendIOCtrl(int type, byte[] data) {
		return send(CameraServer.K_IOCTRL, type, data) ? 0 : -1;
	}

	/** The URL command channel: one request out, its reply read back in pieces. */
	private class CtrlChannel implements RDTAPIs.Channel {
		private byte[] pending = new byte[0];
		private int pos;

		public int write(byte[] buf, int len) {
			byte[] data = new byte[len];
			System.arraycopy(buf, 0, data, 0, len);
			if (send(CameraServer.K_CTRL, 0, data))
				return len;
			releaseCmd();
			return RDTAPIs.RDT_ER_REMOTE_ABORT;
		}

		public int read(byte[] buf, int maxLen, int timeoutMs) {
			if (pos >= pending.length) {
				byte[] next = null;
				try {
					next = ctrlReplies.poll(timeoutMs, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (next == null) {
					releaseCmd();
					return RDTAPIs.RDT_ER_TIMEOUT;
				}
				pending = next;
				pos = 0;
			}
			int n = Math.min(maxLen, pending.length - pos);
			System.arraycopy(pending, pos, buf, 0, n);
			pos += n;
			if (pos >= pending.length)
				releaseCmd();
			return n;
		}
	}

	// Media: filled by the live video, audio and SD-card work.
	public void SetStreamName(String name) {
	}

	public void startShow() {
	}

	public void stopShow() {
	}

	public void startListening() {
	}

	public void stopListening() {
	}

	public void startSpeaking() {
	}

	public void stopSpeaking() {
	}

	public int startRecord(String path) {
		return -1;
	}

	public void stopRecord() {
	}

	public Bitmap Snapshot() {
		return null;
	}

	public void startRecvImage() {
	}

	public void stopRecvImage() {
	}

	// Push: filled by the alarm-event work.
	public void setDevRegID(String regId) {
	}

	public void RegisterDevice(String uid) {
	}

	public void UnRegisterDevice(String uid) {
	}

	public void setPushMask(boolean mask) {
	}

	public boolean getPushMask() {
		return false;
	}
}
