/*
 * Hosts the reference-value fragment directly in the window's content view, with no layout of its
 * own.
 */
package com.fentalia.meikangpatient.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fentalia.meikangpatient.fragment.SecondFragmentSetProjectChange;

/**
 * 参考值设置：只显示 SecondFragmentSetProjectChange。
 */
public class SetProjectChangeActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation because the fragment manager restores the fragment already there,
		// so a second add would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SecondFragmentSetProjectChange()).commit();
		}
	}
}
