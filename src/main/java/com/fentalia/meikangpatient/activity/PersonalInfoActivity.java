/*
 * Shows one family member's name, relation, ID card and height, read from the local familyMembers
 * table by the patientId extra. Tapping the name or height opens the single-field editor with the
 * column to change. Because onResume re-reads the row, edits appear when the user comes back.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;

/**
 * 家庭成员资料（extra patientId）：从本地表familyMembers显示；点姓名或身高进入PersonalInfoChangeSingleActivity修改。
 */
public class PersonalInfoActivity extends Activity implements View.OnClickListener {
    private long patientId;
    private SQLiteDatabase db;
    private TextView tv_name_member, tv_relation_member, tv_idcard_member, tv_height_member;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_personal_info_member);
        // Defaults to 0 when the extra is missing.
        patientId = getIntent().getLongExtra("patientId", 0);
        ((TextView) findViewById(R.id.title_tv)).setText("成员资料");
        ImageView title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        tv_name_member = (TextView) findViewById(R.id.tv_name_member);
        tv_relation_member = (TextView) findViewById(R.id.tv_relation_member);
        tv_idcard_member = (TextView) findViewById(R.id.tv_idcard_member);
        tv_height_member = (TextView) findViewById(R.id.tv_height_member);
        tv_name_member.setOnClickListener(this);
        tv_height_member.setOnClickListener(this);
        try {
            // Opened once here and reused by every onResume query.
            db = SqliteDBGetter.newInstance().openDatabase(this, "medical.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 每次回到本页都从表中重新显示，修改后的值随之出现。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The id is bound as a string parameter, not concatenated into the SQL.
        Cursor c = db.rawQuery("SELECT * FROM familyMembers WHERE patientId=?", new String[]{patientId + ""});
        // Only the first matching row is shown. If there is no row, the views keep their current
        // text.
        if (c.moveToFirst()) {
            tv_name_member.setText(c.getString(c.getColumnIndex("realName")));
            tv_relation_member.setText(c.getString(c.getColumnIndex("relation")));
            tv_idcard_member.setText(c.getString(c.getColumnIndex("idcard")));
            tv_height_member.setText(c.getString(c.getColumnIndex("height")));
        }
        // The cursor is closed on every path because nothing between the query and here throws on
        // a missing row.
        c.close();
    }

    @Override
    public void onClick(View v) {
        // Built before the switch, so it also carries patientId. The back button simply ignores
        // it.
        Intent intent = new Intent(this, PersonalInfoChangeSingleActivity.class);
        intent.putExtra("patientId", patientId);
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            case R.id.tv_name_member:
                intent.putExtra("titleName", "修改姓名");
                // paramName is the column the editor updates, matching the column names read in
                // onResume.
                intent.putExtra("paramName", "realName");
                startActivity(intent);
                break;
            case R.id.tv_height_member:
                intent.putExtra("titleName", "修改身高");
                intent.putExtra("paramName", "height");
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
