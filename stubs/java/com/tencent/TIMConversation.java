// Stand-in for the Tencent IM SDK (com.tencent): a conversation with one peer (a user or a group),
// holding its messages and draft in memory while the app runs. A sent message is added here and
// handed to MessageEvent's observers; callbacks come on the main thread.
package com.tencent;

import android.os.Handler;
import android.os.Looper;

import com.tencent.qcloud.presentation.event.MessageEvent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();
    private int readCount;
    private TIMMessageDraft draft;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    public TIMMessageDraft getDraft() {
        return draft;
    }

    /** Keeps the draft; null removes it. */
    public void setDraft(TIMMessageDraft draft) {
        this.draft = draft;
    }

    /** Messages added since the conversation was last marked read. */
    public long getUnreadMessageNum() {
        return messages.size() - readCount;
    }

    public void setReadMessage() {
        readCount = messages.size();
    }

    /** Adds the message, stamped now, then tells MessageEvent's observers and the callback. */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        msg.setTimestamp(System.currentTimeMillis() / 1000);
        messages.add(msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MessageEvent.getInstance().onNewMessage(msg);
                cb.onSuccess(msg);
            }
        });
    }

    /**
     * Gives up to count messages that come before last (the newest ones when last is null),
     * oldest first.
     */
    public void getMessage(int count, TIMMessage last, final TIMValueCallBack<List<TIMMessage>> cb) {
        int end = last == null ? messages.size() : Math.max(messages.indexOf(last), 0);
        final List<TIMMessage> result = new ArrayList<>(messages.subList(Math.max(end - count, 0), end));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(result);
            }
        });
    }
}
