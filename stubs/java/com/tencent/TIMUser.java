// Stand-in for the Tencent IM SDK (com.tencent): the account that signs in to the IM service.
package com.tencent;

public class TIMUser {
    private String identifier;
    private String appIdAt3rd;
    private String accountType;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setAppIdAt3rd(String appIdAt3rd) {
        this.appIdAt3rd = appIdAt3rd;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
