/*
 * Shows the use-terms page. It sets the title and turns the top-left image into a back button that
 * finishes the activity. The page body comes entirely from the layout_credit_terms layout.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;

public class CreditTermsActivity extends Activity implements View.OnClickListener{
	private TextView title;
	private ImageView title_img_left, title_img_right;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_credit_terms);
		
		initialView();
	}
	
	/**
	 * 初始化界面
	 */
	private void initialView() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("使用条款");
		
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		
		title_img_left.setVisibility(View.VISIBLE);
		
		title_img_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back image is registered with this listener, so only that case can fire.
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;

		default:
			break;
		}
	}
}
