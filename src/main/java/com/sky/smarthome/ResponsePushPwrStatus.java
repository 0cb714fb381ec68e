/*
 * Pushed power state, tagged with the outlet type byte.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponsePushPwrStatus extends ResponseCommon {
	byte type; // 0:普通，1：USB
	public boolean state;
}
