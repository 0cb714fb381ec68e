/*
 * Response carrying the receiver id returned after adding devices.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseAddDevs  extends ResponseCommon {
	int iRecverID;
}
