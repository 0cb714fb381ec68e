/*
 * Base class for message clients: each command builds its bytes with MsgTools, usually tagged with
 * the current SSID from MsgClientManager, and writes them to the Netty channel held in mChannel.
 * Subclasses supply connect, stopConnect and getMsgClientType, and set mChannel; before one is
 * set, or after release, commands are silently dropped. startConnect and setConnected maintain the
 * flags read through isConnecting and isConnected. login and register choose between the account
 * identity (token, stored username) and a temporary identity built from the phone IMEI.
 */
package com.sky.smarthome;

import android.util.Log;

import com.sky.smarthome.utils.AndroidPerference;

import io.netty.channel.Channel;

import net.duohuo.dhroid.ioc.IocContainer;

public abstract class MsgClientClass implements MsgClient {
	
	/**
	 * Null until a subclass connects and again after release; sendMsg checks it on every write.
	 */
	protected Channel mChannel;
	private static final String 		TAG = "MsgClient";	
	private boolean isConnected = false;
	private boolean isConnecting = false;
	private int mSSPID;
	/**
	 * Marks an attempt as in progress; setConnected ends it whatever the outcome.
	 */
	public void startConnect(){
		isConnecting = true;
	}
    
	public void setConnected(boolean connected){
		// Clearing isConnecting here means a failed attempt (false) leaves both flags false.
		isConnecting = false;
		isConnected = connected;
		Log.e(TAG, "" + connected);
	}
	public void release(){
		// Disconnects, closes and drops the channel so later sends become no-ops; a second call
		// does nothing.
		if (mChannel != null) {
			mChannel.disconnect();
			mChannel.close();
			mChannel = null;
		}
	}
	public boolean isConnected(){
		return isConnected;
	}
	public boolean isConnecting(){
		return isConnecting;
	}
	void sendMsg(byte[] bytesData){
		// Without a channel the message is dropped with no error and no retry.
		if(mChannel != null){
			mChannel.writeAndFlush(bytesData);
		}
	}
	public void SetSSPIDTmp(int SSPIDtmp){
 		mSSPID = SSPIDtmp;
	 }
	void getVideoPath(int sspid){
			  sendMsg(MsgTools.GetVideoPath(MsgClientManager.getInstanse().getSSID(),sspid));
	 }
    public void getPwrProperty(int sspid) {
    	sendMsg(MsgTools.getPwrProperty(MsgClientManager.getInstanse().getSSID(), sspid));   
    	}
    public void SetRelateType(int sspid, short  value) {
    	sendMsg(MsgTools.SetRelateType(MsgClientManager.getInstanse().getSSID(), sspid,value));
   	}
	public void modifyDev(int sspid, byte group_id, String name, short type) {
		sendMsg(MsgTools.modifyDev(MsgClientManager.getInstanse().getSSID(), sspid, group_id,  name,  type));
	}
	public void setPwrStatus(int sspid, byte channel, boolean state) {
		sendMsg(MsgTools.setPwrStatus(MsgClientManager.getInstanse().getSSID(), sspid, channel, state));
	}
	public void setAllPwrStatus(int sspid,boolean status) {
		sendMsg(MsgTools.setAllPwrStatus(MsgClientManager.getInstanse().getSSID(), sspid, status));
 	}
	public void addSched(int sspid, SchedInfo si) {
		sendMsg(MsgTools.addSched(MsgClientManager.getInstanse().getSSID(), sspid, si));
	}
	public void SetRelateEnable(int sspid,byte relate_enable) {
		sendMsg(MsgTools.SetRelateEnable(MsgClientManager.getInstanse().getSSID(), sspid, relate_enable));
	}
	public void SetRelate(int sspid, MonitorInfo mi) {
		sendMsg(MsgTools.SetRelate(MsgClientManager.getInstanse().getSSID(), sspid,mi));
	}
	public void delSched(int sspid, byte seq) {
		sendMsg(MsgTools.delSched(MsgClientManager.getInstanse().getSSID(), sspid, seq));
	}
	public void setRptName(int sspid,String name)
	{
		sendMsg(MsgTools.setRtpName(MsgClientManager.getInstanse().getSSID(), sspid,name));
	}
	public void enableSched(int sspid, byte seq, boolean state) {
		sendMsg(MsgTools.enableSched(MsgClientManager.getInstanse().getSSID(),sspid, seq, state));
	}
	public void getSchedList(int sspid) {
		sendMsg(MsgTools.getSchedList(MsgClientManager.getInstanse().getSSID(), sspid));
	}
	public void addDev(int sspid, byte group_id) {
		sendMsg(MsgTools.addDev(MsgClientManager.getInstanse().getSSID(), sspid, group_id));
	}
	public void delDev(int sspid) {
		sendMsg(MsgTools.delDev(MsgClientManager.getInstanse().getSSID(), sspid));
	}
	
	public void register(int option) {
		// Only hasLogin is checked here, whereas login also requires a non-empty token.
		if (ApplicationEx.hasLogin) {
			AndroidPerference mPerference = IocContainer.getShare().get(AndroidPerference.class);
			sendMsg(MsgTools
					.register(option, (byte)(MsgTools.sstip_user_type_em.SSTIP_USRTYPE_SKYWORTH.ordinal()),
							MsgClientManager.getInstanse().getToken(),mPerference.username));
		}
		else
		{
			// Temporary registration sends the IMEI in both the token position and the username
			// position.
			sendMsg(MsgTools
					.register(option, (byte)(MsgTools.sstip_user_type_em.SSTIP_USRTYPE_TEMP.ordinal()),
							MsgTools.getPhoneIMEI(MsgClientManager.getContext()),MsgTools.getPhoneIMEI(MsgClientManager.getContext())));
		}
	}
	
	public void login() {
		
		// Account login needs both the login flag and a token; otherwise it falls back to the
		// temporary identity with the IMEI.
		if (ApplicationEx.hasLogin && MsgClientManager.getInstanse().getToken().length() > 0) {
			sendMsg(MsgTools
					.login(MsgClientManager.getInstanse().getSSID(), (byte)MsgTools.sstip_user_type_em.SSTIP_USRTYPE_SKYWORTH.ordinal(),
							MsgClientManager.getInstanse().getToken()));
		}
		else
		{
			sendMsg(MsgTools
					.login(MsgClientManager.getInstanse().getSSID(), (byte)MsgTools.sstip_user_type_em.SSTIP_USRTYPE_TEMP.ordinal(),
							MsgTools.getPhoneIMEI(MsgClientManager.getContext())));
		}
		
	}

	public void getDevList() {
		sendMsg(MsgTools.getDevList(MsgClientManager.getInstanse().getSSID()));
	}

	public void getOnlineDevList() {
		sendMsg(MsgTools.getOnlineDevList(MsgClientManager.getInstanse().getSSID()));
	}

	public void setRptStatus(int sspid,boolean open) {
		sendMsg(MsgTools.SetRptStatus(MsgClientManager.getInstanse().getSSID(),sspid, open));
	}
	public void getRptStatus(int sspid) {
		sendMsg(MsgTools.GetRptStatus(MsgClientManager.getInstanse().getSSID(),sspid));
	}


	public void getDevAttr(int sspid) {
		sendMsg(MsgTools.getDevAttr(MsgClientManager.getInstanse().getSSID(), sspid));
	}
	public void getRptSSID(int sspid) {
		sendMsg(MsgTools.getRptSSID(MsgClientManager.getInstanse().getSSID(), sspid));
	}
	public void ConfirmUpg(int sspid) {
		sendMsg(MsgTools.ConfirmUpg(MsgClientManager.getInstanse().getSSID(), sspid));
	}
	public void CheckUpg(int sspid) {
		sendMsg(MsgTools.CheckUpg(MsgClientManager.getInstanse().getSSID(), sspid));
	}
	
	/**
	 * Unlike the other commands, no SSID or sspid is attached here, only the type byte.
	 */
	void registerTmp(byte iType){
		sendMsg(MsgTools.registerTmp(iType));
	}
}
