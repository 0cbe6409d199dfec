/*
 * Shows selectable measurement items as check boxes whose states live in a caller-owned list of
 * maps, one map per list, picked by listindex. Each map is keyed by row position: getView reads it
 * to set each box, and every toggle writes back and refreshes. remove keeps positions and keys
 * aligned, and getCheckMap hands out the live map for this list.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fentalia.meikangpatient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureProjectSelectAdapter extends BaseAdapter {
    private Context context = null;
    private List<String> datas = null;
    private int listindex;

    //记录某一条是否被选中
    private ArrayList<Map<Integer,Boolean>> isCheckMap = new ArrayList<>();
    private Map<String, Boolean> isCheckMap2 = new HashMap<>();


    /**
     * The caller's list replaces the empty default, so changes here are seen by the caller; it
     * must already hold a map at index listindex.
     */
    public MeasureProjectSelectAdapter(Context context, List<String> datas, ArrayList<Map<Integer,Boolean>> isCheckMap,int listindex) {
        this.datas = datas;
        this.context = context;
        this.isCheckMap = isCheckMap;
        this.listindex = listindex;
    }

    /**
     * Sets every position from 0 to size-1 to the same state, as for select-all or clear-all.
     */
    public void configCheckMap(boolean checked) {
        for (int i = 0; i < datas.size(); i++) {
            isCheckMap.get(listindex).put(i, checked);
        }
    }

    /**
     * Copies states by position from the given map; a key missing there stores null.
     */
    public void configCheckMap(Map<Integer,Boolean> isCheckMap) {
        for (int i = 0; i < datas.size(); i++) {
            this.isCheckMap.get(listindex).put(i, isCheckMap.get(i));
            isCheckMap2.get(1);
        }
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewGroup layout = null;
        if (convertView == null) {
            layout = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.item_measure_project, parent, false);
        } else {
            layout = (ViewGroup) convertView;
        }

        String projectName = datas.get(position);
        CheckBox CBName = (CheckBox) layout.findViewById(R.id.cb_measure_project_name);

        CBName.setText(projectName);
        // The listener is attached before setChecked below, so restoring the state runs through
        // this row's own listener and writes back the value just read.
        CBName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckMap.get(listindex).put(position, isChecked);
                notifyDataSetChanged();
            }
        });

        // Unboxing needs an entry for this position before the row is shown, for example from
        // configCheckMap(boolean).
        CBName.setChecked(isCheckMap.get(listindex).get(position));

        // A new holder is tagged on each bind, while the check box is still found through
        // findViewById above.
        ViewHolder holder = new ViewHolder();
        holder.CBName = CBName;
        layout.setTag(holder);
        return layout;
    }

    public static class ViewHolder {
        public CheckBox CBName = null;
    }

    /**
     * Removes the item and moves the check entries after i down by one, so each stays with its item.
     */
    public void remove(int i) {
        datas.remove(i);
        // Example: with 4 items, remove(1) leaves 3; positions 1 and 2 take the states of 2 and 3,
        // then key 3 is dropped.
        for (int j = i; j < datas.size(); j++) {
            isCheckMap.get(listindex).put(j, isCheckMap.get(listindex).get(j + 1));
        }
        isCheckMap.get(listindex).remove(datas.size());
    }

    public Map<Integer, Boolean> getCheckMap() {
        return isCheckMap.get(listindex);
    }

    public List<String> getDatas() {
        return datas;
    }
}
