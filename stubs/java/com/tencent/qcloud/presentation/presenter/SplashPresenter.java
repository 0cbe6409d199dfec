// Stand-in for Tencent's qcloud presentation helpers: the splash screen's presenter. The app only
// creates it, so it only keeps its view.
package com.tencent.qcloud.presentation.presenter;

import com.tencent.qcloud.presentation.viewfeatures.SplashView;

public class SplashPresenter {
    private final SplashView view;

    public SplashPresenter(SplashView view) {
        this.view = view;
    }
}
