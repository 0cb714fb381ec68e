/*
 * Opens a Netty channel to the given address on MsgClientManager's event loop group, with a
 * pipeline from MsgClientPrivateInitializer. connect returns as soon as the attempt starts. Its
 * listener records the result with setConnected and calls registerTmp on success. stopConnect sets
 * mStop, which MsgClientPrivateHandler reads so that it does not reconnect.
 */
package com.sky.smarthome;

import android.util.Log;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.SocketChannelConfig;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public class MsgClientPrivate extends MsgClientClass implements MsgClient{

	// Read by MsgClientPrivateHandler on the channel's thread: a stopped client is not reconnected.
	volatile boolean mStop = false;
	
    public MsgClientPrivate() {
    }
  
	@Override
	public void stopConnect(){
		// Set before the close below so that the channelInactive the close triggers already reads
		// true; connect does not clear it.
		mStop = true;
		super.setConnected(false);
		if (mChannel!=null) {
			mChannel.close();
			mChannel = null;
		}
		
	}
	
	@Override
	public boolean connect(String ip,int port) {
		
		// A null address or non-positive port fails at once, before startConnect.
		if (null==ip||port<=0){
			setConnected(false);
			return false;
		}
		
		super.startConnect();
		
		Log.i("Netty","MsgClientPrivate connectServer"+ip+":"+port);
		 
		mChannel = new NioSocketChannel();
		// Registering the channel makes Netty call the initializer, which adds the idle, codec and
		// handler stages.
		mChannel.pipeline().addFirst(new MsgClientPrivateInitializer());
		MsgClientManager.getEventLoopGroup().register(mChannel);
		SocketChannelConfig config = (SocketChannelConfig) mChannel.config();
		config.setTcpNoDelay(true);

		mChannel.connect(new InetSocketAddress(ip, port)).addListener(new ChannelFutureListener() {

			@Override
			public void operationComplete(ChannelFuture channelFuture) throws Exception {
				if (channelFuture.channel().isActive()) {
					MsgClientPrivate.super.setConnected(true);
					registerTmp((byte)0);
				}else{
					MsgClientPrivate.super.setConnected(false);
				}
			}
		});
		
		
		return true;
	}
	
	@Override
	public int getMsgClientType() {
		return Constant.PRIVATE_SERVER;
	}
	
}
