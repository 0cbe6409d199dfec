/*
 * Full-screen dialog that steps through the given instruction images one tap at a time, wrapping
 * back to the first. It also shows a Bluetooth icon chosen from the shared
 * SystemConst.btConnectState. show() resets to the first image and re-picks the icon each time it
 * opens. Tapping the icon asks the caller to connect only while the state is not STATE_CONNECTED.
 * refreshIV lets the caller swap the icon while the dialog is open.
 */
package com.fentalia.meikangpatient.widget;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;

/**
 * 仪器使用说明对话框：点图片看下一步；下方显示蓝牙连接状态，未连接时点它重新搜索仪器
 */
public class DialogInstructionsBluetooth extends Dialog {

    public interface ConnectStatusCallBack {
        void connect();
    }

    private final int[] imageResIds;
    private int current;
    private final ImageView iv_image, iv_connect_state;

    public DialogInstructionsBluetooth(Context context, int[] imageResIds, final ConnectStatusCallBack callBack) {
        super(context, R.style.Dialog_Fullscreen);
        this.imageResIds = imageResIds;
        setContentView(R.layout.dialog_instructions_bluetooth);
        iv_image = (ImageView) findViewById(R.id.iv_instructions_dialog);
        iv_connect_state = (ImageView) findViewById(R.id.iv_connect_state_dialog);
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around, e.g. with 3 images index 2 goes to 0; here and in show() the array
                // must hold at least one image.
                current = (current + 1) % DialogInstructionsBluetooth.this.imageResIds.length;
                iv_image.setImageResource(DialogInstructionsBluetooth.this.imageResIds[current]);
            }
        });
        iv_connect_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping while connected does nothing.
                if (SystemConst.btConnectState != BluetoothProfile.STATE_CONNECTED) {
                    callBack.connect();
                }
            }
        });
    }

    @Override
    public void show() {
        current = 0;
        iv_image.setImageResource(imageResIds[0]);
        refreshIV(SystemConst.btConnectState == BluetoothProfile.STATE_CONNECTED ? R.mipmap.instructions_connect_3 : R.mipmap.icon_bluetooth_disconnect);
        super.show();
    }

    /**
     * 更换连接状态图片
     */
    public void refreshIV(int resId) {
        iv_connect_state.setImageResource(resId);
    }
}
