// Stand-in for the Tencent IM SDK (com.tencent): the callback of a call that returns a value.
package com.tencent;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T value);
}
