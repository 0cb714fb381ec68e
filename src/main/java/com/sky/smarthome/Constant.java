/*
 * Shared network settings and message codes for discovery and server connections.
 */
package com.sky.smarthome;

public class Constant {
	
	/**
	 * ConnectionManager binds its receive socket to this port and sends discovery packets to
	 * MULTICAST_SEND_PORT at MULTICAST_IP.
	 */
	public final static int MULTICAST_PORT = 8285;
	public static String MULTICAST_IP = "255.255.255.255";
	public final static int MULTICAST_SEND_PORT = 8284;
	
	/**
	 * Values compared with MsgClient.getMsgClientType to tell the dispatcher connection from a
	 * local server connection.
	 */
	public final static int PUBLIC_SERVER = 0;
	public final static int PRIVATE_SERVER = 1;
	
	public final static int CONFIG_AGAIN = 0x01;
	public final static int CONFIG_STOP = 0x02;
	public final static int FINISH = 0xff;
	
	public static final int AIRQUALITYMESSAGE = -1000;
	public static final int BIND_VIEW = -1001;
	public static final int SHOW_IMAGE = 0;
	
	public static String DISPATCHER_HOST = "outlet.smartplug.example";
	public static int DISPATCHER_PORT = 20713;
	public static String MSG_SERVER_HOST = "msg-server.example";
	public static int MSG_SERVER_PORT = 20714;

	public static String SMARTCONFIG_IP = "230.7.1.6";
	public static int SMARTCONFIG_PORT = 22222;
	public static int SMARTCONFIG_TIMEOUT = 90000;

	public static String ApkUpgradeURL= "http://update.smartplug.example/oms/phone/clientVersion.action?softName=powerplug";
	
}
