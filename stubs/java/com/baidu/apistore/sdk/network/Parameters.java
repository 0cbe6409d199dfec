// Stand-in for Baidu ApiStore's SDK: the named values of a request, sent form-encoded in the
// order they were put.
package com.baidu.apistore.sdk.network;

import java.util.LinkedHashMap;

public class Parameters extends LinkedHashMap<String, String> {
}
