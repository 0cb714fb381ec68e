/*
 * Plain public-field holder of byte, short, int and String values, with no behaviour.
 */
package com.sky.smarthome.msg;

public class ResponseFindDev {
	public byte DevType;
	public short id;
	public short code;
	public int SSTPID;
	public String SN;
	public short HwVer;
	public short SwVer;
	public String host;
}
