/*
 * Keeps one shared instance whose getGroupName returns an empty string for every id, whatever is
 * passed in, so callers fall back to the group id.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 群组资料。应用不加入任何群组，所以没有群名称可查。
 */
public class GroupInfo {

    private static GroupInfo instance = new GroupInfo();

    private GroupInfo() {
    }

    public static GroupInfo getInstance() {
        return instance;
    }

    /**
     * 获取群名称；不认识的群返回""（调用者改用群id）
     */
    public String getGroupName(String identify) {
        return "";
    }
}
