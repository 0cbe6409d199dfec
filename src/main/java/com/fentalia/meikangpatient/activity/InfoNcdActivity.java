/*
 * Displays one news item received as the Serializable "InfoNcdModel" extra. Its text fields go
 * straight into TextViews, and its header image is loaded by Universal Image Loader with memory
 * and disk caching. The back icon finishes the page.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.model.InfoNcdModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 资讯详情：显示传入的InfoNcdModel的标题、作者、发表时间、图片和正文。
 */
public class InfoNcdActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_ncd);
        // getExtras() and the model are used without null checks, so the launching intent must
        // carry this extra.
        InfoNcdModel model = (InfoNcdModel) getIntent().getExtras().getSerializable("InfoNcdModel");

        ((TextView) findViewById(R.id.title_tv)).setText("资讯详情");
        ImageView back = (ImageView) findViewById(R.id.title_image_left);
        back.setImageResource(R.drawable.icon_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        ((TextView) findViewById(R.id.info_title)).setText(model.gettitle());
        ((TextView) findViewById(R.id.info_author)).setText(model.getauthor());
        ((TextView) findViewById(R.id.info_time)).setText(model.getIssueTime());
        ((TextView) findViewById(R.id.info_content)).setText(model.getcontent());
        // Caching in memory and on disk lets a reopened item reuse the image instead of
        // downloading it again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // Loading is asynchronous, so the image view fills in once the download or cache read
        // finishes.
        ImageLoader.getInstance().displayImage(model.getheadImageUrl(), (ImageView) findViewById(R.id.info_image), options);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;

            default:
                break;
        }
    }
}
