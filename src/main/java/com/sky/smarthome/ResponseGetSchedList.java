/*
 * Response holding schedule jobs, split into a main list and a USB list.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

import java.util.List;

class ResponseGetSchedList  extends ResponseCommon {
	byte SchedTotal;
	List<Job> list;
	List<Job> usbList;
}
