/*
 * Feeds a Gallery one ImageView per Lighter, each showing the lighter's selector image at the
 * bitmap's own size. Views are built once per position and cached in views. They are built both by
 * a background thread, which the constructor starts to build every position in turn, and by
 * getView as the gallery asks. getImageView is synchronized so the two never build the same slot
 * twice.
 */
package com.lanvenix.ilightr.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanvenix.ilightr.model.Lighter;

import java.util.List;

public class LighterGalleryImageAdapter extends BaseAdapter {

    public static final String TAG = "iLightr.LighterGalleryImageAdapter";

    private Context context;

    private List<Lighter> lighters;

    private ImageView[] views;

    public LighterGalleryImageAdapter(Context c, List<Lighter> lighterList) {
        context = c;
        lighters = lighterList;
        if (lighterList != null) {
            views = new ImageView[lighterList.size()];
        }
        // Preload all image views in the background; getImageView is synchronized with the
        // gallery's calls on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int pos = 0; pos < views.length; pos++) {
                    getImageView(pos);
                }
            }
        }).start();
    }

    @Override
    public int getCount() {
        return lighters.size();
    }

    @Override
    public Object getItem(int position) {
        return lighters.get(position).name;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored because each position keeps its own cached view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getImageView(position);
    }

    /**
     * Returns the cached view, building it on first request. A position outside the array, which
     * is sized from the list at construction, yields null.
     */
    private synchronized ImageView getImageView(int position) {
        ImageView iv;
        if (position >= 0 && position < views.length) {
            iv = views[position];
            if (iv == null) {
                iv = new ImageView(context);
                Bitmap image = lighters.get(position).getSelectorImage();
                iv.setImageBitmap(image);
                // The cell matches the bitmap, so a 120×300 image gets a 120×300 cell.
                iv.setLayoutParams(new Gallery.LayoutParams(image.getWidth(), image.getHeight()));
                views[position] = iv;
            }
        } else {
            iv = null;
        }
        return iv;
    }

}
