/*
 * Text chat with one conversation through the TIM SDK. navToChat passes the peer id and
 * conversation type as extras. onCreate opens the conversation, restores any saved draft into the
 * input, loads the latest 20 messages into a list adapter and then marks them read. A sent message
 * is added to the list only after the SDK reports success. onPause stores unsent text as the
 * conversation's draft, or clears the draft when the input is empty.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.model.Message;
import com.fentalia.meikangpatient.model.MessageFactory;
import com.fentalia.meikangpatient.model.NomalConversation;
import com.fentalia.meikangpatient.model.TextMessage;
import com.fentalia.meikangpatient.utils.MyToast;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面：与一个会话对象（如签约医生）收发文字消息
 */
public class ChatActivity extends Activity implements View.OnClickListener {
    private TIMConversation conversation;
    private NomalConversation nomalConversation;
    /**
     * Shared with the adapter, so additions appear after notifyDataSetChanged.
     */
    private List<Message> messages = new ArrayList<>();
    private ArrayAdapter<Message> adapter;
    private EditText input;

    /**
     * 打开与identify的聊天
     */
    public static void navToChat(Context context, String identify, TIMConversationType type) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        // TIMConversationType is an enum, so it travels as a Serializable extra and is read back
        // with getSerializableExtra.
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        String identify = getIntent().getStringExtra("identify");
        TIMConversationType type = (TIMConversationType) getIntent().getSerializableExtra("type");
        conversation = TIMManager.getInstance().getConversation(type, identify);
        nomalConversation = new NomalConversation(conversation);

        ((TextView) findViewById(R.id.title_tv)).setText(nomalConversation.getName());
        ImageView title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        input = (EditText) findViewById(R.id.et_chat_input);
        findViewById(R.id.bt_chat_send).setOnClickListener(this);
        // A draft left by onPause on an earlier visit is restored as its text summary.
        if (conversation.hasDraft()) {
            input.setText(new TextMessage(conversation.getDraft()).getSummary());
        }
        // Each row is item_chat_message's TextView, showing only the message's summary text.
        adapter = new ArrayAdapter<Message>(this, R.layout.item_chat_message, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getSummary());
                return view;
            }
        };
        ((ListView) findViewById(R.id.lv_chat)).setAdapter(adapter);

        //最近的消息，按时间先后显示
        conversation.getMessage(20, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                MyToast.showShort(ChatActivity.this, desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> list) {
                // Messages that MessageFactory cannot map come back as null and are skipped.
                for (TIMMessage timMessage : list) {
                    Message message = MessageFactory.getMessage(timMessage);
                    if (message != null) {
                        messages.add(message);
                    }
                }
                adapter.notifyDataSetChanged();
                // The conversation is marked read only after its messages have loaded.
                nomalConversation.readAllMessage();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            case R.id.bt_chat_send:
                // An empty input sends nothing.
                if (input.getText().length() == 0) {
                    break;
                }
                final TextMessage message = new TextMessage(input.getText().toString());
                conversation.sendMessage(message.getMessage(), new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onError(int code, String desc) {
                        MyToast.showShort(ChatActivity.this, desc);
                    }

                    @Override
                    public void onSuccess(TIMMessage timMessage) {
                        // The same TextMessage object is appended, and the input is cleared only
                        // on success, so a failed send keeps the text for another try.
                        messages.add(message);
                        adapter.notifyDataSetChanged();
                        input.setText("");
                    }
                });
                break;
        }
    }

    /**
     * 没发出的文字存为草稿
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A null draft replaces any draft stored earlier, so emptying the input also removes the
        // saved one.
        TIMMessageDraft draft = null;
        if (input.getText().length() > 0) {
            draft = new TIMMessageDraft();
            // Only the first element of the built message is stored as the draft.
            draft.addElem(new TextMessage(input.getText().toString()).getMessage().getElement(0));
        }
        conversation.setDraft(draft);
    }
}
