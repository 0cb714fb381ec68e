/*
 * Response carrying one short Type value.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseGetRelateType extends ResponseCommon {
	short Type;
}
