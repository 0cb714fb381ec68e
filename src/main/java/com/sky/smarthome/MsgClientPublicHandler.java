/*
 * Handles the public message-server channel. Decoded frames are split into header-plus-data
 * messages for MsgTools.handleRecvMsg. A 30-second all-idle timeout sends a watch-link message
 * with 8888 whatever the login state, and 40 seconds without reads closes the channel. A close
 * ends in channelInactive, which marks devices offline, broadcasts UPDATE_ALL, flags the client
 * disconnected and calls the connection manager's startConnect.
 */
package com.sky.smarthome;

import android.content.Intent;
import android.util.Log;

import com.sky.smarthome.utils.ByteArray;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import com.sky.smarthome.utils.ByteTools;

@ChannelHandler.Sharable
public class MsgClientPublicHandler extends SimpleChannelInboundHandler<byte[]>{


	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause){
		ctx.disconnect();
		ctx.close();
		Log.i("Netty", "exceptionCaught!");
	}
	
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			
			IdleStateEvent e = (IdleStateEvent) evt;
			if (e.state() == IdleState.READER_IDLE) {
				System.out.println("READER_IDLE 读超时");
				
				ctx.disconnect();
				ctx.close();
			} else if (e.state() == IdleState.WRITER_IDLE) {
				System.out.println("WRITER_IDLE 写超时");
			} else if (e.state() == IdleState.ALL_IDLE) {
				System.out.println("ALL_IDLE 总超时");
				ctx.writeAndFlush(MsgTools.sendWatchLink(MsgClientManager.getInstanse().getSSID(),8888));
			}
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		ctx.disconnect();
		ctx.close();
		Log.i("Netty", "channelInactive!");
		
		MsgTools.setAll(DeviceManager.getInstanse().getAll(), false);		
		
		MsgTools.sendMsg(0, MsgTools.UPDATE_ALL,null);

		
		// The reconnect below has no stop check, so a client closed by stopConnect still leads to
		// startConnect.
		MsgClient mClient = MsgClientManager.getInstanse().getMsgClient();
		if(mClient != null){
			mClient.setConnected(false);
		}
		
		
		ApplicationEx. mConnectionManager.startConnect();//掉线重连接
		
	}
	
	
	
	// A frame may hold several messages, each a 20-byte header followed by its data
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, byte[] data) throws Exception {
		
		if (data.length < MsgTools.HEAD_LENGTH) {	
			return;
		}
		
		byte[] buffer = data.clone();
		
		short datelength = MsgTools.getDataLength(buffer);
		if (datelength < 0) {
			return;
		}
		
		int i = MsgTools.HEAD_LENGTH + datelength;

		// dLen is the full size of the current message. The loop runs while the working copy,
		// which keeps the frame's length, can hold it.
		int dLen = MsgTools.HEAD_LENGTH + datelength;
		while (buffer.length >= dLen) {

			// An invalid message is logged and skipped and parsing moves on, where the private
			// handler would stop.
			if (MsgTools.isValid(buffer, buffer.length)) {
				int iRecverID = ByteTools.toInt(buffer, 4);
				short seq = ByteTools.toShort(buffer, 16);
				ByteArray payload = new ByteArray(buffer, MsgTools.HEAD_LENGTH);
				
				short id = payload.getShort();	
				
				handleRecvMsg(id,iRecverID,seq,payload,ctx);
				
			} else {
				Log.i("Netty","error formate data!");
			}
			
			// Take a 30-byte frame holding one message with 4 data bytes plus 6 trailing bytes: i
			// = 24, and 24 + 20 > 30 returns without reading the trailing bytes.
			if (i + MsgTools.HEAD_LENGTH > data.length) {
				return;
			}
			
			System.arraycopy(data, i, buffer, 0, MsgTools.HEAD_LENGTH);
			datelength = MsgTools.getDataLength(buffer);			
			dLen = MsgTools.HEAD_LENGTH + datelength;
			// A negative length or a message running past the end of the frame drops the rest of
			// the frame.
			if (datelength < 0 || i + dLen > data.length) {
				return;
			}
			
			System.arraycopy(data, i + MsgTools.HEAD_LENGTH, buffer, MsgTools.HEAD_LENGTH, datelength);		
			i += dLen;

		}
	}
	
	public void showPicture(final String url) {
		if (MsgClientManager.getContext()!=null) {
			Intent intent = new Intent();
			// NEW_TASK is needed to start an activity from a Context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("URL", url);
			intent.setClass(MsgClientManager.getContext(), DialogActivity.class);
			MsgClientManager.getContext().startActivity(intent);
		}

	}

	public void showPopLayout(final String url) {
		AlertDialogActivity dialog = new AlertDialogActivity(ApplicationEx.getInstance());
		dialog.show();
		
	}
	
	void handleRecvMsg(short id,int iRecverID,short seq,ByteArray payload,ChannelHandlerContext ctx) {
		
		MsgTools.handleRecvMsg(id,iRecverID,seq,payload,ctx);
		
	}
	
}
