/*
 * Adds further byte and short fields to ResponseCommon, with no behaviour of its own.
 */
package com.sky.smarthome.msg;

public class ResponsePM extends ResponseCommon
{	
	public byte tv;
	public byte rh;
	public short pm25;
	public short aqi;
	
	public short hcho;
	
	public byte tv2;
	public byte rh2;
	public short pm253;
	public short aqi3;
}
