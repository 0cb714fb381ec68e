/*
 * Profile update body with gender, birthday and nickname, sent with the access_token header;
 * excute posts it and casts the reply to UpdateUserInfoResponse. Unlike the other request classes,
 * these fields start as null. Gson by default leaves null fields out of the JSON, so passing null
 * for one omits that key instead of sending an empty value.
 */
package com.pelrivel.ucloud.request;

import com.google.gson.annotations.Expose;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.response.UpdateUserInfoResponse;
import com.pelrivel.ucloud.utils.UCloudHttp;

public class UpdateUserInfoRequest extends UCloudBaseRequest {
	@Expose
	public String gender;
	@Expose
	public String birthday;
	@Expose
	public String nickname;
	
	@Override
	public String toString() {
		String retStr = "";
		retStr += "header: " + "access_token:" + SkyUCloudAPI.mAccessToken + "\n";
		retStr += "gender:" + gender + "\n";
		retStr += "birthday:" + birthday + "\n";
		retStr += "nickname:" + nickname + "\n";		
		return retStr;
	}
	
	@Override
	public UpdateUserInfoResponse excute() {
		return (UpdateUserInfoResponse) UCloudHttp.postStr(this,
				UpdateUserInfoResponse.class);
	}
	
}
