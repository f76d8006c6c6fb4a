/*
 * Stand-in for the camera P2P SDK's Camera (the SDK is native code that no registry serves). It
 * does the work over loopback TCP with the stand-in camera (standin.CameraServer) at the address
 * in the system property iotc.server: the session, the URL command channel, IO control, live
 * video (JPEG frames), audio both ways, recording and files from the camera's SD card; and it
 * registers the app's push token for the camera's alarms at the push server (push.server).
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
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
	private volatile String devRegId = "";
	private volatile boolean pushMask;
	private volatile String streamName = "";
	private volatile boolean showing;
	private volatile boolean flowing;
	private volatile boolean listening;
	private volatile boolean speaking;
	private volatile boolean recvImage;
	private volatile Bitmap lastFrame;
	private AviWriter recorder;
	private AudioTrack audioTrack;
	private final Object audioLock = new Object();
	private long statsSince;
	private int statsFrames;
	private long statsBytes;

	public Camera(String uid, String acc, String pwd) {
		mUID = uid;
		mAcc = acc;
		mPwd = pwd;
		mUrlCfg = new URLCmds(this);
	}

	/**
	 * Does nothing in this stub and always gives 0, unlike the SDK's Camera.init, which starts the
	 * SDK's native IOTC and AV modules and gives their status; uninit below is likewise empty
	 * here.
	 */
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
		if (result == CONNECTION_STATE_CONNECTED)
			RegisterDevice(mUID);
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
		} else if (kind == CameraServer.K_FRAME && showing) {
			frame(data);
		} else if (kind == CameraServer.K_AUDIO && listening) {
			play(data);
		} else if (kind == CameraServer.K_FILE && recvImage) {
			Bitmap bmp = data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			for (IRegisterIOTCListener l : listeners)
				l.receiveSnapshot(this, 0, bmp);
		}
	}

	/** One JPEG frame: kept for Snapshot, recorded, handed to the listeners. */
	private void frame(byte[] jpeg) {
		Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bmp == null)
			return;
		lastFrame = bmp;
		synchronized (this) {
			try {
				if (recorder != null)
					recorder.add(jpeg, bmp.getWidth(), bmp.getHeight());
			} catch (IOException e) {
				System.err.println("Camera " + mUID + ": recording failed: " + e);
			}
		}
		for (IRegisterIOTCListener l : listeners)
			l.receiveFrameData(this, 0, bmp);
		if (!flowing) {
			flowing = true;
			statsSince = System.currentTimeMillis();
			for (IRegisterIOTCListener l : listeners)
				l.receiveChannelInfo(this, 0, CONNECTION_STATE_CONNECTED);
		}
		statsFrames++;
		statsBytes += jpeg.length;
		long now = System.currentTimeMillis();
		if (now - statsSince >= 1000) {
			for (IRegisterIOTCListener l : listeners)
				l.receiveFrameInfo(this, 0, statsBytes * 8000 / (now - statsSince), statsFrames, 1);
			statsSince = now;
			statsFrames = 0;
			statsBytes = 0;
		}
	}

	/** Plays the camera's 8 kHz 16-bit mono sound. */
	private void play(byte[] pcm) {
		synchronized (audioLock) {
			if (audioTrack == null) {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, CameraServer.AUDIO_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, CameraServer.AUDIO_CHUNK * 4,
						AudioTrack.MODE_STREAM);
				audioTrack.play();
			}
			audioTrack.write(pcm, 0, pcm.length);
		}
	}

	/** Closes the current session, if any; the caller holds the lock. */
	private void closeSession() {
		showing = false;
		listening = false;
		speaking = false;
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
			if (ms > 0)
				Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private boolean send(byte kind, int arg, byte[] data) {
		DataOutputStream o = out;
		if (o == null)
			return false;
		synchronized (o) {
			try {
				o.writeByte(kind);
				o.writeInt(arg);
				o.writeInt(data.length);
				o.write(data);
				o.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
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

	/** What startShow plays: /live/0/h264.sdp, /live/1/h264.sdp or /disk/rtsp/<file>; the file startRecvImage fetches: /disk/<dir>/<file>. */
	public void SetStreamName(String name) {
		streamName = name;
	}

	public void startShow() {
		if (showing)
			return;
		flowing = false;
		showing = send(CameraServer.K_SHOW, 0, streamName.getBytes());
	}

	public void stopShow() {
		if (!showing)
			return;
		showing = false;
		send(CameraServer.K_SHOW, 0, new byte[0]);
	}

	public void startListening() {
		if (!listening)
			listening = send(CameraServer.K_AUDIO, 1, new byte[0]);
	}

	public void stopListening() {
		if (!listening)
			return;
		listening = false;
		send(CameraServer.K_AUDIO, 0, new byte[0]);
		synchronized (audioLock) {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		}
	}

	/** Sends the phone's microphone (8 kHz 16-bit mono) to the camera until stopSpeaking. */
	public void startSpeaking() {
		if (speaking || !isChannelConnected())
			return;
		speaking = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				AudioRecord rec = null;
				try {
					rec = new AudioRecord(MediaRecorder.AudioSource.MIC, CameraServer.AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, CameraServer.AUDIO_CHUNK * 4);
					rec.startRecording();
					byte[] buf = new byte[CameraServer.AUDIO_CHUNK];
					while (speaking) {
						long start = System.currentTimeMillis();
						int n = rec.read(buf, 0, buf.length);
						if (n > 0 && !send(CameraServer.K_SPEAK, 0, java.util.Arrays.copyOf(buf, n)))
							break;
						// a chunk is 100 ms of sound
						sleep(100 - (System.currentTimeMillis() - start));
					}
				} catch (RuntimeException e) {
					System.err.println("Camera " + mUID + ": microphone: " + e);
				} finally {
					speaking = false;
					if (rec != null)
						rec.release();
				}
			}
		}, "Camera-speak-" + mUID);
		t.setDaemon(true);
		t.start();
	}

	public void stopSpeaking() {
		speaking = false;
	}

	/** Records the frames that follow into path (motion-JPEG AVI); <0 when it can't. */
	public synchronized int startRecord(String path) {
		if (!showing)
			return -1;
		try {
			if (recorder != null)
				recorder.close();
			recorder = new AviWriter(path, CameraServer.FPS);
			return 0;
		} catch (IOException e) {
			recorder = null;
			return -2;
		}
	}

	public synchronized void stopRecord() {
		try {
			if (recorder != null)
				recorder.close();
		} catch (IOException e) {
			System.err.println("Camera " + mUID + ": recording failed: " + e);
		}
		recorder = null;
	}

	/** The last frame, or null. */
	public Bitmap Snapshot() {
		return lastFrame;
	}

	/** Fetches the SD card file named by SetStreamName; it arrives through receiveSnapshot. */
	public void startRecvImage() {
		recvImage = true;
		send(CameraServer.K_FILE, 0, streamName.getBytes());
	}

	public void stopRecvImage() {
		recvImage = false;
	}

	/** The app's push token, used by RegisterDevice and UnRegisterDevice. */
	public void setDevRegID(String regId) {
		devRegId = regId;
	}

	/** Registers the token for this camera's alarms at the push server, unless pushes are masked. */
	public void RegisterDevice(String uid) {
		if (!pushMask)
			pushServer("andreg.php", uid);
	}

	public void UnRegisterDevice(String uid) {
		pushServer("andunreg.php", uid);
	}

	/** true: alarms of this camera are not pushed. */
	public void setPushMask(boolean mask) {
		pushMask = mask;
	}

	public boolean getPushMask() {
		return pushMask;
	}

	/** Calls page of the push server (GetVendorParams(1)) for uid and the token; true on HTTP 200. */
	private boolean pushServer(String page, String uid) {
		String dev = devRegId;
		if (dev == null || dev.isEmpty())
			return false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			StringBuilder tk = new StringBuilder();
			for (byte b : md.digest(("alex" + vendorPkg + "kim" + uid + "mira" + dev).getBytes()))
				tk.append(String.format("%02x", b));
			HttpURLConnection c = (HttpURLConnection) new URL(GetVendorParams(1) + page + "?APP=" + enc(vendorPkg)
					+ "&UID=" + enc(uid) + "&Dev=" + enc(dev) + "&TK=" + tk).openConnection();
			c.setRequestMethod("POST");
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			int code = c.getResponseCode();
			c.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			System.err.println("Camera " + mUID + ": " + page + ": " + e);
			return false;
		}
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
