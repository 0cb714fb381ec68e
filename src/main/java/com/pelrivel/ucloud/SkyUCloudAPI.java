/*
 * Builds ready-to-send account-server requests. Each public method creates a request object, fills
 * its fields and headers, sets its url from this instance's server base, and calls genJsonStr,
 * which snapshots the body and picks an HTTP client; the caller then runs excute on the returned
 * object. Device id, MAC address, access token and secret key are static, so every instance shares
 * them. The token is read when a request is built, so requests built before LoginRequest.excute
 * stores a new token still carry the earlier one. Passwords go through UCloudPwdEnc.enc before
 * they are put on a request.
 */
package com.pelrivel.ucloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.pelrivel.ucloud.request.FindPasswordRequest;
import com.pelrivel.ucloud.request.GetUserInfoDetailsRequest;
import com.pelrivel.ucloud.request.LoginRequest;
import com.pelrivel.ucloud.request.LogoutRequest;
import com.pelrivel.ucloud.request.MessageCodeRequest;
import com.pelrivel.ucloud.request.PortraitDownloadRequest;
import com.pelrivel.ucloud.request.PortraitUploadRequest;
import com.pelrivel.ucloud.request.RegisterRequest;
import com.pelrivel.ucloud.request.UpdateUserInfoRequest;
import com.pelrivel.ucloud.utils.UCloudPwdEnc;
import com.pelrivel.ucloud.utils.WeDevice;

import java.io.ByteArrayOutputStream;

public class SkyUCloudAPI {
	/**
	 * Written by LoginRequest.excute from the login response; nothing in this class reads it.
	 */
	public static String mSecretKey = "";
	static String mDeviceId = "";
	/**
	 * Shared by all instances and set by LoginRequest.excute or setAccessToken; each builder
	 * copies its current value into the access_token header.
	 */
	public static String mAccessToken = "";
	static String mMacAddress = "";
	/**
	 * The constant's name is sent as code_type, so register sends "register" and findpwd sends
	 * "findpwd".
	 */
	public static enum ReqSMSType {
		register, findpwd
	}

	/** The account server's base URL (ends with '/'); each SkyUCloudAPI built afterwards takes it. */
	public static String mServerUrl = "https://api.example:8443/";

	/**
	 * Copied from mServerUrl when the instance is created, so changing mServerUrl later affects
	 * only instances built afterwards; setServerHostAndPort replaces it for this instance alone.
	 */
	String mServer = mServerUrl;
	private String contentType = "image/png";

	public SkyUCloudAPI(Context context) {
		// Device id and MAC are static, so only the first instance, or one created while they hold
		// fewer than two characters, asks WeDevice for them; later instances reuse the stored
		// values.
		if (null == mDeviceId || mDeviceId.length() < 2) {
			mDeviceId = WeDevice.hashId(context);
		}
		if (null == mMacAddress || mMacAddress.length() < 2) {
			mMacAddress = WeDevice.macAddress(context);
		}
	}

	public void setServerHostAndPort(String host, int port) {
		mServer = "https://" + host + ":" + port + "/";
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public void setDeviceId(String deviceId) {
		// Changes the id that every later register and login request sends, for all instances.
		mDeviceId = deviceId;
	}

	public String getDeviceId(String deviceId) {
		return mDeviceId;
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param account
	 * @return
	 */
	public MessageCodeRequest getMessageCode(String account, ReqSMSType codeType) {
		MessageCodeRequest request = new MessageCodeRequest();
		request.url = mServer + "/ucloud/https/encrypt/vcode/get_message_code.do";
		request.phone = account;
		// Passing null for codeType throws NullPointerException here, before any request is built.
		request.code_type = codeType.toString();
		request.genJsonStr(false, true);
		return request;
	}

	/**
	 * 找回密码
	 * 
	 * @param account
	 * @param password
	 * @param code
	 * @return
	 */
	public FindPasswordRequest findPassword(String account, String password, String code) {
		FindPasswordRequest request = new FindPasswordRequest();
		request.url = mServer + "/ucloud/https/encrypt/pwd/find_password.do";
		request.phone = account;
		// The request stores only the encoded form; register and login encode the same way.
		request.password = UCloudPwdEnc.enc(password);
		request.code = code;
		request.genJsonStr(false, true);
		return request;
	}

	/**
	 * 注册
	 * @param account
	 * @param password
	 * @param code
	 * @return
	 */
	public RegisterRequest register(String account, String password, String code) {
		RegisterRequest request = new RegisterRequest();
		request.url = mServer + "/ucloud/https/encrypt/reg/register.do";
		request.account = account;
		request.password = UCloudPwdEnc.enc(password);
		request.deviceid = mDeviceId;
		request.code = code;
		request.genJsonStr(false, true);
		return request;
	}

	/**
	 * 登录
	 * @param account
	 * @param password
	 * @return
	 */
	public LoginRequest login(String account, String password) {
		LoginRequest request = new LoginRequest();
		request.url = mServer + "/ucloud/https/encrypt/login/login.do";
		request.account = account;
		request.password = UCloudPwdEnc.enc(password);
		// Besides the credentials, the body carries device identity: the stored device id and MAC,
		// fixed OS and terminal type strings, and the Android release and manufacturer taken from
		// Build.
		request.deviceid = mDeviceId;
		request.mac = mMacAddress;
		request.ostype = "ANDROID";
		request.ttype = "PHONE";
		request.osversion = android.os.Build.VERSION.RELEASE;
		request.t_company = android.os.Build.MANUFACTURER;
		request.genJsonStr(false, true);
		return request;
	}

	/**
	 * 注销
	 * @return
	 */
	public LogoutRequest logout() {
		LogoutRequest request = new LogoutRequest();
		request.url = mServer + "/ucloud/https/encrypt/login/logout.do";
		request.setHeader("access_token", mAccessToken);
		request.genJsonStr(false, true);
		return request;
	}

	/**
	 * 头像下载
	 * @param portrait_id
	 * @return
	 */
	public PortraitDownloadRequest downloadPortrait(String portrait_id) {
		PortraitDownloadRequest request = new PortraitDownloadRequest();
		request.url = mServer + "/ucloud/user/portrait/download_portrait.do";
		request.setHeader("access_token", mAccessToken);
		request.portrait_id = portrait_id;
		// isBase64 false means base64Str is just a copy of the plain JSON.
		request.genJsonStr(false, false);
		return request;
	}
	
	/**
	 * 头像上传
	 * @param bitmap
	 * @return
	 */
	public PortraitUploadRequest uploadPortrait(Bitmap bitmap) {
		PortraitUploadRequest request = new PortraitUploadRequest();
		request.url = mServer + "/ucloud/user/portrait/upload_portrait.do";
		request.setHeader("access_token", mAccessToken);
		// needRecycle is false, so the caller's bitmap stays usable after the upload; its PNG
		// bytes become data and their count becomes contentLength.
		byte[] data = bmpToByteArray(bitmap, false);
		request.contentLength = String.valueOf(data.length);
		request.contentType = contentType;
		request.data = data;
		// PortraitUploadRequest has no @Expose fields, so the JSON carries none of them and the
		// image travels only through data.
		request.genJsonStr(false, false);		
		return request;
	}
	
	/**
	 * 获取用户个本信息
	 * @return
	 */
	public GetUserInfoDetailsRequest getUserInfoDetails() {
		GetUserInfoDetailsRequest request = new GetUserInfoDetailsRequest();
		request.url = mServer + "ucloud/https/encrypt/userinfo/getuserinfo.do";
		request.setHeader("access_token", mAccessToken);
		// Passes isEncode true, as updateUserInfo also does, so encodeReqStr is asked for its
		// encoded variant.
		request.genJsonStr(true, true);
		return request;
	}
	
	/**
	 * 用户信息更新
	 * @param gender
	 * @param birthday
	 * @param nickname
	 * @return
	 */
	public UpdateUserInfoRequest updateUserInfo(String gender, String birthday, String nickname) {
		UpdateUserInfoRequest request = new UpdateUserInfoRequest();
		request.url = mServer + "ucloud/https/encrypt/userinfo/updateuserinfo.do";
		request.setHeader("access_token", mAccessToken);
		request.gender = gender;
		request.birthday = birthday;
		request.nickname = nickname;
		request.genJsonStr(true, true);
		return request;
	}
	/**
	 * bitmap转换成byte数组
	 * @param bmp
	 * @param needRecycle
	 * @return
	 */
	private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value 100, and the output size depends
		// only on the bitmap.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
