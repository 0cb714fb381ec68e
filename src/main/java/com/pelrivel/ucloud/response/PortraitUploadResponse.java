/*
 * Carries a portrait_id field beside the status and text fields every response inherits.
 */
package com.pelrivel.ucloud.response;

import com.pelrivel.ucloud.UCloudBaseResponse;

public class PortraitUploadResponse extends UCloudBaseResponse {
	public String portrait_id = "";
	public String getPortrait_id() {
		return portrait_id;
	}
	public void setPortrait_id(String portrait_id) {
		this.portrait_id = portrait_id;
	}
	
}
