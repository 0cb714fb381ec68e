/*
 * Extends Perference with public fields for username, password, ids, portrait id and firstStart,
 * defaulting to empty or zero.
 */
package com.sky.smarthome.utils;

import net.duohuo.dhroid.util.Perference;

public class AndroidPerference extends  Perference {
	public String username = "";
	public String password = "";
	public int id;
	public int sspid;
	public String portrait_id;
	public int firstStart = 0;
}
