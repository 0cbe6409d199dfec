/*
 * Wraps a received custom TIMMessage without reading it; getSummary returns the
 * R.string.summary_custom text from the application context.
 */
package com.fentalia.meikangpatient.model;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MedicalSystemApplication;
import com.tencent.TIMMessage;

/**
 * 收到的自定义消息，只显示摘要
 */
public class CustomMessage extends Message {

    public CustomMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public String getSummary() {
        return MedicalSystemApplication.getContext().getString(R.string.summary_custom);
    }
}
