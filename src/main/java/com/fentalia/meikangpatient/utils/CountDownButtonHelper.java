/*
 * Disables a button for a countdown and writes the given text plus the remaining seconds on each
 * tick. When the countdown ends, it enables the button again, restores its earlier label and calls
 * the optional listener. RUNNING links each button to its active helper. Calling start() on
 * another helper for the same button cancels the first countdown and keeps the label saved before
 * any countdown text appeared.
 */
package com.fentalia.meikangpatient.utils;

import android.os.CountDownTimer;
import android.widget.Button;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 按钮倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复可点与原文字。
 * 同一按钮上启动新的倒计时会停止旧的（如获取验证码失败时用 1 秒的倒计时提前恢复按钮）。
 */
public class CountDownButtonHelper {

    /**
     * 每个按钮正在运行的倒计时（只在主线程使用）。
     */
    private static final Map<Button, CountDownButtonHelper> RUNNING = new WeakHashMap<Button, CountDownButtonHelper>();

    private final Button button;
    private final CountDownTimer timer;
    /**
     * Set in start(): taken from the button, or from the replaced helper, so a countdown label
     * such as "60s" is never the one restored.
     */
    private CharSequence originalText;
    private OnFinishListener listener;

    /**
     * @param text    倒计时秒数前显示的文字
     * @param seconds 总秒数
     * @param stepSec 刷新间隔（秒）
     */
    public CountDownButtonHelper(final Button button, final String text, int seconds, int stepSec) {
        this.button = button;
        // The multiplication is done in long so that large second counts do not overflow int.
        timer = new CountDownTimer(seconds * 1000L, stepSec * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The seconds are rounded up: 59500 ms left shows 60 and 1 ms shows 1, so 0 never
                // shows while ticking.
                button.setText(text + (millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // The entry is removed so the next start() on this button takes the button's real
                // label.
                RUNNING.remove(button);
                button.setEnabled(true);
                button.setText(originalText);
                if (listener != null) {
                    listener.finish();
                }
            }
        };
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public void start() {
        // This also covers calling start() twice on the same helper: old is then this helper, its
        // own timer is cancelled and restarted, and the saved label is kept.
        CountDownButtonHelper old = RUNNING.put(button, this);
        if (old != null) {
            // A cancelled CountDownTimer delivers no onFinish, so the replaced helper's listener
            // is never called.
            old.timer.cancel();
            originalText = old.originalText;
        } else {
            originalText = button.getText();
        }
        button.setEnabled(false);
        timer.start();
    }

    public interface OnFinishListener {
        void finish();
    }
}
