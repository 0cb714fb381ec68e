/*
 * Schedule record stored through dhroid's DB annotations; LoginFragment deletes every Job row on
 * login. Every field is public and also has a getter and setter. Most getters and setters match
 * their field names. getFreq and setFreq read and write repeatMode, and the PwrType accessors use
 * the capitalized field name. devid ties a job to its device.
 */
package com.sky.smarthome;

import net.duohuo.dhroid.db.ann.Column;
import net.duohuo.dhroid.db.ann.NoColumn;

public class Job {
	/**
	 * Primary key of the stored row.
	 */
	@Column(pk=true)
	public Long id;
	public String sn;


	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public boolean isAutoOpen() {
		return autoOpen;
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}

	public boolean isAutoClose() {
		return autoClose;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	public String getOpenTime() {
		return openTime;
	}

	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}

	public int getPwrType() {
		return PwrType;
	}

	public void setPwrType(int pwrType) {
		PwrType = pwrType;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getMonitor() {
		return monitor;
	}

	public void setMonitor(int monitor) {
		this.monitor = monitor;
	}

	public int getMonitorValue() {
		return monitorValue;
	}

	public void setMonitorValue(int monitorValue) {
		this.monitorValue = monitorValue;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Frequency maps onto the repeatMode field, not a field named freq.
	 */
	public int getFreq() {
		return repeatMode;
	}

	public void setFreq(int freq) {
		this.repeatMode = freq;
	}

	public Long getDevid() {
		return devid;
	}

	public void setDevid(Long devid) {
		this.devid = devid;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int repeatMode;
	public int week;
	public String text;
	@NoColumn
	public boolean enable;

	public String date;

	public Long devid; // 属于哪个设备的

	public String openTime;

	public String closeTime;

	public boolean autoOpen;

	public boolean autoClose;

	public int PwrType;

	public int days;

	public int monitor;

	public int monitorValue;

	public int seq;

	public int action;
}
