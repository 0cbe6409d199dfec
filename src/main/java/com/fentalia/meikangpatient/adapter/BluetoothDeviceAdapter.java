/*
 * Backs a list of discovered Bluetooth devices, one row per device, showing its name above its
 * address. New devices come in through addDeivce, which skips any device whose address is already
 * listed and refreshes the view only when a row was really added, so repeated scan results for one
 * device give a single row.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.BlueToothModel;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {
    private ArrayList<BlueToothModel> blueToothModels;
    private LayoutInflater mInflater;
    private Context context;

    public BluetoothDeviceAdapter(ArrayList<BlueToothModel> blueToothModels, Context context) {
        this.blueToothModels = blueToothModels;
        this.context = context;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return blueToothModels == null ? 0 : blueToothModels.size();
    }

    @Override
    public BlueToothModel getItem(int position) {
        return blueToothModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends and notifies only for an address not yet listed; the backing list must be non-null
     * here, unlike in getCount, which treats a null list as empty.
     */
    public void addDeivce(BlueToothModel blueToothModel) {
        if (!isContains(blueToothModel)) {
            blueToothModels.add(blueToothModel);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan comparing addresses with equals, so two models with different names but the same
     * address count as one device.
     */
    private boolean isContains(BlueToothModel blueToothModel) {
        boolean found = false;
        for (BlueToothModel listed : blueToothModels) {
            if (listed.getAddress().equals(blueToothModel.getAddress())) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            // Inflated with no parent, so the root's layout_* attributes from the item layout are
            // not applied against the list.
            convertView = mInflater.inflate(R.layout.item_bluetooth, null);
            holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info_item_bluetooth);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        // Name and address are joined with a newline so they sit on two lines in the one TextView.
        holder.tv_info.setText(blueToothModels.get(position).getName() + "\n" + blueToothModels.get(position).getAddress());
        return convertView;
    }

    private class ViewHolder {
        private TextView tv_info;
    }
}
