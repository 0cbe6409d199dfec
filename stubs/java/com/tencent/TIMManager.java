// Stand-in for the Tencent IM SDK (com.tencent): the IM entry point. It signs in any identifier
// that comes with a non-empty signature, remembers who is signed in (and hands that user to the
// TLS stand-in as its last user), and keeps one conversation per type and peer in memory.
// Callbacks come on the main thread.
package com.tencent;

import android.os.Handler;
import android.os.Looper;

import com.tencent.qcloud.tlslibrary.service.TLSService;

import java.util.HashMap;
import java.util.Map;

public class TIMManager {
    /** Error code for a login without a signature (not one of the app's 6200/6208). */
    public static final int ERR_NO_SIGNATURE = 70001;

    private static final TIMManager instance = new TIMManager();

    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private String loginUser;

    public static TIMManager getInstance() {
        return instance;
    }

    public void login(int sdkAppId, TIMUser user, final String userSig, final TIMCallBack cb) {
        final boolean signed = userSig != null && userSig.length() > 0;
        if (signed) {
            loginUser = user.getIdentifier();
            TLSService.getInstance().setLastUser(loginUser, userSig);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signed)
                    cb.onSuccess();
                else
                    cb.onError(ERR_NO_SIGNATURE, "user signature is empty");
            }
        });
    }

    /** The identifier signed in last, or null when nobody has signed in. */
    public String getLoginUser() {
        return loginUser;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + ":" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }
}
