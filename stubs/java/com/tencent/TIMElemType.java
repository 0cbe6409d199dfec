// Stand-in for the Tencent IM SDK (com.tencent): the kind of one element of a message.
package com.tencent;

public enum TIMElemType {
    Text, Face, Image, Sound, Video, Custom, GroupTips, File
}
