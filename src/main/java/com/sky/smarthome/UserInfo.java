/*
 * Plain public holder for a user's profile fields, with no behaviour.
 */
package com.sky.smarthome;

public class UserInfo {
	public String nickname;
	public String birthday;
	public String gender;
	public String portrait_id;
}
