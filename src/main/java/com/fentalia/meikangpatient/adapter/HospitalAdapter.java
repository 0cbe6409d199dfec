/*
 * Binds hospital results to rows showing name, address, level and phone. It reads the caller's
 * list directly, so the caller refills that list and notifies the adapter. Rows are recycled
 * through a ViewHolder stored in the view tag.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.HospitalInfos;

import java.util.List;

/**
 * 医院列表：名称、地址、等级、电话。列表由调用者持有并刷新。
 */
public class HospitalAdapter extends BaseAdapter {
    private Context context;
    private List<HospitalInfos> list;

    /**
     * Caches the four TextViews so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView name;
        TextView address;
        TextView level;
        TextView phone;
    }

    public HospitalAdapter(Context context, List<HospitalInfos> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the list has no view to recycle. Otherwise the cached
        // holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_hospital, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_hosp_name);
            holder.address = (TextView) convertView.findViewById(R.id.tv_hosp_address);
            holder.level = (TextView) convertView.findViewById(R.id.tv_hosp_level);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_hosp_phone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HospitalInfos info = list.get(position);
        holder.name.setText(info.getHospName());
        holder.address.setText(info.getHospAddress());
        // The int level is passed as a format argument to the hospital_level string.
        holder.level.setText(context.getString(R.string.hospital_level, info.getHosLevel()));
        holder.phone.setText(info.getContactPhone());
        return convertView;
    }
}
