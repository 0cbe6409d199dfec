/*
 * Keeps the current user's id and user signature in one shared instance; both are null until set,
 * and every caller of getInstance sees the same values.
 */
package com.fentalia.meikangpatient.model;

/**
 * 当前 IM 登录用户：标识与签名。
 */
public class UserInfo {

    private static UserInfo instance = new UserInfo();

    private String id;
    private String userSig;

    public static UserInfo getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }
}
