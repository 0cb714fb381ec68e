/*
 * Sends requests over shared Apache HttpClient instances and turns each reply into an object of a
 * given response class. getStr and the two postStr overloads wrap request.url in a GET or POST,
 * store it in request.httpRequest and hand over to reqStr. reqStr copies headers, executes with
 * request.httpClient, and picks by class how to read the body: decrypt with the session key,
 * decrypt with the built-in key, drain it, or decode a bitmap. Gson then maps the decrypted JSON
 * onto that class.
 */
package com.pelrivel.ucloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.pelrivel.ucloud.UCloudBaseRequest;
import com.pelrivel.ucloud.UCloudBaseResponse;
import com.pelrivel.ucloud.response.GetUserInfoResponse;
import com.pelrivel.ucloud.response.PortraitDownloadResponse;
import com.pelrivel.ucloud.response.PortraitUploadResponse;
import com.pelrivel.ucloud.response.UpdateUserInfoResponse;

import java.io.DataInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class UCloudHttp {
	/**
	 * Created on first use by getHttpClient and kept for the process; if the https setup throws,
	 * this stays null and the next call tries again.
	 */
	static HttpClient mHttpClient = null;
	static HttpClient mHttpsClient = null;

	/**
	 * Get Http client
	 * @param url
	 * @return
	 */
	public static HttpClient getHttpClient(String url) {
		// The check is case-sensitive, so a URL beginning "HTTPS" gets the plain client.
		if ( url.startsWith("https") ) {// https connection
			if ( mHttpsClient == null ) {
				try {
					SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					// one scheme per name, the last one registered stands: https keeps its default port
					// 443 (a URL with 8443 names its port)
					schemeRegistry.register(new Scheme("https", sf, 8443));
					schemeRegistry.register(new Scheme("https", sf, 443));

					BasicHttpParams https_params= new BasicHttpParams(); 
					HttpProtocolParams.setVersion(https_params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(https_params, "UTF-8");
					HttpProtocolParams.setHttpElementCharset(https_params, "UTF-8");
					HttpProtocolParams.setUseExpectContinue(https_params, true);

					// Pools at most 100 connections; 60 * 1000 = 60000 ms, a 60 s limit both for
					// connecting and for each wait on data, and 1024 * 256 = 262144-byte socket
					// buffers.
					ConnManagerParams.setMaxTotalConnections(https_params, 100);
					HttpConnectionParams.setConnectionTimeout(https_params, 60 * 1000);
					HttpConnectionParams.setSoTimeout(https_params, 60 * 1000);
					HttpConnectionParams.setSocketBufferSize(https_params, 1024 * 256);
					HttpConnectionParams.setTcpNoDelay(https_params, true);

					ClientConnectionManager connManager = new ThreadSafeClientConnManager(https_params, schemeRegistry);
					mHttpsClient = new DefaultHttpClient(connManager, https_params);
				} catch ( Exception ex ) {
					// The stack trace is printed and null is returned, so callers must handle a
					// null client.
					ex.printStackTrace();
				}// try
			}// if

			return mHttpsClient;

		} else { // http connection
			if ( mHttpClient == null ) {
				// thread-safe like the https client: the service thread and ConnectionManager may
				// both log in at start
				mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
			}// if

			return mHttpClient;
		}// if
	}// getHttpClient


	/**
	 * Catches every failure, so a lost connection or a bad body still yields an instance of cls,
	 * with httpStatus -1 if no reply arrived. It returns null only when cls can't be created as a
	 * UCloudBaseResponse. request.httpClient must be set before the call; a null client is caught
	 * the same way.
	 */
	public static UCloudBaseResponse reqStr(UCloudBaseRequest request, Class<?> cls) {
		UCloudBaseResponse response = null;
		// Stays -1 when execute throws before a status line is read.
		int httpStatus = -1;
		String base64Str = "";
		String jsonStr = "";

		try {
			// setHeader replaces any header of that name already on the request; a null map adds
			// nothing.
			if ( request.httpHeaderMap != null ) {
				for(String key: request.httpHeaderMap.keySet()) {
					request.httpRequest.setHeader(key, request.httpHeaderMap.get(key));
				}
			}
			HttpResponse httpResponse = request.httpClient.execute(request.httpRequest);
			HttpEntity respEntity = httpResponse.getEntity();
			httpStatus = httpResponse.getStatusLine().getStatusCode();

				if ( cls.equals(GetUserInfoResponse.class) || 
						cls.equals(UpdateUserInfoResponse.class) ) {
					base64Str = EntityUtils.toString(respEntity, "UTF-8");
					// A null key with false makes decodeRetStr use SkyUCloudAPI.mSecretKey as it
					// is.
					jsonStr = UCloudUtils.decodeRetStr(base64Str, null, false);
				} else if ( cls.equals(PortraitUploadResponse.class) ) {
					// not decoded, only read: that releases the connection for the next request
					EntityUtils.consume(respEntity);
				} else if ( cls.equals(PortraitDownloadResponse.class) ) {
					DataInputStream dis 
					= new DataInputStream(respEntity.getContent());
					Bitmap bitmap = BitmapFactory.decodeStream(dis);
					// the decoder may stop short of the end: closing releases the connection
					dis.close();
					// Returns at once, so base64Str and jsonStr keep the base class values instead
					// of the "" set below; bitmap is null if the body is not a decodable image.
					response = (UCloudBaseResponse) cls.newInstance();
					response.httpStatus = httpStatus;
					response.setBitmap(bitmap);
					return response;
					
				} else {
					base64Str = EntityUtils.toString(respEntity, "UTF-8");
					// A null key with true uses the key getKeyStr derives from the built-in
					// secret.
					jsonStr = UCloudUtils.decodeRetStr(base64Str, null, true);
				}
				
				// The status code is never checked, so an error page fails decryption,
				// decodeRetStr gives "", and this skips Gson, leaving response null for the
				// fallback below.
				if ( jsonStr != null && jsonStr.length() > 1 ) {
					Gson gson = new Gson();
					// Malformed JSON throws here and is caught below.
					Object object = gson.fromJson(jsonStr,cls);

					if ( object != null ) {
						if ( object instanceof UCloudBaseResponse) {
							response = (UCloudBaseResponse)object;
						}
					}
				}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if ( response == null ) {
				response = (UCloudBaseResponse)cls.newInstance();
			}

			// Also applied to a parsed object, so callers always get the status, the raw body and
			// the decoded text, with "" where a step never ran.
			response.httpStatus = httpStatus;
			response.base64Str =  base64Str;
			if ( response.base64Str == null ) {
				response.base64Str = "";
			}
			response.jsonStr =  jsonStr;
			if ( response.jsonStr == null ) {
				response.jsonStr = "";
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return response;
	}//reqStr

	
	/**
	 * Sends request.base64Str as a UTF-8 text body; if the entity can't be built, for example when
	 * the string is null, the POST goes out with no body.
	 */
	public static UCloudBaseResponse postStr(UCloudBaseRequest request, Class<?> cls) {
		HttpPost httpPost = new HttpPost(request.url);

		try {
			StringEntity stringEntity = new StringEntity(request.base64Str, "UTF-8");

			httpPost.setEntity(stringEntity);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		request.httpRequest = httpPost;
		return reqStr(request,cls);
	}// postStr
	
	/**
	 * Sends the bytes unchanged, with no encryption here; a null array fails inside, and the POST
	 * then goes out with no body.
	 */
	public static UCloudBaseResponse postStr(UCloudBaseRequest request, byte[] content, Class<?> cls) {
		HttpPost httpPost = new HttpPost(request.url);

		try {
			ByteArrayEntity byteEntity = new ByteArrayEntity(content);

			httpPost.setEntity(byteEntity);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		request.httpRequest = httpPost;
		return reqStr(request,cls);
	}// postStr

	/**
	 * A GET carries no body, so any parameters must already be in request.url.
	 */
	public static UCloudBaseResponse getStr(UCloudBaseRequest request, Class<?> cls) {
		HttpGet httpget = new HttpGet(request.url);
		request.httpRequest = httpget;
		return reqStr(request, cls);
	}// getStr

}// class
