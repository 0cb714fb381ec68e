/*
 * Holds the fields of a login reply. reqStr has Gson fill the public fields, named as the JSON
 * keys, from the decoded body. Each starts as "", so a key absent from the reply leaves "" rather
 * than null.
 */
package com.pelrivel.ucloud.response;

import com.pelrivel.ucloud.UCloudBaseResponse;

public class LoginResponse extends UCloudBaseResponse {
	public String access_token = "";
	public String secret_key = "";
	public String portrait_id = "";
	public String ttl = "";
	public String getAccess_token() {
		return access_token;
	}
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	public String getSecret_key() {
		return secret_key;
	}
	public void setSecret_key(String secret_key) {
		this.secret_key = secret_key;
	}
	public String getPortrait_id() {
		return portrait_id;
	}
	public void setPortrait_id(String portrait_id) {
		this.portrait_id = portrait_id;
	}
	
	public String getTtl() {
		return ttl;
	}
	public void setTtl(String ttl) {
		this.ttl = ttl;
	}
	
	@Override
	public String toString() {
		// Adds one "name: value" line per login field after the base class text, with ttl listed
		// before portrait_id.
		String retStr = super.toString();
		retStr += "access_token: " + access_token + "\n";
		retStr += "secret_key: " + secret_key + "\n";
		retStr += "ttl: " + ttl + "\n";
		retStr += "portrait_id: " + portrait_id + "\n";
		return retStr;
	}
}
