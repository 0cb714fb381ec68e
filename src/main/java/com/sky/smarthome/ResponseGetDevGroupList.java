/*
 * Response holding a device group list with its total count.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

import java.util.List;

class ResponseGetDevGroupList extends ResponseCommon {
	byte group_total;
	List<DeviceGroup> list;
}
