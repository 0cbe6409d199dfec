/*
 * Base for adapters that show images: subclasses share the ImageLoader singleton, which must be
 * initialised first.
 */
package com.fentalia.meikangpatient.adapter;

import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 用ImageLoader加载图片的适配器的基类。
 */
public abstract class ImageLoaderAdapter extends BaseAdapter {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
}
