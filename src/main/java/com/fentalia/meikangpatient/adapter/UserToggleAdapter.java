/*
 * Shows family members as avatars with names and marks the one whose patient id equals the
 * selected id. Avatars load through the inherited imageLoader: a member whose image name is "add"
 * shows the add-member icon from resources, and the others load a face file from
 * ImageUtil.PATH_face_image. The constructor and setData wipe both image caches so replaced face
 * files are read again, and a shared listener fades each image in only the first time its URI is
 * shown.
 */
package com.fentalia.meikangpatient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.FamilyMemberModel;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.ImageUtil;
import com.fentalia.meikangpatient.widget.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UserToggleAdapter extends ImageLoaderAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    List<FamilyMemberModel> mList = new ArrayList<FamilyMemberModel>();
    /**
     * The constructor always overwrites this default with its own argument.
     */
    private long clickPID = SystemConst.patientId;

    /**
     * Moves the marker to the member with this patient id and redraws; an id that matches no
     * member hides every marker.
     */
    public void setSeclection(long pid) {
        clickPID = pid;
        notifyDataSetChanged();
    }

    public UserToggleAdapter(Context mContext, List<FamilyMemberModel> list,
                             long clickPID) {
        this.mList = list;
        this.mContext = mContext;
        this.clickPID = clickPID;
        this.mInflater = LayoutInflater.from(this.mContext);
        // Clearing both caches makes faces load from their files again instead of reusing a copy
        // cached under the same URI.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
        // logo_face shows while loading, for an empty URI and on failure, and corners are rounded
        // by 20 px.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.logo_face) // resource or drawable
                .showImageForEmptyUri(R.mipmap.logo_face) // resource or drawable
                .showImageOnFail(R.mipmap.logo_face) // resource or drawable
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(20))// 圆角像素
                .build();
    }

    /**
     * Field initializers run before the constructor body, so animateFirstListener exists by then,
     * and options, declared here, is assigned in the constructor.
     */
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public int getCount() {
        // mList must be non-null here.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        String imageUrl;
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_user_toggle, null);
            viewholder.tv_user_name = (TextView) convertView
                    .findViewById(R.id.tv_user_name);
            // 头像
            viewholder.iv_user_head = (RoundImageView) convertView
                    .findViewById(R.id.iv_user_head);
            viewholder.iv_user_head_toggle = (ImageView) convertView.findViewById(R.id.iv_user_head_toggle);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        String imageName = mList.get(position).getImageName();
        // imageName must be non-null; the value "add" marks the add-member entry.
        if (imageName.equals("add")) {
            imageUrl = "drawable://" + R.mipmap.icon_add_member;
        } else {
            imageUrl = "file://" + ImageUtil.PATH_face_image
                    + imageName;
        }
        imageLoader.displayImage(imageUrl, viewholder.iv_user_head, options,
                animateFirstListener);
        viewholder.tv_user_name.setText(mList.get(position).getName());
        if (clickPID == mList.get(position).getPatientId()) {
            viewholder.iv_user_head_toggle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so every row has the same layout whether or not
            // it is selected.
            viewholder.iv_user_head_toggle.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private Bitmap getImageFace(String imageName) {
        Bitmap face = null;
        File faceFile = new File(ImageUtil.PATH_face_image + imageName);
        if (faceFile.exists()) {
            face = BitmapFactory.decodeFile(ImageUtil.PATH_face_image + imageName);
        }
        return face;
    }

    private class ViewHolder {
        private TextView tv_user_name;
        private RoundImageView iv_user_head;
        private ImageView iv_user_head_toggle;
    }

    /**
     * Replaces the list and clears the caches but does not call notifyDataSetChanged, so the
     * caller has to refresh the list to show the new data.
     */
    public void setData(List<FamilyMemberModel> list) {
        mList = list;
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
    }

    private static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by every adapter's listener and lasts as long
         * as the process.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                // Example: the first load of a URI fades in over 500 ms; later loads of the same
                // URI show at once.
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
