/*
 * Exposes a friend's identifier and remark name as a ProfileSummary: no avatar URL or description,
 * the fixed head_other avatar, a name that falls back to the identifier, and a click that opens a
 * one-to-one chat with that identifier.
 */
package com.fentalia.meikangpatient.model;

import android.content.Context;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.ChatActivity;
import com.fentalia.meikangpatient.inter.ProfileSummary;
import com.tencent.TIMConversationType;

/**
 * 好友资料：好友的标识和备注名
 */
public class FriendProfile implements ProfileSummary {
    private String identify;
    private String name;

    public FriendProfile(String identify, String name) {
        this.identify = identify;
        this.name = name;
    }

    @Override
    public String getAvatarUrl() {
        return null;
    }

    @Override
    public int getAvatarRes() {
        return R.mipmap.head_other;
    }

    /**
     * 有备注名时返回备注名，否则返回标识
     */
    @Override
    public String getName() {
        // Null and empty both count as no remark name, and then the identifier is shown instead.
        return name == null || name.equals("") ? identify : name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getIdentify() {
        return identify;
    }

    @Override
    public void onClick(Context context) {
        // C2C is the one-to-one conversation type; identify is the peer.
        ChatActivity.navToChat(context, identify, TIMConversationType.C2C);
    }
}
