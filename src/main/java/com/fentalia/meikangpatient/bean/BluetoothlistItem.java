/*
 * Holds one Bluetooth device entry as three strings (device id, name, version code), each with a
 * plain getter and setter and no checks, so every field stays null until it is set.
 */
package com.fentalia.meikangpatient.bean;

public class BluetoothlistItem {
	private String deviceId;
	
	private String bluetoothname;
	
	private String versioncode;
	
	public String getdeviceId() {
		return deviceId;
	}
	public void setdeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getbluetoothname() {
		return bluetoothname;
	}
	public void setbluetoothname(String bluetoothname) {
		this.bluetoothname = bluetoothname;
	}
	public String getversioncode() {
		return versioncode;
	}
	public void setversioncode(String versioncode) {
		this.versioncode = versioncode;
	}
	
}
