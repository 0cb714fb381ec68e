// A stand-in written for this project: the SmartConfig receiver of a plug waiting to be set up. It
// joins the SmartConfig group (Constant.SMARTCONFIG_IP:SMARTCONFIG_PORT) on the loopback, reads the
// SSID and password back from the packet lengths (SmartConfig.java's encoding: 32, 40, 48+index,
// then 512+byte, 512+byte) and, only when they match the network set by setNetwork, adds a new
// online plug to StandInPlug, which then answers FindDev. Otherwise it stays silent.
package standin;

import com.sky.smarthome.Constant;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmartConfigListener extends Thread {
	private static SmartConfigListener instance;
	private static int count;
	private final MulticastSocket socket;
	private volatile String ssid, password;
	/** One reading per sending socket: SmartConfig makes a new socket for each attempt. */
	private final Map<SocketAddress, Reading> readings = new HashMap<>();
	private final Set<SocketAddress> served = new HashSet<>();

	/** What one sender has sent: the step reached in the 32, 40, 48+index, byte, byte sequence. */
	private static class Reading {
		int step, index;
		byte[] bytes = new byte[256];
		boolean[] got = new boolean[128];
	}

	/** The listener, started on first use. */
	public static synchronized SmartConfigListener get() throws Exception {
		if (instance == null) {
			instance = new SmartConfigListener();
			instance.start();
		}
		return instance;
	}

	private SmartConfigListener() throws Exception {
		socket = new MulticastSocket(Constant.SMARTCONFIG_PORT);
		socket.joinGroup(new InetSocketAddress(InetAddress.getByName(Constant.SMARTCONFIG_IP), 0),
				NetworkInterface.getByName("lo"));
		setName("SmartConfigListener");
		setDaemon(true);
	}

	/** The network the plug is in; only SmartConfig messages naming it add a plug. */
	public void setNetwork(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
	}

	@Override
	public void run() {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		while (true) {
			try {
				socket.receive(p);
			} catch (Exception e) {
				return;
			}
			Reading r = readings.computeIfAbsent(p.getSocketAddress(), a -> new Reading());
			if (read(r, p.getLength()) && !served.contains(p.getSocketAddress()) && matches(r)) {
				served.add(p.getSocketAddress());
				// set up and online, but not yet bound to the box or the account (AddDev binds it)
				StandInPlug.get().addPlug("SC" + (1000 + ++count), "Plug " + count).added = false;
			}
		}
	}

	/** Takes one packet length; true when a pair was completed. */
	private static boolean read(Reading r, int len) {
		if (len == 32) {
			r.step = 1;
		} else if (r.step == 1 && len == 40) {
			r.step = 2;
		} else if (r.step == 2 && len >= 48 && len < 48 + r.got.length) {
			r.index = len - 48;
			r.step = 3;
		} else if (r.step == 3) {
			r.bytes[r.index * 2] = (byte) (len - 512);
			r.step = 4;
		} else if (r.step == 4) {
			r.bytes[r.index * 2 + 1] = (byte) (len - 512);
			r.got[r.index] = true;
			r.step = 0;
			return true;
		} else {
			r.step = 0;
		}
		return false;
	}

	/** Whether all pairs are in and they carry this network's SSID and password. */
	private boolean matches(Reading r) {
		if (!r.got[0] || ssid == null)
			return false;
		int total = r.bytes[0] & 0xff; // "0" + ssid + "1" + password, before padding
		for (int i = 0; i < (total + 1) / 2; i++)
			if (!r.got[i])
				return false;
		int zero = 1;
		while (zero < total && r.bytes[zero] != 0)
			zero++;
		String s = new String(r.bytes, 1, zero - 1);
		String pw = zero < total ? new String(r.bytes, zero + 1, total - zero - 1) : "";
		return s.equals(ssid) && pw.equals(password);
	}
}
