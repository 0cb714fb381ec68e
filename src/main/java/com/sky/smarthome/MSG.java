/*
 * Holds a byte array together with a separately kept int length.
 */
package com.sky.smarthome;

class MSG {
	int len;
	byte[] msg;
}
