// Stand-in for Tencent's qcloud presentation helpers: the listener of friendship changes. The IM
// stand-in has no friend lists, so init() registers nothing.
package com.tencent.qcloud.presentation.event;

public class FriendshipEvent {
    private static final FriendshipEvent instance = new FriendshipEvent();

    public static FriendshipEvent getInstance() {
        return instance;
    }

    public void init() {
    }
}
