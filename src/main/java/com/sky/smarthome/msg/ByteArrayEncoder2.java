/*
 * Netty's byte-array encoder marked sharable, so one instance can join many pipelines.
 */
package com.sky.smarthome.msg;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

@ChannelHandler.Sharable
public class ByteArrayEncoder2 extends ByteArrayEncoder {
}
