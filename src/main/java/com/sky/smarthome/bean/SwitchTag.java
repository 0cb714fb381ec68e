/*
 * Plain data holder pairing an int position with a boolean state.
 */
package com.sky.smarthome.bean;

public class SwitchTag {
	public int position;
	public boolean state;
}
