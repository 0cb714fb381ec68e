/*
 * Login body plus the step that stores the session. excute posts the request, then copies
 * access_token and secret_key from the LoginResponse into SkyUCloudAPI's static fields. Requests
 * built afterwards by any SkyUCloudAPI instance therefore send the new token.
 */
package com.pelrivel.ucloud.request;

import com.google.gson.annotations.Expose;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.response.LoginResponse;
import com.pelrivel.ucloud.utils.UCloudHttp;

public class LoginRequest extends UCloudBaseRequest {
	@Expose
	public String account = "";
	@Expose
	public String password = "";
	@Expose
	public String ttype = "";
	@Expose
	public String ostype = "";
	@Expose
	public String osversion = "";
	@Expose
	public String t_company = "";
	@Expose
	public String deviceid = "";
	@Expose
	public String mac = "";
	/**
	 * SkyUCloudAPI.login never assigns code, so it is sent with its default value.
	 */
	@Expose
	public String code = "";

	@Override
	public LoginResponse excute() {
		LoginResponse response = (LoginResponse) UCloudHttp.postStr(this,
				LoginResponse.class);
		// Assigned unconditionally once the post returns, whatever status the response reports.
		SkyUCloudAPI.mAccessToken = response.access_token;
		SkyUCloudAPI.mSecretKey = response.secret_key;
		return response;
	}
	@Override
	public String toString() {
		String retStr = "";
		retStr += "account: " + this.account + "\n";
		retStr += "password: " + this.password + "\n";
		return retStr;
	}
}
