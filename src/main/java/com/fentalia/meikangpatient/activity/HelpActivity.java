/*
 * Shows a static device-binding help layout under the shared title bar, and its only action is the
 * back icon, which finishes the page.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;

/**
 * 仪器绑定帮助：静态说明页，只有返回键。
 */
public class HelpActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_help);

        ((TextView) findViewById(R.id.title_tv)).setText("仪器绑定帮助");
        ImageView title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is given this listener, so no other ids need handling.
        if (view.getId() == R.id.title_image_left) {
            finish();
        }
    }
}
