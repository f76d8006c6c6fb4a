/*
 * Stand-in IP camera (a device we cannot have here): plain Java, no Android class. It hosts any
 * number of cameras (CameraState) on one TCP port and speaks the wire protocol of the camera SDK
 * replacement in stubs/com/tutk/IOTC: login, LAN search, URL commands and IO control.
 * Run it on its own: java standin.CameraServer PORT UID:password[:legacy] ...
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraServer implements Closeable {
	public static final int DEFAULT_PORT = 18600;
	public static final int DEFAULT_PUSH_PORT = 18680;
	public static final String HELLO_LOGIN = "LOGIN";
	public static final String HELLO_SEARCH = "SEARCH";
	/** Session frames: kind byte, int argument, int length, data. */
	public static final byte K_CTRL = 1;
	public static final byte K_IOCTRL = 2;

	/** How long a camera stays away after sysReboot. */
	public volatile int rebootMs = 3000;

	private final ServerSocket server;
	private final Map<String, CameraState> cameras = new ConcurrentHashMap<String, CameraState>();
	private final Map<String, Long> rebootUntil = new ConcurrentHashMap<String, Long>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

	/** Listens on port (0: any free port) of the loopback interface. */
	public CameraServer(int port) throws IOException {
		server = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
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
				}
			}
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
		Thread.sleep(Long.MAX_VALUE);
	}
}
