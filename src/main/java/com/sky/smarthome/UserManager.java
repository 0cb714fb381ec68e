/*
 * Manages the account session against a cloud service. It logs in with given or stored
 * credentials, refreshes profile fields and the cached portrait, and compares the installed app's
 * version code with one read from an XML upgrade feed. Every method returns early when no network
 * is available, and each waits on its request's excute() result before going on. State is shared
 * through the stored preferences, ApplicationEx.userinfo and hasLogin, and MsgClientManager's
 * token and clientVersion. login must succeed first: only then does updateUserInfo find a UserInfo
 * with a portrait_id. Handlers receive an empty message 0 whenever something changed.
 */
package com.sky.smarthome;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.sky.smarthome.utils.AndroidPerference;
import com.sky.smarthome.utils.FileUtils;
import com.pelrivel.ucloud.SkyUCloudAPI;
import com.pelrivel.ucloud.request.GetUserInfoDetailsRequest;
import com.pelrivel.ucloud.request.LoginRequest;
import com.pelrivel.ucloud.request.PortraitDownloadRequest;
import com.pelrivel.ucloud.response.GetUserInfoResponse;
import com.pelrivel.ucloud.response.LoginResponse;
import com.pelrivel.ucloud.response.PortraitDownloadResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.util.NetworkUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserManager {

	private static final String TAG = "UserManager";
	
	/**
	 * Logs in with the credentials kept in preferences, by passing two nulls to the overload
	 * below, which treats that pair as the signal to load them.
	 */
	public LoginResponse login()
	{
		return login(null,null);
	}
	
	/**
	 * 登录
	 */
	public LoginResponse login(final String username, final String password)
	{
		if(!NetworkUtils.isNetworkAvailable())
		{
			return null;
		}
		AndroidPerference mPerference = IocContainer.getShare().get(AndroidPerference.class);
		SkyUCloudAPI mSkyUCloudAPI = null;
		String uname = username;
		String pwd = password;
		// Stored values are used only when both arguments are null; a single null is sent on as
		// given.
		if(username == null && password == null)
		{
			uname = mPerference.username;
			pwd = mPerference.password;
		}
		
		mSkyUCloudAPI = new SkyUCloudAPI(MsgClientManager.getInstanse().getContext());
		LoginRequest loginRequest = mSkyUCloudAPI.login(uname, pwd);
		LoginResponse loginReponse = loginRequest.excute();
		// Status 0 is treated as success. Only then are the credentials saved, a new UserInfo
		// holding just the portrait_id created, the token set and hasLogin raised. On any other
		// status the response is still returned and the earlier session state stays as it was.
		if (loginReponse.status == 0)
		{
			mPerference.account = "user";
			mPerference.username = uname;
			mPerference.password = pwd;
			mPerference.commit();
			
			//登录成功后，获取用户信息
			ApplicationEx.userinfo = new UserInfo();
			ApplicationEx.userinfo.portrait_id = loginReponse.portrait_id;
			
			MsgClientManager.getInstanse().setToken(loginReponse.access_token);
			ApplicationEx.hasLogin = true;
		}
		return loginReponse;
	}
	
	/**
	 * 获取用户信息，判断用户头像是否有更新，并将信息保存在本地
	 * @param context
	 */
	public void updateUserInfo(Context context, Handler hander)
	{
		if(!NetworkUtils.isNetworkAvailable() || !MsgClientManager.getInstanse().haslogin())
		{
			return;
		}
		
		SkyUCloudAPI mSkyUCloudAPI;

		mSkyUCloudAPI = new SkyUCloudAPI(MsgClientManager.getInstanse().getContext());
		//获取用户信息
		GetUserInfoDetailsRequest userInfoRequest = mSkyUCloudAPI.getUserInfoDetails();
		GetUserInfoResponse userinfoResponse = userInfoRequest.excute();
		// Profile fields are copied only when error_code is "0" and login has already created a
		// UserInfo. The handler may then receive message 0 twice in one call, once here and once
		// after a portrait download.
		if(userinfoResponse.error_code.equals("0") && ApplicationEx.userinfo != null)
		{
			ApplicationEx.userinfo.nickname = userinfoResponse.getNickname();
			ApplicationEx.userinfo.birthday = userinfoResponse.getBirthday();
			ApplicationEx.userinfo.gender = userinfoResponse.getGender();
			if(hander != null)
			{
				hander.sendEmptyMessage(0);
			}
		}
		
		//检查头像是否需要更新
		File portrait = FileUtils.getPortraitFile(context);
		AndroidPerference mPerference = IocContainer.getShare().get(AndroidPerference.class);
		
		// The portrait is downloaded when no cached file exists or when the server's portrait_id
		// differs from the stored one. The stored id changes only after a bitmap arrives, so a
		// failed download is tried again on the next call. Without a UserInfo or a portrait_id from
		// login there is nothing to ask for.
		if(ApplicationEx.userinfo != null && ApplicationEx.userinfo.portrait_id != null
				&& (portrait == null || !ApplicationEx.userinfo.portrait_id.equals(mPerference.portrait_id)))
		{	
			PortraitDownloadRequest portraitDownloadRequest = mSkyUCloudAPI.downloadPortrait(ApplicationEx.userinfo.portrait_id);
			PortraitDownloadResponse portraitDownloadResponse = portraitDownloadRequest.excute();
			if(portraitDownloadResponse.getBitmap() != null)
			{
				FileUtils.saveBitmap2Cache(portraitDownloadResponse.getBitmap(), context);
				
				//开发时这里要保证创建了文件
				mPerference.portrait_id = ApplicationEx.userinfo.portrait_id;
				mPerference.commit();
				if(hander != null)
				{
					hander.sendEmptyMessage(0);
				}
			}
		}
	}
	
	public void checkApkUpgrade(Context context, Handler hander)
	{
		if(!NetworkUtils.isNetworkAvailable())
		{
			return;
		}
		ClientVersionInfo versionInfo = null;
		try {
			// The connect timeout is 5000 ms. No read timeout is set, so a server that accepts the
			// connection but stalls can hold this call.
			URL url = new URL(Constant.ApkUpgradeURL);
			//得到connection对象。  
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			//设置连接超时时间
			connection.setConnectTimeout(5000);
          
			//设置是否从httpUrlConnection读入，默认情况下是true; 
			connection.setDoInput(true);  
			connection.connect();  
           
			InputStream  inputStream = connection.getInputStream();  
          
			//解析出错时仍关闭输入流并断开连接
			try {
				//创建一个Pull解析器实例  
				XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
				//为Pull解析器设置输入流（注意指定编码格式）  
				xmlPullParser.setInput(inputStream, "utf-8");  
				//获取当前的事件类型  
				int eventType = xmlPullParser.getEventType();  
            
				//不断进行解析，直到文档末尾  
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					// Each "result" start tag replaces versionInfo with a new object, so when the
					// feed holds several results the last one parsed is kept. Other tags fill in
					// the current object.
					switch (eventType)
					{  
						//开始解析某个节点  
						case XmlPullParser.START_TAG:  
							if( "result".equals(xmlPullParser.getName()))
							{
								versionInfo = new ClientVersionInfo();							
							}
							else if( "version".equals(xmlPullParser.getName()))
							{
								versionInfo.version = Double.parseDouble(xmlPullParser.nextText());
							}
							else if( "url".equals(xmlPullParser.getName()))
							{
								versionInfo.url = xmlPullParser.nextText();
							}
							else if( "desc".equals(xmlPullParser.getName()))
							{
								versionInfo.desc = xmlPullParser.nextText();
							}
							break;
						//完成解析某个节点  
						case XmlPullParser.END_TAG:
							
							break;
						default:  
							break;  
					}
					//开始解析下一个节点(触发事件)  
					eventType = xmlPullParser.next();  
				}
			}
			// a document read only in part is no version info
			catch (IOException e)
			{
				e.printStackTrace();  
				versionInfo = null;
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();  
				versionInfo = null;
			}
			catch (RuntimeException e) // a version that is no number, a tag before "result"
			{
				e.printStackTrace();  
				versionInfo = null;
			}
			// Reached after parsing ends or after any inner catch. A failure in connect or
			// getInputStream skips these lines and goes to the outer catches, leaving versionInfo
			// null.
			inputStream.close();
			
			connection.disconnect();  
		}
		catch (IOException e)
		{
			e.printStackTrace();  
		}
		catch (Exception e)
		{
			e.printStackTrace();  
		}
		
		if(versionInfo != null)
		{
			double versionCode = getVersionCode(context);
			// The integer versionCode, widened to double, is compared with the feed's decimal
			// value. For example, installed code 3 and feed version 3.5 give 3.0 < 3.5, so the
			// info is published and the handler notified. An equal or lower feed version does
			// nothing.
			if(versionCode < versionInfo.version)
			{
				MsgClientManager.getInstanse().clientVersion = versionInfo;
				
				if(hander != null)
				{
					hander.sendEmptyMessage(0);
				}
			}
		}
	}
	
    /**
     * Returns the installed package's versionCode as a double, or 0 when the lookup throws
     * NameNotFoundException. In that case any positive feed version counts as newer.
     */
    public double getVersionCode(Context context)
    {
    	double versionCode = 0;
    	try
		{
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return versionCode;
    }
}
