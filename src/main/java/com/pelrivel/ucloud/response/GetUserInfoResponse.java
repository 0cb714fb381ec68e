/*
 * Holds the nickname, birthday and gender parsed from the user-info reply, with getters. toString
 * adds each one as its own "name: value" line after the base response's text.
 */
package com.pelrivel.ucloud.response;

import com.pelrivel.ucloud.UCloudBaseResponse;

/**
 * Fields the server leaves out stay null, as in UserInfo.
 */
public class GetUserInfoResponse extends UCloudBaseResponse {
	public String nickname;
	public String birthday;
	public String gender;

	public String getNickname() {
		return nickname;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	@Override
	public String toString() {
		String retStr = super.toString();
		retStr += "nickname: " + nickname + "\n";
		retStr += "birthday: " + birthday + "\n";
		retStr += "gender: " + gender + "\n";
		return retStr;
	}
}
