/*
 * Response reporting a connection status value for a device's ssid.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseDevConnectStatus extends ResponseCommon {

	int ssid;
	short status;
}
