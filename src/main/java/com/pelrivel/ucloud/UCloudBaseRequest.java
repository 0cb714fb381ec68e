/*
 * Base of every account-server request. Subclasses add @Expose fields for the body; genJsonStr
 * turns them into jsonStr and base64Str and fetches an HttpClient for url; excute then sends the
 * request through UCloudHttp. Headers such as access_token live apart from the body, in
 * httpHeaderMap.
 */
package com.pelrivel.ucloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrivel.ucloud.utils.UCloudHttp;
import com.pelrivel.ucloud.utils.UCloudUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class UCloudBaseRequest {
	public String url = "";
	public Map<String, String> httpHeaderMap;
	public HttpClient httpClient;
	public HttpRequestBase httpRequest;
	public String jsonStr = "";
	public String base64Str = "";
	static Gson gson;

	public void genJsonStr(boolean isEncode, boolean isBase64) {
		if (null == gson) {
			gson = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation()
					.setVersion(1.0).create();
		}
		this.jsonStr = gson.toJson(this);
		if (isBase64) {
			this.base64Str = UCloudUtils.encodeReqStr(this.jsonStr, null, isEncode);
		} else {
			this.base64Str = this.jsonStr;
		}
		this.httpClient = UCloudHttp.getHttpClient(this.url);
	}

	public void setHeader(String key, String value) {
		if (null == httpHeaderMap) {
			httpHeaderMap = new HashMap<String, String>();
		}
		httpHeaderMap.put(key, value);
	}
	
	/**
	 * By default a POST whose reply is parsed into UCloudBaseResponse; subclasses override this to
	 * use GET or a typed response.
	 */
	public UCloudBaseResponse excute() {
		return UCloudHttp.postStr(this,
				UCloudBaseResponse.class);
	}

	@Override
	public String toString() {
		return "";
	}
}
