/*
 * Wraps an SDK TIMConversation, either one-to-one or group, as a Conversation entry. The
 * constructor copies its type and peer id into the inherited fields. Until setLastMessage is
 * called, summary and time report only the draft or empty values.
 */
package com.fentalia.meikangpatient.model;

import android.content.Context;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.ChatActivity;
import com.fentalia.meikangpatient.activity.MedicalSystemApplication;
import com.fentalia.meikangpatient.bean.Conversation;
import com.fentalia.meikangpatient.bean.GroupInfo;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;

/**
 * 好友关系链会话，或群会话
 */
public class NomalConversation extends Conversation {

    private TIMConversation conversation;  //腾讯会话
    /**
     * Null until setLastMessage is called, and every reader checks for that.
     */
    private Message lastMessage;    //最后一条消息

    //构造函数
    public NomalConversation(TIMConversation conversation) {
        this.conversation = conversation;
        type = conversation.getType();
        identify = conversation.getPeer();
    }

    /**
     * 设置最后一条消息
     */
    public void setLastMessage(Message message) {
        lastMessage = message;
    }

    /**
     * 获取会话头像
     */
    @Override
    public int getAvatar() {
        // Types other than C2C and Group return 0 instead of a drawable id.
        switch (type) {
            case C2C:
                return R.mipmap.head_other;
            case Group:
                return R.mipmap.head_group;
            default:
                return 0;
        }
    }

    /**
     * 跳转聊天界面
     */
    @Override
    public void navToDetail(Context context) {
        ChatActivity.navToChat(context, identify, type);
    }

    /**
     * 获取最后一条消息的摘要
     * 如果有草稿，如果草稿生产时间晚于最近一条消息的时间，显示草稿
     */
    @Override
    public String getLastMessageSummary() {
        String lastMsgSum = "";
        if (conversation.hasDraft()) {
            // The draft is wrapped as a TextMessage so its summary is built the same way as a
            // message's.
            TextMessage message = new TextMessage(conversation.getDraft());
            // The draft wins when there is no message or the message is strictly older. A message
            // at 100 and a draft at 120 show the draft label plus the draft; equal timestamps show
            // the message.
            if (lastMessage == null || lastMessage.getMessage().timestamp() < conversation.getDraft().getTimestamp())
                lastMsgSum = MedicalSystemApplication.getContext().getString(R.string.conversation_draft) + message.getSummary();
            else
                lastMsgSum = lastMessage.getSummary();
        } else if (lastMessage == null)
            lastMsgSum = "";
        else
            lastMsgSum = lastMessage.getSummary();
        return lastMsgSum;
    }

    /**
     * 获取会话名称，如果为群组会话，返回群名称，否则返回好友备注（昵称）
     */
    @Override
    public String getName() {
        // If the group name is empty, or a one-to-one chat has no friend profile, the peer id is
        // used.
        if (type == TIMConversationType.Group) {
            name = GroupInfo.getInstance().getGroupName(identify);
            if (name.equals(""))
                name = identify;
        } else {
            FriendProfile friendProfile = FriendshipInfo.getInstance().getProfile(identify);
            if (friendProfile == null) name = identify;
            else
                name = friendProfile.getName();
        }
        return name;
    }

    /**
     * 获取最新消息时间
     */
    @Override
    public long getLastMessageTime() {
        long time;
        if (conversation.hasDraft()) {
            // Same rule as the summary: a draft at 120 beats a message at 100 and gives 120; with
            // neither, the time is 0.
            if (lastMessage == null || lastMessage.getMessage().timestamp() < conversation.getDraft().getTimestamp())
                time = conversation.getDraft().getTimestamp();
            else
                time = lastMessage.getMessage().timestamp();
        } else if (lastMessage == null)
            time = 0;
        else
            time = lastMessage.getMessage().timestamp();
        return time;

    }

    /**
     * 获取未读消息数量
     */
    @Override
    public long getUnreadNum() {
        if (conversation == null) return 0;
        else return conversation.getUnreadMessageNum();
    }

    /**
     * 消息已读
     */
    @Override
    public void readAllMessage() {
        if (conversation != null)
            conversation.setReadMessage();
    }

    public TIMConversationType getType() {
        return conversation.getType();
    }
}
