// A stand-in written for this project: the LAN configuration port (TCP 127.0.0.1:58714) of the
// stand-in plug at 127.0.0.1, the address StandInPlug gives the app: the first online plug of
// StandInPlug. One command per connection: a command byte, then ASCII parameters joined
// by '|'; the reply is [command, status (200 = OK), value..., 0]. GET_PARAM (102) answers upg_server,
// dev_id, sw_ver and hw_ver; SYSTEM_OP (110) answers 3 (is an upgrade waiting, and its level), takes
// it on 1 and reboots on 0. UPGRADE (104, "ip|port|1|size|md5") has no reply: the plug connects back,
// reads the image to its end and reports on the command's connection in [105, status, percent]
// records, computed from the bytes it received and their MD5: checking, then a failure or burning
// and done, after which it runs the version named in the image's first line ("SP-FW version").
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

public class PlugLanPort {
	public static final int PORT = 58714;
	static final byte OK = (byte) 200, FAILED = 1;
	static final byte IMG_FAIL = -101, DONE = -102, CHECKING = -103, BURNING = -104, IMG_INVALID = -105;
	private static PlugLanPort instance;
	/** How many of the next commands this port reads and leaves unanswered until the app hangs up. */
	public static volatile int unanswered;
	/** Whether the upgrade's records come split across writes (see record). */
	public static volatile boolean splitRecords;
	private final ServerSocket server = new ServerSocket();

	/** The port, opened on the first call and kept for the JVM. */
	public static synchronized PlugLanPort get() throws Exception {
		if (instance == null)
			instance = new PlugLanPort();
		return instance;
	}

	private PlugLanPort() throws Exception {
		server.setReuseAddress(true);
		for (int i = 0;; i++)
			try {
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
				break;
			} catch (IOException e) { // another run on this machine may hold the port: wait up to 30 s
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		Thread t = new Thread(() -> {
			while (true)
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "PlugLanPort-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
		}, "PlugLanPort");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			byte[] in = new byte[256];
			int n = socket.getInputStream().read(in);
			if (unanswered > 0) {
				unanswered--;
				while (socket.getInputStream().read(in) >= 0)
					;
				return;
			}
			String[] param = new String(in, 1, Math.max(n - 1, 0), StandardCharsets.US_ASCII).split("\\|");
			StandInPlug.Plug p = null;
			for (StandInPlug.Plug each : StandInPlug.get().plugs())
				if (p == null && each.online)
					p = each;
			String value = null; // stays null when not answered OK
			if (p != null && in[0] == 104) {
				upgrade(socket, p, param);
				return;
			} else if (p != null && in[0] == 102)
				value = "upg_server".equals(param[0]) ? UpdateServer.get().base : "dev_id".equals(param[0]) ? p.sn
						: "sw_ver".equals(param[0]) ? "" + p.sw : "hw_ver".equals(param[0]) ? "" + p.hw : null;
			else if (p != null && in[0] == 110)
				switch (param[0]) {
				case "3": // is an upgrade waiting, then its level (3, low)
					value = p.hasUpgrade ? "\1\3" : "\0\3";
					break;
				case "1": // take it
					p.hasUpgrade = false;
				case "0": // reboot
					value = "";
				}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(in[0]);
			reply.write(value == null ? FAILED : OK);
			reply.write((value == null ? "" : value).getBytes(StandardCharsets.US_ASCII));
			reply.write(0);
			socket.getOutputStream().write(reply.toByteArray());
		} catch (Exception e) {
			// the app hung up, or sent what this port can't read: the connection ends
		}
	}

	/**
	 * The ip of "ip|port|1|size|md5" is the phone's own LAN address; bound to the loopback, this
	 * plug connects back to the address the command came from, at the port it names.
	 */
	private static void upgrade(Socket command, StandInPlug.Plug p, String[] param) throws Exception {
		byte[] image;
		try (Socket back = new Socket(command.getInetAddress(), Integer.parseInt(param[1]))) {
			image = back.getInputStream().readAllBytes();
		}
		OutputStream out = command.getOutputStream();
		if (splitRecords)
			out.write(105);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int i = 0; i < 4; i++) { // checked a quarter at a time
			record(out, CHECKING, i * 25);
			md5.update(image, i * image.length / 4, (i + 1) * image.length / 4 - i * image.length / 4);
		}
		if (image.length != Integer.parseInt(param[3]))
			record(out, IMG_FAIL, 0);
		else if (!HexFormat.of().formatHex(md5.digest()).equalsIgnoreCase(param[4]))
			record(out, IMG_INVALID, 0);
		else {
			record(out, CHECKING, 100);
			Thread.sleep(1000); // burning: the app has read the check's records before the burn's come
			record(out, BURNING, 0);
			record(out, BURNING, 50);
			String head = new String(image, 0, Math.min(image.length, 16), StandardCharsets.US_ASCII);
			if (head.startsWith("SP-FW ") && head.indexOf('\n') > 0)
				p.sw = Short.parseShort(head.substring(6, head.indexOf('\n')));
			record(out, DONE, 100);
		}
	}

	/**
	 * One record in one write: the app reads records three bytes at a time. With splitRecords each
	 * write, a tenth of a second after the one before, ends with the next record's first byte (the
	 * first went alone, and the last write ends with one too): every read the app makes splits a record.
	 */
	private static void record(OutputStream out, byte status, int percent) throws Exception {
		if (splitRecords)
			Thread.sleep(100);
		out.write(splitRecords ? new byte[] { status, (byte) percent, 105 } : new byte[] { 105, status, (byte) percent });
		out.flush();
	}
}
