/*
 * Wraps a received video TIMMessage without reading it; getSummary returns the
 * R.string.summary_video text from the application context.
 */
package com.fentalia.meikangpatient.model;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MedicalSystemApplication;
import com.tencent.TIMMessage;

/**
 * 收到的视频消息，只显示摘要
 */
public class VideoMessage extends Message {

    public VideoMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public String getSummary() {
        return MedicalSystemApplication.getContext().getString(R.string.summary_video);
    }
}
