/*
 * Response carrying a single power status byte.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseGetPwrStatus  extends ResponseCommon {
	byte pwr_status; // 0:关，1：开
	
}
