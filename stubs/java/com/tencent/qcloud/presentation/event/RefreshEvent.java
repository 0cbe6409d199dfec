// Stand-in for Tencent's qcloud presentation helpers: the listener of IM session refreshes. The IM
// stand-in never refreshes, so there is nothing to listen to.
package com.tencent.qcloud.presentation.event;

public class RefreshEvent {
    private static final RefreshEvent instance = new RefreshEvent();

    public static RefreshEvent getInstance() {
        return instance;
    }
}
