/*
 * Holds one area row (province, city or district): an int code and a name, a larger area's code
 * and name, ids, codes and names strings, and a select flag for a pop-up list.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 省、市、区（getLowerAreaList返回的一行）；select表示在弹出列表中被选中
 */
public class provinceInfo {
    private int code;
    private String name;
    /**
     * Large-area fields and the ids, codes and names strings have setters only; nothing here reads
     * them.
     */
    private String largeAreaCode;
    private String largeAreaName;
    private String ids;
    private String codes;
    private String names;
    /**
     * Starts false, so a newly built row is unselected until setSelect(true).
     */
    private boolean select;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLargeAreaCode(String largeAreaCode) {
        this.largeAreaCode = largeAreaCode;
    }

    public void setLargeAreaName(String largeAreaName) {
        this.largeAreaName = largeAreaName;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public void setNames(String names) {
        this.names = names;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
