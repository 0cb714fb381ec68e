// A stand-in written for this project: the app's update server, plain HTTP on this machine
// (127.0.0.1:AppHost.UPDATE_PORT). /clientVersion.action answers the XML that the app reads
// (<result><version/><url/><desc/></result>) from the version last set with setApk, and the url it
// names serves that file. Other files (a doorbell snapshot, firmware) are served with put, and more
// actions can be added as contexts of http. It is also the plugs' firmware upgrade server (the
// upg_server a plug names): DeviceInfo.action registers a device and its version, DeviceUpdate.action
// offers a registered device the firmware of setFirmware when that is newer than the version it sent.
package standin;

import com.sky.smarthome.AppHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class UpdateServer {
	private static UpdateServer server;

	public final HttpServer http;
	public final String base;
	/** The paths asked for, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private volatile String versionXml = "<result></result>";
	/** Registered devices: id and firmware version. */
	private final Map<String, Integer> devices = new ConcurrentHashMap<String, Integer>();
	private volatile int firmwareVersion;
	private volatile String firmwareItem;

	/** The server, started on the first call. */
	public static synchronized UpdateServer get() throws IOException {
		if (server == null)
			server = new UpdateServer(AppHost.UPDATE_PORT);
		return server;
	}

	private UpdateServer(int port) throws IOException {
		http = HttpServer.create();
		for (int i = 0;; i++)
			try {
				http.bind(new InetSocketAddress("127.0.0.1", port), 0);
				break;
			} catch (BindException e) { // another run on this machine may hold the port: wait up to 30 s
				if (i == 300)
					throw e;
				LockSupport.parkNanos(100_000_000);
			}
		base = "http://127.0.0.1:" + port;
		http.createContext("/clientVersion.action", ex -> send(ex, 200, versionXml.getBytes(StandardCharsets.UTF_8)));
		http.createContext("/files/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
		});
		http.createContext("/ottdevice/device/DeviceInfo.action", ex -> {
			Map<String, String> q = query(ex);
			devices.put(q.get("deviceNO"), Integer.valueOf(q.get("version")));
			send(ex, 200, "<result><status>0</status></result>".getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/ottdevice/device/DeviceUpdate.action", ex -> {
			Map<String, String> q = query(ex);
			boolean known = devices.containsKey(q.get("did"));
			String item = known && Integer.parseInt(q.get("version")) < firmwareVersion ? firmwareItem : "";
			send(ex, 200, ("<result><status>" + (known ? 0 : 1) + "</status><itemList>" + item + "</itemList></result>")
					.getBytes(StandardCharsets.UTF_8));
		});
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "UpdateServer");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Serves body at /files/name and returns its URL. */
	public String put(String name, byte[] body) {
		files.put("/files/" + name, body);
		return base + "/files/" + name;
	}

	/** Publishes an app version: its file, and the XML naming it. */
	public void setApk(double version, byte[] file, String desc) {
		String url = put("SmartHome-" + version + ".apk", file);
		versionXml = "<result><version>" + version + "</version><url>" + url + "</url><desc>" + desc + "</desc></result>";
	}

	/** Publishes a plug firmware: an image of size bytes whose first line names its version. */
	public void setFirmware(int version, int size) throws Exception {
		byte[] image = new byte[size];
		new Random(version).nextBytes(image);
		byte[] head = ("SP-FW " + version + "\n").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(head, 0, image, 0, head.length);
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(image));
		firmwareItem = "<item><version>" + version + "</version><url>" + put("firmware-" + version + ".bin", image)
				+ "</url><MD5>" + md5 + "</MD5><size>" + size + "</size></item>";
		firmwareVersion = version;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
			String[] pair = kv.split("=", 2);
			q.put(pair[0], pair.length == 2 ? pair[1] : "");
		}
		return q;
	}

	private void send(HttpExchange ex, int status, byte[] body) throws IOException {
		requests.add(ex.getRequestURI().getPath());
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
