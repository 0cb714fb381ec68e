/*
 * Netty's byte-array decoder marked sharable, so one instance can join many pipelines.
 */
package com.sky.smarthome.msg;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

@ChannelHandler.Sharable
public class ByteArrayDecoder2 extends ByteArrayDecoder {
}
