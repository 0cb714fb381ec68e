/*
 * Holds shared connection state in statics: one manager instance, the Netty event loop group that
 * every client channel registers with, the application Context and a discovery-thread flag. The
 * instance holds the active MsgClient, the SSID that MsgClientPublic's dispatcher step stores and
 * both handlers put into watch-link messages, and the access token. getInstanse returns null until
 * init runs and again after unInit, which shuts the group down.
 */
package com.sky.smarthome;

import android.content.Context;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class MsgClientManager {
	static MsgClientManager mMsgClientManager;
	static EventLoopGroup mEventLoopGroup;
	
	static boolean mDeviceDiscoveryThread;
	
	private MsgClient mMsgClient;
	private int mSSIP;
	private static Context mContext;
	private String mToken = "";
	
	public ClientVersionInfo clientVersion=null;
	
	/**
	 * Creates a two-thread group; repeated calls keep the existing group and instance.
	 */
	public static void init() {
		if (mEventLoopGroup==null) {
			mEventLoopGroup = new NioEventLoopGroup(2);
		}
		if (mMsgClientManager==null) {
			mMsgClientManager = new MsgClientManager();
		}
	}
	public static MsgClientManager getInstanse() {		
		return mMsgClientManager;
	}
	
	

	/**
	 * Creates a group with Netty's default thread count if none exists, for example after unInit.
	 */
	public static EventLoopGroup getEventLoopGroup() {
		if (null==mEventLoopGroup) {
			mEventLoopGroup = new NioEventLoopGroup();
		}
		
		return mEventLoopGroup;
	}
	
	public static void unInit() {
		mEventLoopGroup.shutdownGracefully();
		mEventLoopGroup = null;
		mMsgClientManager = null;
	}
	

	
	
	public void setMsgClient(MsgClient mClient) {
		mMsgClient = mClient;
	}
	
	public MsgClient getMsgClient() {
		return mMsgClient;
	}
	
	public void setSSID(int sstip_id) {
		mSSIP = sstip_id;
	}
	
	public int getSSID() {
		return mSSIP;
	}
	
	public static void setContext(Context applicationContext) {
		mContext = applicationContext;
	}
	
	public static Context getContext() {
		return mContext;
	}
	
	public void setToken(String access_token) {
		mToken = access_token;
	}
	
	public String getToken() {
		return mToken;
	}

	public static void setDeviceDiscoveryThread(boolean hasStart) {
		mDeviceDiscoveryThread = hasStart;
	}
	public static boolean getDeviceDiscoveryThread() {
		return mDeviceDiscoveryThread;
	}
	
	/**
	 * True only for a token longer than three characters: the initial "" gives false, "abcd" gives
	 * true.
	 */
	public boolean haslogin(){
		return mToken!=null&&mToken.length()>3;
	}

}
