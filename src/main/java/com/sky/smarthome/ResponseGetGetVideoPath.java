/*
 * Response carrying a single video path string.
 */
package com.sky.smarthome;

import com.sky.smarthome.msg.ResponseCommon;

class ResponseGetGetVideoPath extends ResponseCommon {
	String path;
}
