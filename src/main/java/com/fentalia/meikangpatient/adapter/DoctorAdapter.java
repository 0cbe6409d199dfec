/*
 * Lists doctors with a sign button in each row; tapping the button checks the patient's stored
 * signing state before doing anything. The state lives in the "doctor" SharedPreferences under
 * "state": "0" and "1" only show a toast, and any other value, including no stored value, sets
 * "isfirst" to true and opens MyDoctor with the tapped doctor. Rows are recycled through a
 * ViewHolder kept in the row's tag.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MyDoctor;
import com.fentalia.meikangpatient.bean.DoctorInfo;
import com.tencent.qcloud.ui.CircleImageView;

import java.util.List;

public class DoctorAdapter extends BaseAdapter {

    private Context context;
    private List<DoctorInfo> list;

    private SharedPreferences preferences;
    /**
     * view and viewHolder are reassigned on every getView call, so they only ever hold the row
     * being bound at that moment.
     */
    private View view;
    private ViewHolder viewHolder;

    static class ViewHolder {
        public TextView doctor_department;
        public TextView doctor_name;
        public TextView doctor_number;
        public TextView doctor_position;
        public Button doctor_sign;
        public CircleImageView image;
    }

    public DoctorAdapter(Context context, List<DoctorInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder in its tag, so the findViewById lookups run
        // only for freshly inflated rows.
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_doctor, null);
            viewHolder = new ViewHolder();
            viewHolder.image = (CircleImageView) view.findViewById(R.id.cv_doctor);
            viewHolder.doctor_name = (TextView) view.findViewById(R.id.doctor_name);
            viewHolder.doctor_position = (TextView) view.findViewById(R.id.doctor_position);
            viewHolder.doctor_department = (TextView) view.findViewById(R.id.doctor_Department);
            viewHolder.doctor_number = (TextView) view.findViewById(R.id.doctor_number);
            viewHolder.doctor_sign = (Button) view.findViewById(R.id.doctor_sign);

            view.setTag(viewHolder);
        }
        viewHolder.doctor_name.setText(list.get(position).getDoctorname());
        // The position label is filled from getDoctorDepartment and the department label from
        // getShowName.
        viewHolder.doctor_position.setText(list.get(position).getDoctorDepartment());
        viewHolder.doctor_department.setText(list.get(position).getShowName());
        viewHolder.doctor_number.setText(list.get(position).getDoctornumber());

        // Each bind replaces the button's old listener, so a recycled button always acts on the
        // doctor at its current position, which the listener captures as final.
        viewHolder.doctor_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again on every click, so a value saved elsewhere takes effect
                // on the next tap.
                preferences = context.getSharedPreferences("doctor", Context.MODE_PRIVATE);
                // "0" shows a toast saying the signing request is pending; "1" shows one saying
                // the patient is already signed.
                if ("0".equals(preferences.getString("state", ""))) {
                    Toast.makeText(context, "签约正在申请中", Toast.LENGTH_SHORT).show();
                } else if ("1".equals(preferences.getString("state", ""))) {
                    Toast.makeText(context, "已经签约", Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    // commit writes synchronously, so the flag is stored before MyDoctor is
                    // started.
                    editor.putBoolean("isfirst",true);
                    editor.commit();
                    Intent intent = new Intent(context, MyDoctor.class);
                    // The DoctorInfo is passed as an Intent extra under "doctor", so it has to be
                    // Serializable or Parcelable for this putExtra overload.
                    intent.putExtra("doctor", list.get(position));
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }
}
