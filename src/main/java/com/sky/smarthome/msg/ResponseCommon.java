/*
 * Plain public-field holder with no behaviour; ResponsePM extends it.
 */
package com.sky.smarthome.msg;

public class ResponseCommon {
	public int iRecverID;
	public int iRecverIDTmp;
	public short code;
	public short id;
	public short seq;
}
