/*
 * Plain holder of one schedule entry's fields, with no behaviour of its own.
 */
package com.sky.smarthome;

class SchedInfo{
	byte seq;
	int date;
	int monthMask;
	byte week;
	byte repeatMode;
	int openTime;
	int closeTime;
	byte operation;
	byte enable ;
	byte PwrType;	// SSTIP_PWRTYPE_AC	 SSTIP_PWRTYPE_USB0
}
