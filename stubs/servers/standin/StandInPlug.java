// A stand-in written for this project: the plug side of the app's frame protocol, on
// this machine's loopback only. One object plays the LAN transit box with its simulated plugs (UDP
// FindTransit/FindDev on 127.0.0.1:8284 and a TCP frame server), the dispatcher (MgrRegister, then it
// hangs up) and the message server of the public path (the same frames, for the plugs bound to the
// account).
// Every reply is built from the frame it answers and from the plugs' state, which the frames change.
// Frames: "STP", 8, sender i32, receiver i32, 4 zero bytes, seq i16, length i16 (command + body),
// then command i16 and body; little-endian; strings are a length byte then UTF-8 bytes.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPlug {
	/** The peer ids the app addresses: the transit box, the registration and the message server. */
	public static final int TRANSIT = 6666, REGISTRATION = 7777, SERVER = 8888;
	private static StandInPlug instance;

	private final DatagramSocket udp;
	private final ServerSocket transit, dispatcher, messageServer;
	private final List<Plug> plugs = new CopyOnWriteArrayList<Plug>();
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	private int nextId = 0x1001;
	/** Set when the app answers a BellOn push (0x1101). */
	public volatile boolean bellAnswered;
	/** Off: the app is away from home, and nothing answers its UDP discovery. */
	public volatile boolean lanVisible = true;
	/** Each GetSchedList reply waits this many ms, as on a slow network. */
	public volatile int schedListDelay;

	public static class Sched {
		public byte seq, enable, pwrType, repeatMode, operation, week;
		public int date, open, close, monthMask;
	}

	public static class Plug {
		public final int id;
		public final String sn;
		public volatile String name, rptName = "";
		public volatile boolean ac, usb, online = true, rpt, hasUpgrade;
		/** Bound to the box and the account: listed by GetOnlineDevList and GetDevList. DelDev clears it, AddDev sets it. */
		public volatile boolean added = true;
		public volatile short sw = 0x0102, hw = 1;
		public final byte[] mac;
		public final List<Sched> scheds = new CopyOnWriteArrayList<Sched>();

		Plug(int id, String sn, String name) {
			this.id = id;
			this.sn = sn;
			this.name = name;
			mac = new byte[] { 0x5c, 0x63, (byte) 0xbf, (byte) (id >> 16), (byte) (id >> 8), (byte) id };
		}
	}

	/** The stand-in, started on the first call and kept for the JVM. */
	public static synchronized StandInPlug get() {
		if (instance == null)
			try {
				instance = new StandInPlug();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in plug cannot start", e);
			}
		return instance;
	}

	private StandInPlug() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		udp = bindUdp(new InetSocketAddress(lo, 8284));
		transit = new ServerSocket(0, 50, lo);
		dispatcher = new ServerSocket(0, 50, lo);
		messageServer = new ServerSocket(0, 50, lo);
		daemon("StandInPlug-udp", this::serveUdp);
		for (ServerSocket server : new ServerSocket[] { transit, dispatcher, messageServer })
			daemon("StandInPlug-accept", () -> accept(server));
	}

	/** Another run on this machine may hold the port for a while: wait up to 30 s for it. */
	private static DatagramSocket bindUdp(SocketAddress at) throws Exception {
		for (int i = 0;; i++)
			try {
				return new DatagramSocket(at);
			} catch (BindException e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
	}

	public synchronized void reset() {
		plugs.clear();
		for (Conn c : conns)
			c.close();
		bellAnswered = false;
		lanVisible = true;
		schedListDelay = 0;
	}

	/** A new online plug with a fresh id: AC and USB off, repeater off, no schedules. */
	public synchronized Plug addPlug(String sn, String name) {
		Plug p = new Plug(nextId++, sn, name);
		plugs.add(p);
		return p;
	}

	public Plug plug(String sn) {
		for (Plug p : plugs)
			if (p.sn.equals(sn))
				return p;
		return null;
	}

	public List<Plug> plugs() {
		return plugs;
	}

	public int transitPort() {
		return transit.getLocalPort();
	}

	public int dispatcherPort() {
		return dispatcher.getLocalPort();
	}

	public int messageServerPort() {
		return messageServer.getLocalPort();
	}

	/** The plug goes on or offline, and says so (0x0312) to the app. */
	public void pushOnline(String sn, boolean online) {
		Plug p = plug(sn);
		p.online = online;
		push(p, 0x0312, new Out().i32(p.id).u8(online ? 1 : 0));
	}

	/** Someone rings at the plug's bell: BellOn (0x1100) with the snapshot's URL and no video. */
	public void pushBell(String sn, String imageUrl) {
		push(plug(sn), 0x1100, new Out().str(imageUrl).str(""));
	}

	private String host() {
		return "127.0.0.1:" + transitPort();
	}

	// ---- UDP discovery ----

	private void serveUdp() {
		byte[] buf = new byte[1500];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		while (true) {
			try {
				udp.receive(dp);
				if (!lanVisible || !valid(buf, dp.getLength()))
					continue;
				ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
				int sender = b.getInt(4), cmd = b.getShort(20) & 0xFFFF;
				short seq = b.getShort(16);
				if (cmd == 0x0603)
					sendUdp(frame(TRANSIT, sender, seq, 0x0604, new Out().i16(0).u8(4).str(host())), dp.getSocketAddress());
				else if (cmd == 0x0600)
					for (Plug p : plugs)
						if (p.online)
							sendUdp(frame(p.id, sender, seq, 0x0601, new Out().i16(0).u8(0).i16(p.sw).i16(p.hw)
									.raw(p.mac).str(p.sn).str(host())), dp.getSocketAddress());
			} catch (IOException e) {
				// a failed datagram is dropped, as on a LAN
			}
		}
	}

	private void sendUdp(byte[] f, SocketAddress to) throws IOException {
		udp.send(new DatagramPacket(f, f.length, to));
	}

	// ---- TCP: transit box, dispatcher, message server ----

	private void accept(ServerSocket server) {
		while (true) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				Conn c = new Conn(s, server);
				conns.add(c);
				daemon("StandInPlug-conn", c);
			} catch (IOException e) {
				return;
			}
		}
	}

	private class Conn implements Runnable {
		final Socket socket;
		final ServerSocket server;
		volatile int clientId;

		Conn(Socket socket, ServerSocket server) {
			this.socket = socket;
			this.server = server;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[20];
				while (true) {
					in.readFully(head);
					int length = length(head);
					if (!magic(head) || length < 2)
						break; // not a frame: the stream can no longer be split, so hang up
					byte[] f = new byte[20 + length];
					System.arraycopy(head, 0, f, 0, 20);
					in.readFully(f, 20, length);
					try {
						handle(this, f);
					} catch (RuntimeException e) {
						// a body shorter than its command needs: the frame is dropped
					}
				}
			} catch (IOException e) {
				// the app hung up
			}
			close();
		}

		/** Each frame in one write: the app reads a frame per read. */
		synchronized void send(byte[] f) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(f);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			conns.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/** The transit box reaches every plug; the servers only the plugs bound to the account. */
		boolean reaches(Plug p) {
			return server == transit || server == messageServer && p.added;
		}
	}

	/** The commands of one frame (setAllPwrStatus puts two in one), each answered in turn. */
	private void handle(Conn c, byte[] f) {
		ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
		int sender = b.getInt(4), receiver = b.getInt(8);
		short seq = b.getShort(16);
		c.clientId = sender;
		b.position(20);
		while (b.remaining() >= 2 && command(c, b.getShort() & 0xFFFF, sender, receiver, seq, b))
			;
	}

	/** Answers one command whose body starts at b's position; false when the rest can't be read. */
	private boolean command(Conn c, int cmd, int sender, int receiver, short seq, ByteBuffer b) {
		switch (cmd) {
		case 0x060C: // RegisterTmp (type)
			b.get();
			c.send(frame(TRANSIT, sender, seq, 0x060D, new Out().i16(0).i32(newId())));
			return true;
		case 0x0104: { // MgrRegister (type, name, token)
			b.get();
			str(b);
			boolean ok = str(b).length() > 0;
			c.send(frame(REGISTRATION, sender, seq, 0x0105, ok ? new Out().i16(0).i32(newId()) : new Out().i16(2)));
			if (c.server == dispatcher)
				c.close(); // the dispatcher hangs up once it has answered
			return true;
		}
		case 0x0200: // MgrLogin (type, token)
			b.get();
			c.send(frame(SERVER, sender, seq, 0x0201, new Out().i16(str(b).length() > 0 ? 0 : 2)));
			return true;
		case 0x0302: { // GetDevList
			List<Plug> list = listed(c, false);
			Out o = new Out().i16(0).u8(list.size());
			for (Plug p : list)
				o.i32(p.id).i16(0).u8(p.ac ? 1 : 0).u8(0).u8(p.online ? 1 : 0).str(p.name).str(p.sn);
			c.send(frame(SERVER, sender, seq, 0x0303, o));
			return true;
		}
		case 0x0607: { // GetOnlineDevList
			List<Plug> list = listed(c, true);
			Out o = new Out().i16(0).u8(list.size());
			for (Plug p : list)
				o.i32(p.id);
			c.send(frame(TRANSIT, sender, seq, 0x0608, o));
			return true;
		}
		case 0x0304: { // GetDevAttr (id)
			int id = b.getInt();
			Plug p = reached(c, id);
			Out o = new Out().i16(p == null ? 1 : 0).i32(id);
			if (p == null)
				o.u8(0).u8(0).i16(0).i16(0).raw(new byte[6]).str("");
			else
				o.u8(0).u8(p.online ? 1 : 0).i16(p.sw).i16(p.hw).raw(p.mac).str(p.sn);
			c.send(frame(SERVER, sender, seq, 0x0305, o));
			return true;
		}
		case 0x0308: // AddDev (id, group)
		case 0x0310: // DelDev (id)
		case 0x030C: { // ModifyDev (id, group, type, name)
			Plug p = byId(b.getInt());
			if (cmd != 0x0310)
				b.get();
			if (cmd == 0x030C) {
				b.getShort();
				String name = str(b);
				if (p != null)
					p.name = name;
			} else if (p != null)
				p.added = cmd == 0x0308;
			c.send(frame(SERVER, sender, seq, cmd + 1, new Out().u8(p == null ? 1 : 0)));
			return true;
		}
		case 0x0500: // WatchLink
			c.send(frame(receiver, sender, seq, 0x0501, new Out().u8(0)));
			return true;
		case 0x1101: // the app's answer to BellOn (code)
			b.getShort();
			bellAnswered = true;
			return true;
		}
		// the rest is addressed to a plug, which answers only while online
		Plug p = reached(c, receiver);
		if (p == null || !p.online)
			return false;
		switch (cmd) {
		case 0x1030: // GetPwrProperty: sn, ip, then AC (state, device type) and USB (state, pad)
			reply(c, p, seq, 0x1031, new Out().i16(0).str(p.sn).raw(new byte[] { 127, 0, 0, 1 }).u8(2)
					.u8(0).u8(p.ac ? 1 : 0).i16(0).u8(1).u8(p.usb ? 1 : 0).u8(0));
			return true;
		case 0x1006: { // SetPwrStatus (type, state): every client hears the new state
			int type = b.get();
			boolean on = b.get() == 1;
			if (type == 0)
				p.ac = on;
			else
				p.usb = on;
			push(p, 0x100E, new Out().u8(type).u8((type == 0 ? p.ac : p.usb) ? 1 : 0));
			return true;
		}
		case 0x1008: { // GetSchedList
			try {
				Thread.sleep(schedListDelay);
			} catch (InterruptedException e) {
			}
			Out o = new Out().i16(0).u8(p.scheds.size());
			for (Sched s : p.scheds)
				o.u8(s.seq).u8(s.enable).u8(s.pwrType).u8(s.repeatMode).u8(s.operation).i32(s.date).i32(s.open)
						.i32(s.close).u8(s.week).i32(s.monthMask);
			reply(c, p, seq, 0x1009, o);
			return true;
		}
		case 0x100A: { // AddSched (record): a record with a known seq replaces it
			Sched s = new Sched();
			s.seq = b.get();
			s.enable = b.get();
			s.pwrType = b.get();
			s.repeatMode = b.get();
			s.operation = b.get();
			s.date = b.getInt();
			s.open = b.getInt();
			s.close = b.getInt();
			s.week = b.get();
			s.monthMask = b.getInt();
			Sched old = sched(p, s.seq);
			if (old != null)
				p.scheds.set(p.scheds.indexOf(old), s);
			else
				p.scheds.add(s);
			reply(c, p, seq, 0x100B, new Out().u8(0));
			return true;
		}
		case 0x100C: { // DelSched (seq)
			Sched s = sched(p, b.get());
			p.scheds.remove(s);
			reply(c, p, seq, 0x100D, new Out().u8(s == null ? 1 : 0));
			return true;
		}
		case 0x1014: { // SchedEnable (seq, on)
			Sched s = sched(p, b.get());
			byte on = b.get();
			if (s != null)
				s.enable = on;
			reply(c, p, seq, 0x1015, new Out().u8(s == null ? 1 : 0));
			return true;
		}
		case 0x1032: // GetRptStatus
			reply(c, p, seq, 0x1033, new Out().i16(0).u8(p.rpt ? 1 : 0));
			return true;
		case 0x1034: // SetRptStatus (state)
			p.rpt = b.get() == 1;
			reply(c, p, seq, 0x1035, new Out().u8(0));
			return true;
		case 0x1038: // GetRptSSID
			reply(c, p, seq, 0x1039, new Out().i16(0).str(p.rptName));
			return true;
		case 0x1036: // SetRptSSID (name)
			p.rptName = str(b);
			reply(c, p, seq, 0x1037, new Out().u8(0));
			return true;
		case 0x0313: // CheckUpg: the result comes as push 0x0314 (1 = an upgrade is waiting)
			reply(c, p, (short) 0, 0x0314, new Out().u8(p.hasUpgrade ? 1 : 0).u8(0));
			return true;
		case 0x0315: // ConfirmUpg: the plug takes the upgrade
			p.hasUpgrade = false;
			return true;
		}
		return false;
	}

	/** Plugs the connection lists: bound ones, and for GetOnlineDevList only those online. */
	private List<Plug> listed(Conn c, boolean onlineOnly) {
		List<Plug> list = new ArrayList<Plug>();
		for (Plug p : plugs)
			if (p.added && c.reaches(p) && (p.online || !onlineOnly))
				list.add(p);
		return list;
	}

	private Plug byId(int id) {
		for (Plug p : plugs)
			if (p.id == id)
				return p;
		return null;
	}

	private Plug reached(Conn c, int id) {
		Plug p = byId(id);
		return p != null && c.reaches(p) ? p : null;
	}

	private static Sched sched(Plug p, byte seq) {
		for (Sched s : p.scheds)
			if (s.seq == seq)
				return s;
		return null;
	}

	private synchronized int newId() {
		return nextId++;
	}

	/** A reply from the plug: its id is the sender. */
	private static void reply(Conn c, Plug p, short seq, int cmd, Out body) {
		c.send(frame(p.id, c.clientId, seq, cmd, body));
	}

	/** A frame from the plug to every client that reaches it. */
	private void push(Plug p, int cmd, Out body) {
		for (Conn c : conns)
			if (c.reaches(p))
				reply(c, p, (short) 0, cmd, body);
	}

	/** A whole frame: the header's magic, a command, and as many bytes as the length says. */
	static boolean valid(byte[] f, int len) {
		return len >= 22 && magic(f) && length(f) >= 2 && len >= 20 + length(f);
	}

	static boolean magic(byte[] f) {
		return f[0] == 'S' && f[1] == 'T' && f[2] == 'P' && f[3] == 8;
	}

	static int length(byte[] f) {
		return (short) ((f[18] & 0xFF) | f[19] << 8);
	}

	static byte[] frame(int from, int to, short seq, int cmd, Out body) {
		Out f = new Out().raw("STP".getBytes(StandardCharsets.US_ASCII)).u8(8).i32(from).i32(to).i32(0).i16(seq)
				.i16(2 + body.size()).i16(cmd);
		return f.raw(body.toByteArray()).toByteArray();
	}

	static String str(ByteBuffer b) {
		byte[] s = new byte[b.get() & 0xFF];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	/** A little-endian body being written. */
	static class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out i16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Out raw(byte[] bytes) {
			write(bytes, 0, bytes.length);
			return this;
		}

		Out str(String s) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			return u8(bytes.length).raw(bytes);
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
