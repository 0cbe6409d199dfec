// Stand-in for Baidu ApiStore's SDK: what a request reports on the main thread, onSuccess or
// onError first, then onComplete.
package com.baidu.apistore.sdk;

public class ApiCallBack {
    public void onSuccess(int status, String responseString) {
    }

    /** status is -1 when no reply came; e is null when the server replied with an error status. */
    public void onError(int status, String responseString, Exception e) {
    }

    public void onComplete() {
    }
}
