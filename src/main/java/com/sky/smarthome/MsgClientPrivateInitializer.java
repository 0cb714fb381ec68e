/*
 * Builds a private-server channel's pipeline when the channel registers. MsgClientPrivate creates
 * one initializer per connect, so its decoder, encoder and handler belong to that channel.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ByteArrayDecoder2;
import com.sky.smarthome.msg.ByteArrayEncoder2;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

public class MsgClientPrivateInitializer extends ChannelInitializer<SocketChannel> {

	private final ByteArrayDecoder2 DECODER = new ByteArrayDecoder2();
	private final ByteArrayEncoder2 ENCODER = new ByteArrayEncoder2();
	private final MsgClientPrivateHandler CLIENT_HANDLER = new MsgClientPrivateHandler();

	
	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();
		// Reader idle after 40 s, writer idle off, all idle after 30 s (seconds by default); the
		// handler acts on these events.
		pipeline.addLast(new IdleStateHandler(40, 0, 30));	
		pipeline.addLast(DECODER);
		pipeline.addLast(ENCODER);
		
		
		
		pipeline.addLast(CLIENT_HANDLER);
	}
	
}
