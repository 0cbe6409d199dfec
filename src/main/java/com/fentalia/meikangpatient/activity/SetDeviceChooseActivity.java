/*
 * Hosts the device-choice fragment directly in the window's content view, with no layout of its
 * own.
 */
package com.fentalia.meikangpatient.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fentalia.meikangpatient.fragment.SecondFragmentSetDeviceChoose;

/**
 * 设备管理：只显示 SecondFragmentSetDeviceChoose，保存后由它关闭。
 */
public class SetDeviceChooseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added only on first creation. After recreation the fragment manager restores the
		// existing fragment, so adding again would stack a copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SecondFragmentSetDeviceChoose()).commit();
		}
	}
}
