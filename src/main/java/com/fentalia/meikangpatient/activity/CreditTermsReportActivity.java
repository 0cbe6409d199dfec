/*
 * Shows the report service terms. The back image just closes the screen. The read button also
 * closes it and stores "isShowTerms" as "no" in the private "config" preferences, so code reading
 * that key can tell the terms were acknowledged.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;

public class CreditTermsReportActivity extends Activity implements View.OnClickListener{
	private TextView title;
	private ImageView title_img_left, title_img_right;
	private Button btn_read;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_credit_terms_report);
		
		initialView();
	}
	
	/**
	 * 初始化界面
	 */
	private void initialView() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("报告服务条款");
		
		btn_read = (Button) findViewById(R.id.btn_read);
		btn_read.setOnClickListener(this);
		
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		
		title_img_left.setVisibility(View.VISIBLE);
		
		title_img_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;
		case R.id.btn_read:
			// finish() only schedules the close once this handler returns, so the preference write
			// below still runs.
			finish();
			SharedPreferences preferences = getSharedPreferences("config",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("isShowTerms", "no");
			// commit writes synchronously on the main thread. The flag is stored as the string
			// "no", not a boolean, so readers must compare text.
			editor.commit();
			break;
		default:
			break;
		}
	}
}
