// Stand-in for the Tencent IM SDK (com.tencent): one element (text, face, image...) of a message.
package com.tencent;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
