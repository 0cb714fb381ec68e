/*
 * Registration body: account, the encoded password, the stored device id and the SMS code. There
 * is no excute override, so the base POST with a plain UCloudBaseResponse result is used.
 */
package com.pelrivel.ucloud.request;

import com.google.gson.annotations.Expose;
import com.pelrivel.ucloud.UCloudBaseRequest;

public class RegisterRequest extends UCloudBaseRequest {
	@Expose
	public String account = "";
	@Expose
	public String password = "";
	@Expose
	public String deviceid = "";
	@Expose
	public String code = "";

	@Override
	public String toString() {
		String retStr = "";
		retStr += "account: " + this.account + "\n";
		retStr += "password: " + this.password + "\n";
		retStr += "deviceid: " + this.deviceid + "\n";
		retStr += "code: " + this.code + "\n";
		return retStr;
	}


}
