/*
 * Slide for the banner: a drawable resource id with its caption text.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 轮播广告：图片资源和文字。
 */
public class Ad {
    private int resId;
    private String text;

    public Ad(int resId, String text) {
        this.resId = resId;
        this.text = text;
    }
}
