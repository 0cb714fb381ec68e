/*
 * Response holding a device list with its total device count.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

import java.util.List;

class ResponseGetDevList extends ResponseCommon {
	byte dev_total;
	List<DevInfo> list;
}
