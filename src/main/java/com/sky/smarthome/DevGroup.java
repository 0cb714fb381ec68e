package com.sky.smarthome;

class DevGroup{
	byte id;
	String name;
}
