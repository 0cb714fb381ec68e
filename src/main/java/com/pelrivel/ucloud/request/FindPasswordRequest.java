/*
 * Body of the password-reset call built by SkyUCloudAPI.findPassword: phone, SMS code and the
 * already-encoded new password, each serialized because it is @Expose.
 */
package com.pelrivel.ucloud.request;

import com.google.gson.annotations.Expose;
import com.pelrivel.ucloud.UCloudBaseRequest;

public class FindPasswordRequest extends UCloudBaseRequest {
	@Expose
	public String phone = "";
	@Expose
	public String code = "";
	@Expose
	public String password = "";

	@Override
	public String toString() {
		String retStr = "";
		retStr += "phone: " + this.phone + "\n";
		retStr += "code: " + this.code + "\n";
		retStr += "password: " + this.password + "\n";
		return retStr;
	}
}
