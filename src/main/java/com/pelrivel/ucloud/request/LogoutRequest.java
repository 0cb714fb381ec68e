/*
 * Logout carries only the access_token header set by SkyUCloudAPI.logout. excute sends it as a GET
 * through UCloudHttp.getStr instead of the base POST, and does not clear
 * SkyUCloudAPI.mAccessToken.
 */
package com.pelrivel.ucloud.request;

import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.UCloudBaseResponse;
import com.pelrivel.ucloud.utils.UCloudHttp;

public class LogoutRequest extends UCloudBaseRequest {

	@Override
	public String toString() {
		String retStr = "";
		retStr += "header: " + "access_token:" + SkyUCloudAPI.mAccessToken + "\n";
		return retStr;
	}
	
	@Override
	public UCloudBaseResponse excute() {
		return UCloudHttp.getStr(this,
				UCloudBaseResponse.class);
	}
}
