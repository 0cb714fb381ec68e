/*
 * Plain public-field holder of two shorts, a byte and a host string.
 */
package com.sky.smarthome.msg;

public class ResponseFindTransit {
	public short code;
	public short id;
	public byte DevType;
	public String host;
}
