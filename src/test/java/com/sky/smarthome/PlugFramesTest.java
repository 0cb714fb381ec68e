package com.sky.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules the plug jobs rest on: the header, a read holding several frames, short frames. */
@RunWith(RobolectricTestRunner.class)
public class PlugFramesTest {

	@Before
	public void noDevices() {
		DeviceManager.getInstanse().getAll().clear();
	}

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void frameHeaderCountsTheCommandAndThePeerIsTheSender() {
		byte[] f = MsgTools.setPwrStatus((byte) 1, (byte) 1);
		assertEquals("STP\u0008", new String(f, 0, 4));
		assertEquals(f.length, 20 + MsgTools.getDataLength(f));
		assertEquals(0x1006, MsgTools.getID(f));
		assertArrayEquals(new byte[] { 1, 1 }, Arrays.copyOfRange(f, 22, 24));
		assertEquals(4097, MsgTools.getiRecverID(MsgTools.packegBellOnConfirm(4097, 8888, (short) 0)));
	}

	@Test
	public void framesCarryWhatTheyDeclareAndGoOutOnTheClientsChannel() {
		EmbeddedChannel wire = new EmbeddedChannel();
		MsgClientPrivate client = new MsgClientPrivate();
		client.mChannel = wire;
		MsgClientManager.getInstanse().setMsgClient(client);
		MsgTools.Deregister(4097);
		MsgTools.getInstanse().getPwrStatus(0, 4097, (byte) 0);
		assertEquals(20 + 2 + 4, ((byte[]) wire.readOutbound()).length); // command, manager id
		assertEquals(20 + 2 + 1, ((byte[]) wire.readOutbound()).length); // command, outlet
		assertEquals(20 + 2 + 1, MsgTools.delDevGroup(0, (byte) 1).length); // command, group
		assertEquals(20 + 2 + 1, MsgTools.SetRelateEnable(0, 4097, (byte) 1).length); // command, on or off
	}

	@Test
	public void oneReadMayHoldTwoFramesWhileShortOrCutOnesAreDropped() throws Exception {
		Device a = device(4097), b = device(4098);
		MsgClientPrivateHandler handler = new MsgClientPrivateHandler();
		byte[] first = rptName(4097, "NetA"), second = rptName(4098, "NetB");
		handler.channelRead0(null, ByteBuffer.allocate(first.length + second.length).put(first).put(second).array());
		assertEquals("NetA", a.rtp_name);
		assertEquals("NetB", b.rtp_name);
		byte[] other = rptName(4097, "Other");
		handler.channelRead0(null, Arrays.copyOf(other, other.length - 1));
		handler.channelRead0(null, Arrays.copyOf(other, 12));
		assertEquals("NetA", a.rtp_name);
	}

	@Test
	public void delDevRemovesEveryDeviceWithTheId() {
		device(0);
		device(0);
		device(5);
		DeviceManager.getInstanse().delDev(0);
		assertEquals(1, DeviceManager.getInstanse().size());
	}

	private static Device device(int sspid) {
		Device d = new Device();
		d.sspid = sspid;
		d.sn = "SN" + sspid;
		DeviceManager.getInstanse().add(d);
		return d;
	}

	/** A plug's GetRptSSID reply (0x1039: code, name) as it comes off the wire. */
	private static byte[] rptName(int plug, String name) {
		ByteBuffer b = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.put("STP".getBytes()).put((byte) 8).putInt(plug).putInt(0).putInt(0).putShort((short) 0);
		b.putShort((short) (5 + name.length())).putShort((short) 0x1039).putShort((short) 0);
		return b.put((byte) name.length()).put(name.getBytes()).array();
	}
}
