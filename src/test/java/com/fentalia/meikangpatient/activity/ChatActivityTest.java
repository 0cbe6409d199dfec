package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.model.MessageFactory;
import com.fentalia.meikangpatient.model.NomalConversation;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMFaceElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Chatting with a doctor on the IM stand-in, and the conversation's summary. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static String row(ChatActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void signedDoctorOpensChatWithEarlierMessages() throws Exception {
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "13900000001");
        TIMMessage earlier = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText("医生您好");
        earlier.addElement(text);
        TIMFaceElem face = new TIMFaceElem();
        face.setIndex(14);
        earlier.addElement(face);
        conversation.sendMessage(earlier, new TIMValueCallBack<TIMMessage>() {
            public void onError(int code, String desc) {
            }

            public void onSuccess(TIMMessage value) {
            }
        });
        Activity app = Robolectric.buildActivity(Activity.class).get();
        app.getSharedPreferences("doctor", Context.MODE_PRIVATE).edit().putBoolean("isfirst", false)
                .putString("state", "1").putString("mobile", "13900000001").putString("drName", "刘明").commit();

        MyDoctor doctor = Robolectric.buildActivity(MyDoctor.class).setup().get();
        doctor.findViewById(R.id.bt_tell).performClick();
        final ChatActivity chat = TestSupport.follow(doctor, ChatActivity.class);
        assertTrue(doctor.isFinishing());
        assertEquals("刘明", ((TextView) chat.findViewById(R.id.title_tv)).getText().toString());
        TestSupport.waitFor(() -> ((ListView) chat.findViewById(R.id.lv_chat)).getAdapter().getCount() == 1);
        assertEquals("医生您好[微笑]", row(chat, 0));
        assertEquals(0, conversation.getUnreadMessageNum());
    }

    @Test
    public void sentTextShowsAndBecomesConversationSummary() throws Exception {
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "13900000002");
        NomalConversation summary = new NomalConversation(conversation);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        summary.navToDetail(list);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                TestSupport.nextStarted(list, ChatActivity.class)).setup();
        final ChatActivity chat = controller.get();
        final EditText input = (EditText) chat.findViewById(R.id.et_chat_input);
        input.setText("血压偏高怎么办");
        chat.findViewById(R.id.bt_chat_send).performClick();
        TestSupport.waitFor(() -> ((ListView) chat.findViewById(R.id.lv_chat)).getAdapter().getCount() == 1);
        assertEquals("血压偏高怎么办", row(chat, 0));
        assertEquals("", input.getText().toString());

        final TIMMessage[] last = new TIMMessage[1];
        conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
            public void onError(int code, String desc) {
            }

            public void onSuccess(List<TIMMessage> value) {
                last[0] = value.get(0);
            }
        });
        TestSupport.waitFor(() -> last[0] != null);
        summary.setLastMessage(MessageFactory.getMessage(last[0]));
        assertEquals("13900000002", summary.getName());
        assertEquals("血压偏高怎么办", summary.getLastMessageSummary());
        assertEquals(last[0].timestamp(), summary.getLastMessageTime());
        assertEquals(1, summary.getUnreadNum());
        summary.readAllMessage();
        assertEquals(0, summary.getUnreadNum());

        // unsent text stays as the conversation's draft and comes back when the chat opens again
        input.setText("还想问");
        controller.pause();
        assertTrue(conversation.hasDraft());
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        assertEquals("还想问", ((EditText) again.findViewById(R.id.et_chat_input)).getText().toString());
    }
}
