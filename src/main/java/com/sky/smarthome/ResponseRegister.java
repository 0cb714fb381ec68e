/*
 * Response carrying the sstip id assigned by registration.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseRegister extends ResponseCommon {
	int sstip_id;
}
