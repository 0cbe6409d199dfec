/*
 * Wraps a received group tip TIMMessage without reading it; getSummary returns the
 * R.string.summary_group_tip text from the application context.
 */
package com.fentalia.meikangpatient.model;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MedicalSystemApplication;
import com.tencent.TIMMessage;

/**
 * 收到的群提示消息，只显示摘要
 */
public class GroupTipMessage extends Message {

    public GroupTipMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public String getSummary() {
        return MedicalSystemApplication.getContext().getString(R.string.summary_group_tip);
    }
}
