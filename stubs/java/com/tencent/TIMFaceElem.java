// Stand-in for the Tencent IM SDK (com.tencent): a face (emoticon) element of a message, by its
// index in the app's emoticon list.
package com.tencent;

public class TIMFaceElem extends TIMElem {
    private int index;

    @Override
    public TIMElemType getType() {
        return TIMElemType.Face;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
