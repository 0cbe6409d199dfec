// Stand-in for Tencent's qcloud presentation helpers: the splash screen as the presenter sees it.
package com.tencent.qcloud.presentation.viewfeatures;

public interface SplashView {
    void navToHome();

    void navToLogin();

    boolean isUserLogin();
}
