/*
 * Stand-in IP camera (a device we cannot have here): one camera's state and its answers to URL
 * commands and IO control. Plain Java; standin.CameraServer puts it on the wire.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for an IP camera's command handler, not the real firmware: it keeps one camera's
 * settings, user list and SD card in memory and answers the text URL commands that the app's
 * URLCmds sends ("GET /form/&lt;token&gt;?A=1 HTTP/1.1" with Basic credentials) plus the two IO
 * controls of firmware without URL commands. The factory state comes from factory.properties
 * ("Section.KEY=value"); get&lt;Section&gt; returns a section's keys, set&lt;Section&gt; stores
 * its URL-decoded parameters into it. Motion windows live in sections Motion1..4 and video
 * streams in Stream0/1. Slow operations (Wi-Fi scan, quick set, link test, SD format) answer
 * "101 Busy" once to the following status query. No networking here: the server calls answer().
 */
public class CameraState {
    public final String uid;
    public final boolean legacy;            // firmware without URL commands
    public volatile Runnable onReboot;      // set by the server; run after a successful sysReboot reply is built

    private static final String HEAD = "HTTP/1.1 200 OK\n\n";
    private static final String FAIL = HEAD + "100 Fail\n\n", BUSY = HEAD + "101 Busy\n\n";
    /** Sections that both get and set (token = "get"/"set" + section name). */
    private static final Set<String> GET_SET = Set.of("Microphone", "Speaker", "StorageAlarmRecord",
            "StorageAlarmSnapshot", "EmailAlarmSending", "Video", "Osd", "Wlan", "LightStatus", "Led",
            "NightVision", "Vad", "Storage", "StorageFtpSending", "GlobalOnOff", "Privacy", "AuthMethod",
            "DateTime", "DateFormat", "Ntp", "DigitalIo");
    /** Sections that only get. */
    private static final Set<String> GET_ONLY = Set.of("SystemInformation", "Features", "StorageStatus",
            "TcpipStatus", "HttpPort", "UpnpStatus", "WlanList", "Temperature", "Mp3PlayerStatus");
    private static final Map<String, Map<String, String>> FACTORY = loadFactory();

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final List<String> sdFiles = new ArrayList<>();
    private final List<String> songs;
    private final Set<String> busyOnce = new HashSet<>();   // status tokens that answer busy once

    public CameraState(String uid, String adminPassword, boolean legacy) {
        this.uid = uid;
        this.legacy = legacy;
        FACTORY.forEach((s, kv) -> sections.put(s, new LinkedHashMap<>(kv)));
        users.put("admin", adminPassword);
        sdFiles.addAll(split(sections.get("Media").get("SDFILES")));
        songs = split(sections.get("Media").get("SONGS"));
    }

    public synchronized boolean login(String account, String password) {
        return account != null && password != null && password.equals(users.get(account));
    }

    public synchronized String value(String section, String key) {
        if ("Users".equals(section)) return users.get(key);
        Map<String, String> kv = sections.get(section);
        return kv == null ? null : kv.get(key);
    }

    public synchronized List<String> sdFiles() { return new ArrayList<>(sdFiles); }


    /** Answers one URL command: request is the whole text URLCmds writes; returns the whole reply. */
    public synchronized String answer(String request) {
        if (legacy || request == null) return FAIL;
        int eol = request.indexOf('\n');
        String line = (eol < 0 ? request : request.substring(0, eol)).trim();
        if (!line.startsWith("GET /form/")) return FAIL;
        int h = line.lastIndexOf(" HTTP/");
        String target = line.substring(10, h < 0 ? line.length() : h);
        int q = target.indexOf('?');
        String token = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = new LinkedHashMap<>();
        try {
            if (q >= 0) for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int e = pair.indexOf('=');
                p.put(e < 0 ? pair : pair.substring(0, e),
                        e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException badEscape) {
            return FAIL;
        }
        if (!authorized(request)) return FAIL;
        if (busyOnce.remove(token)) return BUSY;
        return dispatch(token, p);
    }

    private String dispatch(String token, Map<String, String> p) {
        switch (token) {
            case "getMotion": case "setMotion": case "getStream": case "setStream": {
                String sec = token.substring(3) + p.get(token.endsWith("Motion") ? "WINDOW" : "TYPE");
                if (!sections.containsKey(sec)) return FAIL;
                return token.startsWith("get") ? ok(sec) : store(sec, p);
            }
            case "getWlanStatus": {
                Map<String, String> w = sections.get("Wlan"), st = sections.get("WlanStatus");
                st.put("SSID", w.getOrDefault("SSID", ""));
                st.put("MODE", w.getOrDefault("MODE", ""));
                return ok("WlanStatus");
            }
            case "getUserList": {
                List<String> lines = new ArrayList<>(List.of("NUM=" + users.size()));
                int i = 0;
                for (Map.Entry<String, String> u : users.entrySet()) {
                    lines.add("USERNAME" + i + "=" + u.getKey());
                    lines.add("PASSWORD" + i++ + "=" + u.getValue());
                }
                return ok(lines);
            }
            case "addUser": case "editUser": case "deleteUser": {
                String name = p.get("USERNAME"), pwd = p.get("PASSWORD");
                if (name == null || name.isEmpty() || (!token.equals("deleteUser") && pwd == null)) return FAIL;
                if (token.equals("addUser") == users.containsKey(name)) return FAIL;   // add needs absent, others present
                if (token.equals("deleteUser")) {
                    if (name.equals("admin")) return FAIL;                        // never remove the admin
                    users.remove(name);
                } else users.put(name, pwd);
                return ok(List.of());
            }
            case "wlanScan": return start("getWlanList");
            case "wlanTestStart": return start("getWlanTestStatus");
            case "wirelessSetupStart": {
                if (p.get("SSID") == null) return FAIL;
                sections.get("Wlan").put("SSID", p.get("SSID"));
                sections.get("Wlan").put("WPAKEY", p.getOrDefault("KEY", ""));
                return start("getWirelessSetupResult");
            }
            case "sdFormat": {
                sdFiles.clear();
                Map<String, String> st = sections.get("StorageStatus");
                st.put("USED", "0");
                st.put("AVAILABLE", st.getOrDefault("TOTAL", "0"));
                return start("getSdFormatStatus");
            }
            case "getWlanTestStatus": case "getWirelessSetupResult": case "getSdFormatStatus":
            case "setDate": case "resumeiOSPush":
                return ok(List.of());
            case "getStorageFileList": {
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < sdFiles.size(); i++) {
                    lines.add("NAME" + i + "=" + sdFiles.get(i));       // URLCmds skips the line after a NAME line
                    lines.add("SIZE" + i + "=" + sizeOf(sdFiles.get(i)));
                }
                return ok(lines);
            }
            case "getStorageFileCount": return ok(List.of("NUM=" + sdFiles.size()));
            case "deleteStorageFiles":
                for (String k : p.keySet()) if (k.startsWith("FILENAME")) sdFiles.remove(p.get(k));
                return ok(List.of());
            case "setMp3PlayerPlay": case "setMp3PlayerStop":
                sections.get("Mp3PlayerStatus").put("STATUS", token.endsWith("Play") ? "1" : "0");
                return ok(List.of());
            case "setMp3PlayerPrevious": case "setMp3PlayerNext": {
                if (songs.isEmpty()) return FAIL;
                Map<String, String> m = sections.get("Mp3PlayerStatus");
                int i = Math.max(0, songs.indexOf(m.get("NAME"))) + (token.endsWith("Next") ? 1 : -1);
                m.put("NAME", songs.get(Math.floorMod(i, songs.size())));
                return ok(List.of());
            }
            case "sysReboot": {
                String reply = ok(List.of());
                busyOnce.clear();
                sections.get("Mp3PlayerStatus").put("STATUS", "0");
                Runnable r = onReboot;
                if (r != null) r.run();
                return reply;
            }
            default: {
                String sec = token.length() > 3 ? token.substring(3) : "";
                if (token.startsWith("get") && (GET_SET.contains(sec) || GET_ONLY.contains(sec))) return ok(sec);
                if (token.startsWith("set") && GET_SET.contains(sec)) return store(sec, p);
                return FAIL;
            }
        }
    }

    /**
     * IO control of firmware without URL commands. 812 (set password: 32 bytes old + 32 bytes new,
     * NUL padded) returns the 813 payload, a little-endian int 0 or -1; 816 (device info) returns the
     * 48-byte 817 payload. Any other type returns null.
     */
    public synchronized byte[] ioctrl(int type, byte[] data) {
        ByteBuffer out;
        if (type == 812) {
            boolean ok = data != null && data.length >= 64;
            String oldPwd = ok ? cString(data, 0, 32) : null, newPwd = ok ? cString(data, 32, 32) : null;
            ok = ok && !newPwd.isEmpty() && oldPwd.equals(users.get("admin"));
            if (ok) users.put("admin", newPwd);
            out = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ok ? 0 : -1);
        } else if (type == 816) {
            Map<String, String> si = sections.get("SystemInformation"), st = sections.get("StorageStatus");
            out = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
            out.put(Arrays.copyOf(si.getOrDefault("MODEL", "").getBytes(StandardCharsets.UTF_8), 16));
            out.put(Arrays.copyOf(si.getOrDefault("VENDOR", "").getBytes(StandardCharsets.UTF_8), 16));
            int version = 0, shift = 24;
            for (String part : si.getOrDefault("FIRMWAREVERSION", "0").split("\\.")) {
                if (shift < 0) break;
                version |= (toInt(part) & 0xff) << shift;
                shift -= 8;
            }
            boolean ready = "yes".equalsIgnoreCase(st.get("READY"));
            out.putInt(32, version).putInt(40, ready ? toInt(st.get("TOTAL")) : 0)
               .putInt(44, ready ? toInt(st.get("AVAILABLE")) : 0);
        } else {
            return null;
        }
        return out.array();
    }

    // ---- helpers ----

    /** Checks the Basic credentials; tolerates the line break Base64.DEFAULT leaves inside/after them. */
    private boolean authorized(String request) {
        String key = "authorization: basic ";
        int a = request.toLowerCase(java.util.Locale.ROOT).indexOf(key);
        if (a < 0) return false;
        int s = a + key.length(), e = request.indexOf("\r\n", s);
        String b64 = request.substring(s, e < 0 ? request.length() : e).replaceAll("\\s", "");
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) {
            return false;
        }
        int c = cred.indexOf(':');
        return c >= 0 && login(cred.substring(0, c), cred.substring(c + 1));
    }

    private String start(String statusToken) {
        busyOnce.add(statusToken);
        return ok(List.of());
    }

    private String store(String section, Map<String, String> p) {
        if (!sections.containsKey(section)) return FAIL;
        sections.get(section).putAll(p);
        return ok(List.of());
    }

    private String ok(String section) {
        if (!sections.containsKey(section)) return FAIL;
        List<String> lines = new ArrayList<>();
        sections.get(section).forEach((k, v) -> lines.add(k + "=" + v));
        return ok(lines);
    }

    /** "HTTP/1.1 200 OK\n\n000 Success\nK=V\n...\n\n"; line breaks inside values would end the reply early. */
    private static String ok(List<String> lines) {
        StringBuilder sb = new StringBuilder(HEAD).append("000 Success\n");
        for (String l : lines) sb.append(l.replace('\r', ' ').replace('\n', ' ')).append('\n');
        return sb.append('\n').toString();
    }

    private static int sizeOf(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return n.endsWith(".avi") || n.endsWith(".mp4") || n.endsWith(".mov") ? 1048576 : 65536;
    }

    private static String cString(byte[] b, int off, int len) {
        int n = 0;
        while (n < len && b[off + n] != 0) n++;
        return new String(b, off, n, StandardCharsets.UTF_8);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static Map<String, Map<String, String>> loadFactory() {
        Map<String, Map<String, String>> f = new LinkedHashMap<>();
        try (InputStream in = CameraState.class.getResourceAsStream("factory.properties")) {
            if (in == null) throw new IllegalStateException("factory.properties not found beside CameraState");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String l; (l = r.readLine()) != null; ) {
                l = l.trim();
                int dot = l.indexOf('.'), eq = l.indexOf('=');
                if (l.isEmpty() || l.startsWith("#") || dot < 0 || eq < dot) continue;
                f.computeIfAbsent(l.substring(0, dot), k -> new LinkedHashMap<>())
                 .put(l.substring(dot + 1, eq).trim(), l.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        f.putIfAbsent("Media", new LinkedHashMap<>());
        return f;
    }
}
