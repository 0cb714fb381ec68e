package com.pelrivel.ucloud;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

public class UCloudBaseResponse {
	public int httpStatus = -1;
	public String base64Str = "";
	public String jsonStr = "";
	public Bitmap bitmap = null;

	@Expose
	public int status = -1;
	@Expose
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
