/*
 * One discovered Bluetooth device, holding the name and address shown in the device list row.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 搜索到的蓝牙设备：名称与地址（设备列表的一行）。
 */
public class BlueToothModel {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
