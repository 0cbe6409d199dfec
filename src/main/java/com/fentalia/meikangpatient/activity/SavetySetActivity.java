/*
 * Security settings menu: the back arrow finishes the screen, one row opens
 * PasswordChangeActivity, and the other opens ForgetPasswordActivity with the "ForgetOrSet" extra
 * set to "set". onClick dispatches on the clicked view's id.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;

/**
 * 安全设置
 * 
 */
public class SavetySetActivity extends Activity implements View.OnClickListener {

	private RelativeLayout ll_change_pass, ll_reset_pass;
	private ImageView title_img_left;
	private ImageView title_img_right;
	private TextView title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_savety_set);
		initialView();
	}
	private void initialView() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("安全设置");
		ll_reset_pass = (RelativeLayout) findViewById(R.id.ll_reset_pass_safety);
		ll_reset_pass.setOnClickListener(this);
		ll_change_pass = (RelativeLayout) findViewById(R.id.ll_change_pass_safety);
		ll_change_pass.setOnClickListener(this);
		
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// One Intent is built per click; the change-password case sets its target class, while the
		// reset case replaces it with a new explicit Intent.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;
		case R.id.ll_change_pass_safety:
			intent.setClass(this, PasswordChangeActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_reset_pass_safety:
			intent = new Intent(this,ForgetPasswordActivity.class);
			// The reset row opens the same screen used for a forgotten password, with "set" passed
			// under the "ForgetOrSet" key.
			intent.putExtra("ForgetOrSet","set");
			startActivity(intent);
			break;
		case R.id.ll_function_introduction_aboutus:
			Toast.makeText(this, "功能介绍", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}
}
