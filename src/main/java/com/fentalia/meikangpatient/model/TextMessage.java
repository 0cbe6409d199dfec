/*
 * Builds a TIMMessage from plain text as a single text element, copies every element of a draft,
 * or wraps a received message. getSummary walks the elements in order and joins text with emoticon
 * labels, skipping other element types.
 */
package com.fentalia.meikangpatient.model;

import com.fentalia.meikangpatient.utils.EmoticonUtil;
import com.tencent.TIMElem;
import com.tencent.TIMFaceElem;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMTextElem;

/**
 * 文本消息，文字中可以夹有表情
 */
public class TextMessage extends Message {

    public TextMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * 要发送的文字
     */
    public TextMessage(String s) {
        message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(s);
        message.addElement(elem);
    }

    /**
     * 草稿中的文字和表情
     */
    public TextMessage(TIMMessageDraft draft) {
        message = new TIMMessage();
        // Elements are added in draft order, so text and faces stay interleaved as they were.
        for (TIMElem elem : draft.getElems()) {
            message.addElement(elem);
        }
    }

    /**
     * 文字原样，表情显示为EmoticonUtil中的[名称]
     */
    @Override
    public String getSummary() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); ++i) {
            switch (message.getElement(i).getType()) {
                case Face:
                    // The face element's index picks an entry of EmoticonUtil.emoticonData and
                    // must lie within that array.
                    result.append(EmoticonUtil.emoticonData[((TIMFaceElem) message.getElement(i)).getIndex()]);
                    break;
                case Text:
                    result.append(((TIMTextElem) message.getElement(i)).getText());
                    break;
                // Any other element type adds nothing, so a message holding only such elements
                // gives an empty summary.
                default:
                    break;
            }
        }
        return result.toString();
    }
}
