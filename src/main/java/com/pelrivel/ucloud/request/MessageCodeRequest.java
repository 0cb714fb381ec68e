/*
 * SMS code request body: phone and code_type, where code_type is the name of a
 * SkyUCloudAPI.ReqSMSType constant such as "register".
 */
package com.pelrivel.ucloud.request;

import com.google.gson.annotations.Expose;
import com.pelrivel.ucloud.UCloudBaseRequest;

public class MessageCodeRequest extends UCloudBaseRequest {
	@Expose
	public String phone = "";
	@Expose
	public String code_type = "";

	@Override
	public String toString() {
		String retStr = "";
		retStr += "phone: " + this.phone + "\n";
		retStr += "code_type: " + this.code_type + "\n";
		return retStr;
	}
}
