// Stand-in for the Tencent IM SDK (com.tencent): the SDK log level; the app stores its ordinal.
package com.tencent;

public enum TIMLogLevel {
    DEBUG
}
