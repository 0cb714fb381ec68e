/*
 * Response holding one device's attributes: id, MAC, type, serial, status and versions.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseGetDevAttr extends ResponseCommon {
	int sstip_id;
	String mac;
	byte type;
	String sn;
	byte status;
	short soft_version;
	short hardware_version;
}
