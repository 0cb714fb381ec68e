/*
 * Holds a client version number with its url and desc.
 */
package com.sky.smarthome;

public class ClientVersionInfo {

	public double version; //!<<最新版本号
	public String url;
	public String desc;
}
