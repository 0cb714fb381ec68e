/*
 * Holds a PNG image to upload: data has the bytes, contentLength their count as text and
 * contentType the MIME type. None of these fields is @Expose, so the JSON body leaves them out,
 * and excute hands data separately to the three-argument UCloudHttp.postStr.
 */
package com.pelrivel.ucloud.request;

import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.response.PortraitUploadResponse;
import com.pelrivel.ucloud.utils.UCloudHttp;

public class PortraitUploadRequest extends UCloudBaseRequest {
	/**
	 * Text form of data.length, set by SkyUCloudAPI.uploadPortrait; it is not recomputed if data
	 * is replaced.
	 */
	public String contentLength;
	public String contentType;
	public byte[] data;
	
	@Override
	public String toString() {
		String retStr = "";
		retStr += "header: " + "access_token:" + SkyUCloudAPI.mAccessToken + "\n";
		retStr += "contentLength:" + contentLength + "\n";
		retStr += "contentType:" + contentType + "\n";
		return retStr;
	}
	
	@Override
	public PortraitUploadResponse excute() {
		return (PortraitUploadResponse) UCloudHttp.postStr(this, data, PortraitUploadResponse.class);
	}
}
