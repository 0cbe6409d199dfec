/*
 * Keeps one shared instance that treats exactly one user as a friend: the one whose identifier
 * equals the "mobile" value in the "doctor" preferences. Every other identifier, and null, gets no
 * profile.
 */
package com.fentalia.meikangpatient.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentalia.meikangpatient.activity.MedicalSystemApplication;

/**
 * 好友关系链：患者的好友是签约的家庭医生（签约医生页缓存在"doctor"中的手机号和姓名）
 */
public class FriendshipInfo {

    private static FriendshipInfo instance = new FriendshipInfo();

    private FriendshipInfo() {
    }

    public static FriendshipInfo getInstance() {
        return instance;
    }

    /**
     * 获取好友资料，不是好友时返回null
     *
     * @param identify 好友标识（医生手机号）
     */
    public FriendProfile getProfile(String identify) {
        // Preferences are read on every call, so a newly stored doctor is seen at once.
        SharedPreferences doctor = MedicalSystemApplication.getContext().getSharedPreferences("doctor", Context.MODE_PRIVATE);
        if (identify == null || !identify.equals(doctor.getString("mobile", ""))) {
            return null;
        }
        // A new profile is built on each call, named from "drName".
        return new FriendProfile(identify, doctor.getString("drName", ""));
    }
}
