/*
 * Plain record of id, devid, ip, port, sn and name.
 */
package com.sky.smarthome;

public class Dev {
	public Long id;
	
	public int devid;
	public String ip;
	public String port;
	public String sn;
	public String name;
}
