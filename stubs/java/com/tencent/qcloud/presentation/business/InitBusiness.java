// Stand-in for Tencent's qcloud presentation helpers: starts the IM SDK. The IM stand-in needs no
// set-up, so there is nothing to start.
package com.tencent.qcloud.presentation.business;

import android.content.Context;

public class InitBusiness {
    public static void start(Context context, int logLevel) {
    }
}
