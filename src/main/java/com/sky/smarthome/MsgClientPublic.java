/*
 * Connects in two steps. First a blocking socket exchange with a dispatcher at the given address
 * registers the phone and stores the returned sstip_id as the manager's SSID. Only if that
 * succeeds does a Netty channel open to the fixed message server, and its listener marks the
 * connection and calls login once the channel is active. Registration sends the token and stored
 * username when logged in, otherwise the phone IMEI as a temporary user. stopConnect sets mStop,
 * which both steps check before going on.
 */
package com.sky.smarthome;

import android.util.Log;

import com.sky.smarthome.utils.AndroidPerference;
import com.sky.smarthome.utils.ByteArray;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.SocketChannelConfig;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.duohuo.dhroid.ioc.IocContainer;

public class MsgClientPublic extends MsgClientClass implements MsgClient {

	private boolean mStop = false;

	public MsgClientPublic() {
	}

	@Override
	public void stopConnect() {
		mStop = true;
		super.setConnected(false);
		if (mChannel != null) {
			mChannel.close();
			mChannel = null;
		}
	}

	public boolean connect(String ip, int port) {
		// Blocks the caller for the whole dispatcher round trip before any channel exists.
		boolean ret = connectDispatcher(ip, port);
		

		if (ret) {
			// The ip and port arguments reach only the dispatcher.
			connectAppServer(Constant.MSG_SERVER_HOST, Constant.MSG_SERVER_PORT);
		}
		
		// The result reflects only the dispatcher step; the message-server connect completes
		// later.
		return ret;
	}

	public void connectAppServer(String ip, int port) {
		Log.i("Netty", "connectServer " + ip + ":" + port);

		if (mStop) {
			super.setConnected(false);
			return;
		}

			mChannel = new NioSocketChannel();
			mChannel.pipeline().addFirst(new MsgClientPublicInitializer());
			MsgClientManager.getEventLoopGroup().register(mChannel);
			SocketChannelConfig config = (SocketChannelConfig) mChannel.config();
			config.setTcpNoDelay(true);

			mChannel.connect(new InetSocketAddress(ip, port)).addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture channelFuture) throws Exception {
					if (channelFuture.channel().isActive()) {
						MsgClientPublic.super.setConnected(true);
						login();
					} else {
						MsgClientPublic.super.setConnected(false);
					}
				}
			});

	}

	boolean connectDispatcher(String ip, int port) {
		boolean ret = false;
		Socket socket = null;
		try {
			socket = new Socket(ip, port);
			// setSoTimeout makes a blocking read throw after one second. Any exception that
			// reaches the catch below makes the result false.
			socket.setSoTimeout(1000);
			socket.setTcpNoDelay(true);
			socket.setReuseAddress(true);

			OutputStream mWrite = socket.getOutputStream();
			InputStream mRead = socket.getInputStream();

			// The logged-in path needs both ApplicationEx.hasLogin and a non-empty token; the
			// initial empty token falls through to IMEI registration.
			if(ApplicationEx.hasLogin&&MsgClientManager.getInstanse().getToken().length()>0){
				AndroidPerference mPerference = IocContainer.getShare().get(AndroidPerference.class);
				MsgTools.sendRegister(mWrite,0,(byte)MsgTools.sstip_user_type_em.SSTIP_USRTYPE_SKYWORTH.ordinal(),MsgClientManager.getInstanse().getToken(),mPerference.username);
			}else{
				MsgTools.sendRegister(mWrite,0,(byte)MsgTools.sstip_user_type_em.SSTIP_USRTYPE_TEMP.ordinal(),MsgTools.getPhoneIMEI(MsgClientManager.getContext()),MsgTools.getPhoneIMEI(MsgClientManager.getContext()));
			}
			

			// A stop requested during the send skips reading the reply and leaves the result
			// false.
			if (mStop) {
				super.setConnected(false);
			} else {

			byte[] reply = MsgTools.recv(mRead);
			if (reply != null) {
				ByteArray buff = new ByteArray(reply, MsgTools.HEAD_LENGTH);

				short id = buff.getShort();
				// register response
				if (id == MsgTools.RESP_MgrRegister) {
					ResponseRegister res = MsgTools.parseRegisterResponse(buff);
					// A non-zero code also clears ApplicationEx.hasLogin, so the next attempt
					// registers as a temporary user.
					if (res.code != 0) {
						ApplicationEx.hasLogin = false;						
						ret = false;
					} else {
						MsgClientManager.getInstanse().setSSID(res.sstip_id);
						ret = true;
					}
				}
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		// The socket is closed on every path. Any reply other than RESP_MgrRegister leaves the result
		// false.
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		return ret;
	}

	@Override
	public int getMsgClientType() {
		return Constant.PUBLIC_SERVER;
	}

}
