/*
 * Wraps a received image TIMMessage without reading its picture; getSummary returns the
 * R.string.summary_image text from the application context.
 */
package com.fentalia.meikangpatient.model;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MedicalSystemApplication;
import com.tencent.TIMMessage;

/**
 * 收到的图片消息，只显示摘要
 */
public class ImageMessage extends Message {

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public String getSummary() {
        return MedicalSystemApplication.getContext().getString(R.string.summary_image);
    }
}
