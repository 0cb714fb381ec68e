/*
 * Holds one device's record: identifiers, type, group and versions, plus runtime state such as its
 * ip, stream URLs, message client and job lists, all reached through plain getters and setters.
 * The id is annotated as the primary key column, and fields annotated @NoColumn are kept out of
 * the stored columns. jobList and usbJobList start as empty lists, so callers can add to them
 * without a null check.
 */
package com.sky.smarthome;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.db.ann.Column;
import net.duohuo.dhroid.db.ann.NoColumn;

public class Device {
	@NoColumn
	List<Job> jobList = new ArrayList<Job>();
	/**
	 * Boxed Long, so it can be null; getId returns it as is.
	 */
	@Column(pk = true)
	public Long id;
	@Column
	public String name;// 设备对应的名称
	public String sn;// 设备对应sn
	public String mac;// 设备MAC
	public int type;// 设备类型
	@NoColumn
	public String ip;// 设备对应的ip地址 实时变
	@NoColumn
	public String videoPath;// 直播的URL
	@NoColumn
	public String url;// 直播的URL

	/**
	 * Only set and read through setClient/getClient here; this class never creates one.
	 */
	@NoColumn
	public MsgClient client;
	@NoColumn
	public int iRecverIDTmp;

	public int group_id;

	@NoColumn
	public boolean pwr_status;
	@NoColumn
	public boolean usb_pwr_status;
	/**
	 * Accessed through getUpdate/setUpdate, not through hasUpdate-named accessors.
	 */
	@Column
	public int hasUpdate;

	public short soft_version;// 软件版本
	public short hardware_version;// 硬件版本

	public int monitorValue;
	/**
	 * Has two accessor pairs, getmmonitorOpen/setmmonitorOpen and getMonitorOpen/setMonitorOpen,
	 * which read and write this same field.
	 */
	public int monitorOpen;
	@Column
	public int sspid;

	@NoColumn
	public boolean needAdd;// 添加该设备徽章标志

	@NoColumn
	public boolean needUpdate;

	@NoColumn
	public String tmpName;// 名称暂存，添加改名时候使用

	@NoColumn
	public boolean isConnected = false;
	@NoColumn
	public boolean relay;//判断设备是否为中继设备
	@NoColumn
	public String rtp_name;//直播视频的流名称
	/**
	 * Has no accessors here; it keeps its initial empty list unless package code replaces it.
	 */
	@NoColumn
	List<Job> usbJobList = new ArrayList<Job>();

	public int getUpdate() {
		return hasUpdate;
	}

	public void setUpdate(int hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public short getSoft_version() {
		return soft_version;
	}

	public void setSoft_version(short soft_version) {
		this.soft_version = soft_version;
	}

	public int getMonitorValue() {
		return monitorValue;
	}

	public void setMonitorValue(int monitorValue) {
		this.monitorValue = monitorValue;
	}

	public int getmmonitorOpen() {
		return monitorOpen;
	}

	public void setmmonitorOpen(int monitorOpen) {
		this.monitorOpen = monitorOpen;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public int getSspid() {
		return sspid;
	}

	public void setSspid(int sspid) {
		this.sspid = sspid;
	}

	public short getHardware_version() {
		return hardware_version;
	}

	public void setHardware_version(short hardware_version) {
		this.hardware_version = hardware_version;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMonitorOpen() {
		return monitorOpen;
	}

	public void setMonitorOpen(int monitorOpen) {
		this.monitorOpen = monitorOpen;
	}

	public int getiRecverIDTmp() {
		return iRecverIDTmp;
	}

	public void setiRecverIDTmp(int iRecverIDTmp) {
		this.iRecverIDTmp = iRecverIDTmp;
	}

	public MsgClient getClient() {
		return client;
	}

	public void setClient(MsgClient client) {
		this.client = client;
	}

	public List<Job> getJobList() {
		return jobList;
	}

	/**
	 * Replaces the list itself rather than copying into it; passing null makes getJobList return
	 * null afterwards.
	 */
	public void setJobList(List<Job> jobList) {
		this.jobList = jobList;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}



	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
