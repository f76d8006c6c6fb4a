/*
 * Stand-in IP camera (a device we cannot have here): plain Java, no Android class. It hosts any
 * number of cameras (CameraState) on one TCP port and speaks the wire protocol of the camera SDK
 * replacement in stubs/com/tutk/IOTC: login, LAN search, URL commands, IO control, video (JPEG
 * frames drawn with java.awt: the UID, the stream and a running clock), a generated tone as audio,
 * what the phone says, and the pictures of the files on its SD card.
 * Run it on its own: java standin.CameraServer PORT UID:password[:legacy] ...
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class CameraServer implements Closeable {
	public static final int DEFAULT_PORT = 18600;
	public static final int DEFAULT_PUSH_PORT = 18680;
	public static final String HELLO_LOGIN = "LOGIN";
	public static final String HELLO_SEARCH = "SEARCH";
	/** Session frames: kind byte, int argument, int length, data. */
	public static final byte K_CTRL = 1;
	public static final byte K_IOCTRL = 2;
	/** Client: the stream to show (empty: stop). Server: K_FRAME, one JPEG each. */
	public static final byte K_SHOW = 3;
	public static final byte K_FRAME = 4;
	/** Client: argument 1 starts, 0 stops the camera's sound. Server: PCM chunks. */
	public static final byte K_AUDIO = 5;
	/** Client: PCM from the phone's microphone. */
	public static final byte K_SPEAK = 6;
	/** Client: an SD card file /disk/<dir>/<file>. Server: its picture, or nothing if absent. */
	public static final byte K_FILE = 7;
	public static final int FPS = 5;
	/** Sound is 8 kHz 16-bit mono little-endian, in chunks of 100 ms. */
	public static final int AUDIO_RATE = 8000;
	public static final int AUDIO_CHUNK = AUDIO_RATE / 10 * 2;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** Where the camera reports its alarms: the push server's base URL. */
	public volatile String pushUrl = System.getProperty("push.server", "http://127.0.0.1:" + DEFAULT_PUSH_PORT + "/");

	/** How long a camera stays away after sysReboot. */
	public volatile int rebootMs = 3000;

	private final ServerSocket server;
	private final Map<String, CameraState> cameras = new ConcurrentHashMap<String, CameraState>();
	private final Map<String, Long> rebootUntil = new ConcurrentHashMap<String, Long>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, AtomicLong> heard = new ConcurrentHashMap<String, AtomicLong>();

	/** Listens on port (0: any free port) of the loopback interface. */
	public CameraServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "CameraServer");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public CameraState add(String uid, String password, boolean legacy) {
		final CameraState cam = new CameraState(uid, password, legacy);
		cam.onReboot = new Runnable() {
			public void run() {
				rebootUntil.put(cam.uid, System.currentTimeMillis() + rebootMs);
			}
		};
		cameras.put(uid, cam);
		return cam;
	}

	public CameraState camera(String uid) {
		return cameras.get(uid);
	}

	/**
	 * Motion in front of the camera: with its alarm and a motion window on, it reports a motion
	 * alarm to the push server; whether it did.
	 */
	public boolean motion(String uid) throws IOException {
		CameraState cam = cameras.get(uid);
		boolean on = false;
		for (int w = 1; cam != null && w <= 4; w++)
			on |= "1".equals(cam.value("Motion" + w, "ENABLE"));
		if (!on || !"1".equals(cam.value("GlobalOnOff", "ALARM")))
			return false;
		HttpURLConnection c = (HttpURLConnection) new URL(pushUrl + "alarm.php?UID="
				+ URLEncoder.encode(uid, "UTF-8") + "&TYPE=1&MSG=Motion").openConnection();
		int code = c.getResponseCode();
		c.disconnect();
		return code == 200;
	}

	/** Whether a session of the camera is being sent video, or sound. */
	public boolean streaming(String uid, boolean sound) {
		for (Session s : sessions)
			if (s.cam.uid.equals(uid) && (sound ? s.audio : s.show != null))
				return true;
		return false;
	}

	/** Bytes of sound the camera heard from the phone. */
	public long heard(String uid) {
		AtomicLong n = heard.get(uid);
		return n == null ? 0 : n.get();
	}

	private boolean rebooting(String uid) {
		Long until = rebootUntil.get(uid);
		return until != null && System.currentTimeMillis() < until;
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessions)
			s.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				s.setTcpNoDelay(true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "CameraServer-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String hello = in.readUTF();
			if (HELLO_SEARCH.equals(hello)) {
				List<CameraState> answering = new ArrayList<CameraState>();
				for (CameraState cam : cameras.values())
					if (!rebooting(cam.uid))
						answering.add(cam);
				out.writeInt(answering.size());
				for (CameraState cam : answering) {
					out.writeUTF(cam.uid);
					out.writeUTF(s.getLocalAddress().getHostAddress());
				}
				out.flush();
			} else if (HELLO_LOGIN.equals(hello)) {
				CameraState cam = cameras.get(in.readUTF());
				String acc = in.readUTF();
				String pwd = in.readUTF();
				// the codes are the SDK's connection states: 2 connected, 4 unknown, 5 wrong password, 8 failed
				int result = cam == null ? 4 : rebooting(cam.uid) ? 8 : cam.login(acc, pwd) ? 2 : 5;
				out.writeInt(result);
				if (result == 2) {
					out.writeBoolean(!cam.legacy);
					out.flush();
					Session session = new Session(cam, s, out);
					sessions.add(session);
					try {
						session.run(in);
					} finally {
						sessions.remove(session);
					}
				}
				out.flush();
			}
		} catch (IOException e) {
			// the peer went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** One logged-in connection to one camera. */
	private class Session {
		final CameraState cam;
		final Socket socket;
		final DataOutputStream out;

		Session(CameraState cam, Socket socket, DataOutputStream out) {
			this.cam = cam;
			this.socket = socket;
			this.out = out;
		}

		void run(DataInputStream in) throws IOException {
			while (true) {
				byte kind = in.readByte();
				int arg = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (kind == K_CTRL) {
					send(K_CTRL, 0, cam.answer(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
					if (rebooting(cam.uid))
						dropSessions(cam.uid);
				} else if (kind == K_IOCTRL) {
					byte[] reply = cam.ioctrl(arg, data);
					if (reply != null)
						send(K_IOCTRL, arg + 1, reply);
				} else if (kind == K_SHOW) {
					show(data.length == 0 ? null : new String(data, StandardCharsets.UTF_8));
				} else if (kind == K_AUDIO) {
					audio(arg == 1);
				} else if (kind == K_SPEAK) {
					heard.computeIfAbsent(cam.uid, k -> new AtomicLong()).addAndGet(data.length);
				} else if (kind == K_FILE) {
					String name = new String(data, StandardCharsets.UTF_8);
					String file = name.substring(name.lastIndexOf('/') + 1);
					send(K_FILE, 0, cam.sdFiles().contains(file) ? picture(cam.uid, name) : new byte[0]);
				}
			}
		}

		volatile String show;
		volatile boolean audio;

		/** Sends frames of stream while it is the one shown; a recording must be on the SD card. */
		void show(final String stream) {
			show = stream;
			if (stream == null || stream.startsWith("/disk/rtsp/")
					&& !cam.sdFiles().contains(stream.substring("/disk/rtsp/".length())))
				return;
			background(new Runnable() {
				public void run() {
					try {
						while (show == stream && !socket.isClosed()) {
							send(K_FRAME, 0, picture(cam.uid, stream));
							Thread.sleep(1000 / FPS);
						}
					} catch (Exception e) {
						// the session ended
					}
				}
			});
		}

		/** Sends a 440 Hz tone while the sound is on. */
		void audio(boolean on) {
			if (on == audio)
				return;
			audio = on;
			if (on)
				background(new Runnable() {
					public void run() {
						ByteBuffer pcm = ByteBuffer.allocate(AUDIO_CHUNK).order(ByteOrder.LITTLE_ENDIAN);
						try {
							for (long n = 0; audio && !socket.isClosed(); Thread.sleep(100)) {
								pcm.clear();
								while (pcm.hasRemaining())
									pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / AUDIO_RATE)));
								send(K_AUDIO, 0, pcm.array());
							}
						} catch (Exception e) {
							// the session ended
						}
					}
				});
		}

		synchronized void send(byte kind, int arg, byte[] data) throws IOException {
			out.writeByte(kind);
			out.writeInt(arg);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void background(Runnable r) {
		Thread t = new Thread(r, "CameraServer-media");
		t.setDaemon(true);
		t.start();
	}

	/** A JPEG picture of the camera: its UID, what is shown and the time. */
	static byte[] picture(String uid, String what) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x20, 0x40, 0x70));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(0x60, 0xa0, 0x60));
		long ms = System.currentTimeMillis();
		g.fillRect((int) (ms / 20 % 320), 180, 40, 40);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(uid, 10, 30);
		g.drawString(what, 10, 60);
		g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date(ms)), 10, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private void dropSessions(String uid) {
		for (Session s : sessions)
			if (s.cam.uid.equals(uid))
				s.close();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 2) {
			System.err.println("usage: CameraServer PORT UID:password[:legacy] ...");
			System.exit(2);
		}
		CameraServer server = new CameraServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] p = args[i].split(":");
			server.add(p[0], p[1], p.length > 2 && p[2].equals("legacy"));
			System.out.println("camera " + p[0] + " on port " + server.port());
		}
		System.out.println("type \"motion UID\" to report motion in front of a camera");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			if (w.length == 2 && w[0].equals("motion"))
				System.out.println(server.motion(w[1]) ? "reported" : "motion detection is off");
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
