// Stand-in for the Tencent IM SDK (com.tencent): a message, a list of elements with the time
// (in seconds) it was made or added to a conversation.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elements = new ArrayList<>();
    private long timestamp = System.currentTimeMillis() / 1000;

    public void addElement(TIMElem elem) {
        elements.add(elem);
    }

    /** The element at index i, or null when the message has fewer elements. */
    public TIMElem getElement(int i) {
        return i >= 0 && i < elements.size() ? elements.get(i) : null;
    }

    public int getElementCount() {
        return elements.size();
    }

    public long timestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
