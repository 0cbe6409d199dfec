// Stand-in for Tencent's TLS (sign-in service) library: starts TLS. The TLS stand-in keeps its
// state in memory and needs no set-up.
package com.tencent.qcloud.tlslibrary.service;

import android.content.Context;

public class TlsBusiness {
    public static void init(Context context) {
    }
}
