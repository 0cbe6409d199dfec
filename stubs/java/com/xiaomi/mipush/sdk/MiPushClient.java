// Stand-in for Xiaomi's MiPush client: there is no push service here, so it posts no
// notifications and has none to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void clearNotification(Context context) {
    }
}
