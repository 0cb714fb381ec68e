package com.pelrivel.ucloud;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UCloudBaseResponse {
	public int httpStatus = -1;
	public String base64Str = "";
	public String jsonStr = "";
	// transient: never in the JSON, and Gson is not to look into Bitmap's fields
	public transient Bitmap bitmap = null;

	@Expose
	public int status = -1;
	/** The server's error_msg (sent on failure). */
	@Expose
	@SerializedName("error_msg")
	public String msg = "";
	public String error_code = "";

	@Override
	public String toString() {
		String retStr = "";
		retStr += "httpStatus: " + this.httpStatus + "\n";
		retStr += "status: " + this.status + "\n";
		retStr += "msg: " + this.msg + "\n";
		retStr += "error_code: " + this.error_code + "\n";
		return retStr;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
