/*
 * A two-button dialog with no window title, built through Builder. Any title, message or button
 * text left null hides that view. Each button calls its listener, if set, with the dialog and the
 * matching BUTTON_ constant, then dismisses the dialog.
 */
package com.fentalia.meikangpatient.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;

/**
 * 标题、内容与两个按钮的对话框；点按钮先回调监听，再关闭对话框。
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // Must run before setContentView in create(), because Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setContentView(R.layout.dialog_custom);
            setText((TextView) dialog.findViewById(R.id.custom_dialog_title), title);
            setText((TextView) dialog.findViewById(R.id.custom_dialog_message), message);
            setButton(dialog, (Button) dialog.findViewById(R.id.custom_dialog_positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) dialog.findViewById(R.id.custom_dialog_negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        /**
         * Only null hides the view; an empty string keeps the view visible with no text.
         */
        private static void setText(TextView view, String text) {
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }

        private static void setButton(final CustomDialog dialog, Button button, String text,
                                      final DialogInterface.OnClickListener listener, final int which) {
            // A button hidden for null text still gets its click handler; it simply cannot be
            // tapped while it is GONE.
            setText(button, text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, as passed
                        // in by create().
                        listener.onClick(dialog, which);
                    }
                    // The dialog is dismissed after the listener returns, even when no listener
                    // was set.
                    dialog.dismiss();
                }
            });
        }
    }
}
