/*
 * Maps an SDK TIMMessage to this package's Message wrapper by the type of its first element. Any
 * type not listed returns null, so callers must handle null.
 */
package com.fentalia.meikangpatient.model;

import com.tencent.TIMMessage;

/**
 * 消息工厂类，用于消息的生产
 */
public class MessageFactory {

    private MessageFactory() {
    }

    /**
     * 获取消息对象
     *
     * @param message 消息
     * @return 具体的封装消息
     */
    public static Message getMessage(TIMMessage message) {
        // Only element 0 picks the wrapper, even when later elements have other types.
        switch (message.getElement(0).getType()) {
            case Text:
                return new TextMessage(message);
            // Face elements are also wrapped as TextMessage.
            case Face:
                return new TextMessage(message);
            case Image:
                return new ImageMessage(message);
            case Sound:
                return new VoiceMessage(message);
            case Video:
                return new VideoMessage(message);
            case Custom:
                return new CustomMessage(message);
            case GroupTips:
                return new GroupTipMessage(message);
            case File:
                return new FileMessage(message);
            default:
                return null;
        }
    }

}
