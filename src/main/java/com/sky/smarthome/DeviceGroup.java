/*
 * Plain holder for a device group: a one-byte id and a display name.
 */
package com.sky.smarthome;

class DeviceGroup{
	byte id;
	String name;
}
