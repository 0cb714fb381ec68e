/*
 * Stores a named scene: id is the primary key, while sn and operate hold the device list and the
 * matching on/off actions. Only id and name carry @Column.
 */
package com.sky.smarthome;

import net.duohuo.dhroid.db.ann.Column;

/**
 * 情景模式: sn and operate are parallel comma lists ("open"/"close" per device sn).
 */
public class Scene {
	@Column(pk = true)
	public Long id;
	@Column
	public String name;// 情景名称
	public String sn;// 设备sn列表
	public String operate;// 对应的开关操作

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public void setName(String name) {
		this.name = name;
	}
}
