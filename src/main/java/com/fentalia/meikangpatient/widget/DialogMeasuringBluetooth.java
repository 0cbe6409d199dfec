/*
 * Full-screen dialog that shows a message and reports two actions through one callback code. It
 * sends 1 when the stop button is tapped and then dismisses itself. It sends 2 on every change of
 * the voice toggle.
 */
package com.fentalia.meikangpatient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fentalia.meikangpatient.R;

/**
 * 测量中对话框：显示提示文字，停止按钮和语音开关交给调用者处理
 */
public class DialogMeasuringBluetooth extends Dialog {

    public interface DialogControlCallBack {
        /**
         * @param type 1 停止测量，2 语音开关
         */
        void control(int type);
    }

    /**
     * Public so the caller can read or set the toggle; setting it in code also fires control(2)
     * when the checked state actually changes.
     */
    public ToggleButton tb_voice_dialog;

    public DialogMeasuringBluetooth(Context context, String msg, final DialogControlCallBack callBack) {
        super(context, R.style.Dialog_Fullscreen);
        setContentView(R.layout.dialog_measuring_bluetooth);
        // The back key and outside taps cannot close it, so only the stop button dismisses it
        // here.
        setCancelable(false);
        ((TextView) findViewById(R.id.tv_measuring_dialog)).setText(msg);
        tb_voice_dialog = (ToggleButton) findViewById(R.id.tb_voice_dialog);
        tb_voice_dialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callBack.control(2);
            }
        });
        findViewById(R.id.bt_stop_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.control(1);
                dismiss();
            }
        });
    }
}
