// Stand-in for the Tencent IM SDK (com.tencent): the kind of a conversation, one-to-one or group.
package com.tencent;

public enum TIMConversationType {
    C2C, Group
}
