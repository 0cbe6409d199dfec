/*
 * Holds one hospital row: id, area and town codes, full and short names, address, level, type,
 * contact phone and person, superior hospital, a deletion flag and two timestamps. Every field has
 * a setter, but only id, name, address, level and contact phone can be read back.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 医院信息：hosp/getHospitalList返回的一行
 */
public class HospitalInfos {
    private int id;
    private int areaCode;
    private int townCode;
    private String hospName;
    private String hospShortName;
    private String hospAddress;
    /**
     * Level and type are stored as plain ints; nothing here gives their values a meaning.
     */
    private int hosLevel;
    private int hosType;
    private String contactPhone;
    private String contacts;
    private String superiorHospName;
    /**
     * Set through setIsDel, but nothing here reads it back.
     */
    private boolean isDel;
    /**
     * Both timestamps keep the text the caller passes in, unparsed.
     */
    private String createdTime;
    private String updatedTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public void setTownCode(int townCode) {
        this.townCode = townCode;
    }

    public String getHospName() {
        return hospName;
    }

    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public void setHospShortName(String hospShortName) {
        this.hospShortName = hospShortName;
    }

    public String getHospAddress() {
        return hospAddress;
    }

    public void setHospAddress(String hospAddress) {
        this.hospAddress = hospAddress;
    }

    public int getHosLevel() {
        return hosLevel;
    }

    public void setHosLevel(int hosLevel) {
        this.hosLevel = hosLevel;
    }

    public void setHosType(int hosType) {
        this.hosType = hosType;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public void setSuperiorHospName(String superiorHospName) {
        this.superiorHospName = superiorHospName;
    }

    public void setIsDel(boolean isDel) {
        this.isDel = isDel;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }
}
