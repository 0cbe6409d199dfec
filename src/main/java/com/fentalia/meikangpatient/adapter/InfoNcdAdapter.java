/*
 * Binds health articles to rows with a thumbnail, title and publish time. Thumbnails load
 * asynchronously through the ImageLoader singleton. updateListView swaps in a new list and
 * refreshes.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.model.InfoNcdModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 健康资讯列表：每行显示缩略图、标题和发表时间。
 */
public class InfoNcdAdapter extends BaseAdapter {

    private Context context;
    private List<InfoNcdModel> list;
    /**
     * Caching in memory and on disk keeps rows scrolled back into view from fetching the image
     * again.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    static class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView time;
    }

    public InfoNcdAdapter(Context context, List<InfoNcdModel> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 换成新的数据并刷新列表
     */
    public void updateListView(List<InfoNcdModel> list) {
        // Stores the given reference, so later changes the caller makes to that list show up after
        // the next notify.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_info_ncd, null);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.info_item_image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.info_item_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.info_item_time);
            convertView.setTag(viewHolder);
        }
        InfoNcdModel model = list.get(position);
        viewHolder.title.setText(model.gettitle());
        viewHolder.time.setText(model.getIssueTime());
        // Rebinding the URL on a recycled ImageView makes the loader show the image for this row
        // instead of the previous one.
        ImageLoader.getInstance().displayImage(model.getheadImageUrl(), viewHolder.image, options);
        return convertView;
    }
}
