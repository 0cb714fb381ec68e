/*
 * Declares the operations the app issues over its message connection: per-device commands
 * addressed by an sspid (power, schedules, relations, names, upgrades), account actions (login,
 * register) and connection state and lifecycle. MsgClientClass implements the commands, while
 * connect, stopConnect and getMsgClientType are left to its subclasses.
 */
package com.sky.smarthome;

public interface MsgClient {

	
	void setPwrStatus(int sspid, byte channel, boolean status);

	void setAllPwrStatus(int sspid, boolean status);

	void delDev(int sspid);

	void modifyDev(int sspid, byte group_id, String name, short type);

	void setRptStatus(int sspid, boolean open);

	void SetRelate(int sspid, MonitorInfo mi);

	void SetRelateType(int sspid, short value);

	void SetRelateEnable(int sspid, byte enable);

	void setRptName(int sspid, String sname);

	void addSched(int sspid, SchedInfo si);

	void delSched(int sspid, byte seq);

	void enableSched(int sspid, byte seq, boolean enable);

	void addDev(int sspid, byte group_id);

	void getOnlineDevList();

	void getDevList();

	void getRptStatus(int sspid);

	void getDevAttr(int sspid);

	void getRptSSID(int sspid);

	void getSchedList(int sspid);

	void getPwrProperty(int sspid);

	void login();

	void CheckUpg(int sspid);

	void ConfirmUpg(int sspid);

	void register(int option);

	boolean isConnected();

	boolean isConnecting();

	/**
	 * In MsgClientClass this also ends the connecting state.
	 */
	void setConnected(boolean connected);

	void release();

	int getMsgClientType();

	boolean connect(String url, int port);
	
	void stopConnect();

}
