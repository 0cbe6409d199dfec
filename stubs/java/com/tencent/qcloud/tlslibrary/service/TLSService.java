// Stand-in for Tencent's TLS (sign-in service) library: keeps in memory the last user that signed
// in to IM and that user's signature (null and "" when nobody has).
package com.tencent.qcloud.tlslibrary.service;

public class TLSService {
    private static final TLSService instance = new TLSService();

    private String lastIdentifier;
    private String lastSig = "";

    public static TLSService getInstance() {
        return instance;
    }

    public String getLastUserIdentifier() {
        return lastIdentifier;
    }

    /** The signature kept for identifier, or "" when it is not the last user. */
    public String getUserSig(String identifier) {
        return identifier != null && identifier.equals(lastIdentifier) ? lastSig : "";
    }

    public void setLastUser(String identifier, String sig) {
        lastIdentifier = identifier;
        lastSig = sig;
    }
}
