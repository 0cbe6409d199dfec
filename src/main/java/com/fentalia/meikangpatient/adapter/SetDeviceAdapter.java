/*
 * Lists devices with a name, a toggle and, for removable devices, a check box; the two controls
 * mirror each other and both write the row's state into a position-keyed map. Rows for devices
 * that cannot be removed hide the check box and are forced to unchecked. add and remove keep the
 * map aligned with the list, and saveDeviceChecked stores each entry under "CHECK" plus its
 * position in the "DeviceChecked" preferences.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.DeviceModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetDeviceAdapter extends BaseAdapter {
    private Context context = null;
    private List<DeviceModel> datas = null;
    private Map<Integer, Boolean> isCheckMap = new HashMap<>();
    private Map<String, Boolean> isCheckMap2 = new HashMap<>();

    /**
     * The caller's map is kept as the live state, so getCheckMap and the caller see the same
     * entries.
     */
    public SetDeviceAdapter(Context context, List<DeviceModel> datas,
                            Map<Integer, Boolean> isCheckMap) {
        this.datas = datas;
        this.context = context;
        this.isCheckMap = isCheckMap;
    }

    /**
     * Writes one state for positions 0 to size-1; any keys above that keep their values.
     */
    public void configCheckMap(boolean checked) {
        for (int i = 0; i < datas.size(); i++) {
            isCheckMap.put(i, checked);
        }
    }

    /**
     * A key missing from the given map stores null, which getView turns into false for removable
     * rows.
     */
    public void configCheckMap(Map<Integer, Boolean> isCheckMap) {
        for (int i = 0; i < datas.size(); i++) {
            this.isCheckMap.put(i, isCheckMap.get(i));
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
                    .inflate(R.layout.item_set_device, parent, false);
        } else {
            layout = (ViewGroup) convertView;
        }

        DeviceModel bean = datas.get(position);
        boolean canRemove = bean.isCanRemove();
        TextView tv_device_name = (TextView) layout.findViewById(R.id.tv_device_name);

        tv_device_name.setText(bean.getTitle());
        final ToggleButton tb_text = (ToggleButton) layout.findViewById(R.id.tb_text);

        final CheckBox cbCheck = (CheckBox) layout.findViewById(R.id.cbCheckBox);
        // Each control sets the other; CompoundButton calls its listener only when the state
        // actually changes, so the mirroring stops after one round.
        cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckMap.put(position, isChecked);
                tb_text.setChecked(isChecked);
            }
        });

        tb_text.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckMap.put(position, isChecked);
                cbCheck.setChecked(isChecked);
            }
        });

        // The listeners are already set, so unchecking the hidden check box also writes false for
        // this position and unchecks its toggle.
        if (!canRemove) {
            cbCheck.setVisibility(View.GONE);
            cbCheck.setChecked(false);
        } else {
            cbCheck.setVisibility(View.VISIBLE);

            // A missing entry becomes false first, because setChecked below needs a non-null value
            // to unbox.
            if(isCheckMap.get(position) == null){
                isCheckMap.put(position, false);
            }
            cbCheck.setChecked(isCheckMap.get(position));
            tb_text.setChecked(isCheckMap.get(position));

            // Only removable rows get a holder in their tag; other rows keep whatever tag their
            // view already had.
            ViewHolder holder = new ViewHolder();
            holder.cbCheck = cbCheck;
            holder.tv_device_name = tv_device_name;
            holder.tb_text = tb_text;
            layout.setTag(holder);
        }


        return layout;
    }

    public static class ViewHolder {
        public TextView tv_device_name = null;
        public CheckBox cbCheck = null;
        public Object data = null;
        public ToggleButton tb_text;
    }

    /**
     * New devices go to the end, so the fixed devices keep their positions (and their "CHECK"
     * keys); all check entries are then reset to false.
     */
    public void add(DeviceModel bean) {
        datas.add(bean);
        configCheckMap(false);
    }

    public void remove(int i) {
        datas.remove(i);
        // Example: with 4 devices, remove(1) leaves 3; positions 1 and 2 take the states of 2 and
        // 3, and key 3 is set to false, not removed, so saveDeviceChecked still writes it.
        for (int j = i; j < datas.size(); j++) {
            isCheckMap.put(j, isCheckMap.get(j + 1));
        }
        isCheckMap.put(datas.size(), false);
    }

    public Map<Integer, Boolean> getCheckMap() {
        return isCheckMap;
    }

    public List<DeviceModel> getDatas() {
        return datas;
    }

    public void saveDeviceChecked() {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        SharedPreferences sp = context.getSharedPreferences("DeviceChecked",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        for (Map.Entry<Integer, Boolean> entry : isCheckMap.entrySet()) {
            // Example: position 2 checked is stored as "CHECK2" = true; values must be non-null,
            // because putBoolean takes a primitive.
            ed.putBoolean("CHECK" + String.valueOf(entry.getKey()), entry.getValue());
        }

        // commit writes synchronously and returns only once the values are stored.
        ed.commit();
    }
}
