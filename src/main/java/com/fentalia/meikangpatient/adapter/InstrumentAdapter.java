/*
 * Lists bound instrument types, one string per row. The list is held by reference from the caller.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;

import java.util.List;

/**
 * 已绑定仪器列表：每行显示一台仪器的类型。
 */
public class InstrumentAdapter extends BaseAdapter {
	private Context context;
	private List<String> types;

	public InstrumentAdapter(Context context, List<String> types) {
		this.context = context;
		this.types = types;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return types == null ? 0 : types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. The TextView is looked up again on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_instrument, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_instrument_type)).setText(types.get(position));
		return convertView;
	}
}
