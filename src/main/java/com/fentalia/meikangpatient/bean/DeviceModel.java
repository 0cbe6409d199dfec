/*
 * One row in the device-choice list: its label and whether it may be unchecked.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 设备管理列表的一行：设备名，以及能否勾选去掉。
 */
public class DeviceModel {
	private String title;
	private boolean canRemove;

	public DeviceModel(String title, boolean canRemove) {
		this.title = title;
		this.canRemove = canRemove;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCanRemove() {
		return canRemove;
	}
}
