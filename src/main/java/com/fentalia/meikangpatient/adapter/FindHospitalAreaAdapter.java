/*
 * Adapter for the province, city or district picker. Each row is a single TextView whose selected
 * state follows the item's isSelect flag. The caller changes flags in the shared list and then
 * notifies the adapter.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.provinceInfo;

import java.util.List;

/**
 * 找医院中省、市、区弹出框的列表，选中的一项高亮。列表由调用者持有并刷新。
 */
public class FindHospitalAreaAdapter extends BaseAdapter {
    private Context context;
    private List<provinceInfo> list;

    public FindHospitalAreaAdapter(Context context, List<provinceInfo> list) {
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
        // The position doubles as the id, so ids change when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must itself be a TextView, because a recycled view is cast the
        // same way.
        TextView name = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_area, parent, false));
        name.setText(list.get(position).getName());
        // Must be set on every bind, since a recycled row may still carry another item's selected
        // state.
        name.setSelected(list.get(position).isSelect());
        return name;
    }
}
