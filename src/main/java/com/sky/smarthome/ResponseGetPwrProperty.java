/*
 * Response describing a power device: code, host, type, serial, and USB and main power states.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseGetPwrProperty extends ResponseCommon {
	short code;

	String host;

	short type;

	String sn;

	boolean usb_pwr_status;
	boolean pwr_status; // true on//false off

}
