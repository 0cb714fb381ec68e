/*
 * Asks for one portrait by portrait_id, the only body field, with the access_token header
 * attached; excute posts it and casts the reply to PortraitDownloadResponse. toString shows the
 * current static token, not the header value stored when the request was built.
 */
package com.pelrivel.ucloud.request;

import com.google.gson.annotations.Expose;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.response.PortraitDownloadResponse;
import com.pelrivel.ucloud.utils.UCloudHttp;

public class PortraitDownloadRequest extends UCloudBaseRequest {
	@Expose
	public String portrait_id = "";

	@Override
	public PortraitDownloadResponse excute() {
		return (PortraitDownloadResponse) UCloudHttp.postStr(this,
				PortraitDownloadResponse.class);
	}

	@Override
	public String toString() {
		String retStr = "";
		retStr += "header: " + "access_token:" + SkyUCloudAPI.mAccessToken + "\n";
		retStr += "portrait_id: " + this.portrait_id + "\n";
		return retStr;
	}

}
