/*
 * Abstract base for chat messages: each subclass sets the protected TIMMessage and supplies its
 * own summary text.
 */
package com.fentalia.meikangpatient.model;

import com.tencent.TIMMessage;

/**
 * 消息：包装一条腾讯消息
 */
public abstract class Message {

    protected TIMMessage message;

    public TIMMessage getMessage() {
        return message;
    }

    /**
     * 获取消息摘要
     */
    public abstract String getSummary();
}
