/*
 * Tests the chat screen against the IM classes used in the test build. The first test follows the
 * whole path from the main tab through a hospital search and a doctor signing to a chat. Before
 * that, it seeds the conversation with one text-and-face message so the chat has a history to
 * load, and at the end it sends a text and checks the conversation summary built by
 * NomalConversation and MessageFactory. The second test opens chat through
 * NomalConversation.navToDetail and checks that unsent input is kept as the conversation's draft
 * across a pause and a new activity. The helpers row and last read back one chat row and the
 * newest stored message.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowDialog;

import stubserver.MedicalServer;

/** Chatting with a signed doctor on the IM stand-in, and the conversation's summary and draft. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Builds the row view fresh (no convertView) and casts it to TextView, so it fits only
     * adapters whose row view is itself a TextView.
     */
    private static String row(ChatActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** 找医院 → a hospital → a doctor → 签约 → 确定; the doctor accepts; 我 → 我的医生 → 在线咨询. */
    @Test
    public void signedDoctorFromMeTabOpensChatWhereTextIsSent() throws Exception {
        MedicalServer server = TestSupport.server();
        TestSupport.signedIn(server);
        // The earlier message has to be on this same C2C conversation for the chat opened later to
        // load it as history.
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "13900000001");
        TIMMessage earlier = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText("医生您好");
        earlier.addElement(text);
        TIMFaceElem face = new TIMFaceElem();
        // The message carries a text element followed by a face element, and the chat shows them
        // as one row: the text, then the face's bracketed label.
        face.setIndex(14);
        earlier.addElement(face);
        // The send result is not checked; only the stored message matters for the later history
        // load.
        conversation.sendMessage(earlier, new TIMValueCallBack<TIMMessage>() {
            public void onError(int code, String desc) {
            }

            public void onSuccess(TIMMessage value) {
            }
        });
        // The controller is kept so the main tab can be paused and resumed after the doctor
        // accepts.
        ActivityController<MainTab> controller = Robolectric.buildActivity(MainTab.class).setup();
        MainTab main = controller.get();
        // The my-doctor row stays hidden until a signing exists.
        assertEquals(View.GONE, main.findViewById(R.id.me_my_doctor).getVisibility());
        GridView grid = (GridView) main.findViewById(R.id.main_grid_device);
        // The last tile in the device grid leads to the hospital finder.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        NearbyHospital nearby = TestSupport.follow(main, NearbyHospital.class);
        nearby.findViewById(R.id.id_iv_right).performClick();
        SearchHospitalActivity search = TestSupport.follow(nearby, SearchHospitalActivity.class);
        ListView hospitals = (ListView) search.findViewById(R.id.lv_search);
        ((EditText) search.findViewById(R.id.et_search)).setText("第一人民医院");
        search.findViewById(R.id.bt_search).performClick();
        // Search results arrive asynchronously, so the test waits for exactly one hospital.
        TestSupport.waitFor(() -> hospitals.getAdapter().getCount() == 1);
        hospitals.performItemClick(null, 0, 0);
        Hospital hospital = TestSupport.follow(search, Hospital.class);
        ListView doctors = (ListView) hospital.findViewById(R.id.lv_doctor);
        // The doctor list's adapter is only set once its data has loaded.
        TestSupport.waitFor(() -> doctors.getAdapter() != null);
        doctors.getAdapter().getView(0, null, doctors).findViewById(R.id.doctor_sign).performClick();
        MyDoctor applying = TestSupport.follow(hospital, MyDoctor.class);
        applying.findViewById(R.id.bt_sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        SharedPreferences prefs = applying.getSharedPreferences("doctor", Context.MODE_PRIVATE);
        // The test waits until the server has recorded one signing and the app has stored state
        // "0" for it.
        TestSupport.waitFor(() -> server.hospitals.signings.size() == 1 && "0".equals(prefs.getString("state", "")));
        // Setting the server's signing to state "1" acts as the doctor's acceptance. The pause and
        // resume then run the main tab's resume handling again with the accepted signing.
        server.hospitals.signings.get(0).state = "1";

        controller.pause().resume();
        ((RadioButton) main.findViewById(R.id.main_tab_me)).setChecked(true);
        main.findViewById(R.id.me_my_doctor).performClick();
        MyDoctor doctor = TestSupport.follow(main, MyDoctor.class);
        assertEquals("刘明", ((TextView) doctor.findViewById(R.id.doctor_name)).getText().toString());
        // Once the accepted status is loaded, the sign button offers cancellation instead.
        TestSupport.waitFor(() -> "取消签约".equals(((Button) doctor.findViewById(R.id.bt_signing)).getText().toString()));
        doctor.findViewById(R.id.bt_tell).performClick();
        final ChatActivity chat = TestSupport.follow(doctor, ChatActivity.class);
        // Opening the chat also finishes the doctor screen.
        assertTrue(doctor.isFinishing());
        assertEquals("刘明", ((TextView) chat.findViewById(R.id.title_tv)).getText().toString());
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        // The seeded message loads as one row, and opening the chat leaves the conversation with
        // no unread messages.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("医生您好[微笑]", row(chat, 0));
        assertEquals(0, conversation.getUnreadMessageNum());

        // an empty input sends nothing; a text shows in the list and becomes the conversation's summary
        chat.findViewById(R.id.bt_chat_send).performClick();
        final EditText input = (EditText) chat.findViewById(R.id.et_chat_input);
        input.setText("血压偏高怎么办");
        chat.findViewById(R.id.bt_chat_send).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("血压偏高怎么办", row(chat, 1));
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());
        // A summary built from the newest stored message shows the sent text, and its name
        // resolves to the signed doctor's name.
        NomalConversation summary = new NomalConversation(conversation);
        summary.setLastMessage(MessageFactory.getMessage(last(conversation)));
        assertEquals("血压偏高怎么办", summary.getLastMessageSummary());
        assertEquals("刘明", summary.getName());
    }

    @Test
    public void conversationOpensChatThatKeepsUnsentTextAsDraft() throws Exception {
        // A different peer from the first test, so this conversation starts with no history.
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "13900000002");
        // A plain activity only serves to start the chat, so the intent navToDetail builds can be
        // captured.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        new NomalConversation(conversation).navToDetail(list);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                TestSupport.nextStarted(list, ChatActivity.class)).setup();
        ((EditText) controller.get().findViewById(R.id.et_chat_input)).setText("还想问");
        // Pausing the chat is what stores the input as the conversation's draft.
        controller.pause();
        assertTrue(conversation.hasDraft());
        // A new chat built from the same intent must restore the draft into its input.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, controller.get().getIntent()).setup().get();
        assertEquals("还想问", ((EditText) again.findViewById(R.id.et_chat_input)).getText().toString());
    }

    /**
     * Asks for one message with no anchor message, which gives the newest one. The callback may
     * come later, so the result goes through a one-element array and waitFor polls until it is
     * set.
     */
    private static TIMMessage last(TIMConversation conversation) throws Exception {
        final TIMMessage[] last = new TIMMessage[1];
        conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
            public void onError(int code, String desc) {
            }

            public void onSuccess(List<TIMMessage> value) {
                last[0] = value.get(0);
            }
        });
        TestSupport.waitFor(() -> last[0] != null);
        return last[0];
    }
}
