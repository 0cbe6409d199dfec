// Stand-in for Tencent's qcloud presentation helpers: the listener of group changes. The IM
// stand-in has no groups, so init() registers nothing.
package com.tencent.qcloud.presentation.event;

public class GroupEvent {
    private static final GroupEvent instance = new GroupEvent();

    public static GroupEvent getInstance() {
        return instance;
    }

    public void init() {
    }
}
