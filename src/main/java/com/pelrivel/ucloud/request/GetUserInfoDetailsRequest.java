/*
 * Carries no body fields; the access_token header identifies the user. excute sends a GET through
 * UCloudHttp.getStr and casts the result to GetUserInfoResponse. toString shows the current static
 * token, not the header value captured when the request was built.
 */
package com.pelrivel.ucloud.request;

import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.response.GetUserInfoResponse;
import com.pelrivel.ucloud.utils.UCloudHttp;

public class GetUserInfoDetailsRequest extends UCloudBaseRequest {

	@Override
	public String toString() {
		String retStr = "";
		retStr += "header: " + "access_token:" + SkyUCloudAPI.mAccessToken + "\n";
		return retStr;
	}
	
	@Override
	public GetUserInfoResponse excute() {
		return (GetUserInfoResponse) UCloudHttp.getStr(this,
				GetUserInfoResponse.class);
	}
}
