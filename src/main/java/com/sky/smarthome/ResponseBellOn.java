/*
 * Response for a bell event, holding two IPs, video and image paths, and a URL.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseBellOn  extends ResponseCommon {
	int outerIp;
	int innerIp;
	String videoPath;
	String imgPath;
	public String url;

}
