/*
 * Callback invoked with the dismissed mask, passed as a plain Object.
 */
package com.fentalia.meikangpatient.inter;

/**
 * 遮罩消退监听器
 */
public interface OnDismissListener {

    void onDismiss(Object mask);
}
