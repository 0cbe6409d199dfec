/*
 * Static help screen for the elderly smartwatch: it shows the help layout, sets the title and
 * closes when the back icon in the title bar is tapped.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;

public class WatchHelpActivity extends Activity implements View.OnClickListener {
    private TextView title;
    private ImageView title_img_left;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_watch_help);

        initialView();
    }

    /**
     * Uses the title ids title_tv and title_image_left. The back icon is made visible and sends
     * taps to onClick, which only finishes the activity.
     */
    private void initialView() {
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("老年版智能手表说明");

        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            default:
                break;
        }
    }
}
