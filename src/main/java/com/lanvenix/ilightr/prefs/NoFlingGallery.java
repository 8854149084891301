/*
 * A Gallery whose onFling reports every fling as handled without passing it to Gallery, so a swipe
 * gets no momentum.
 */
package com.lanvenix.ilightr.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class NoFlingGallery extends Gallery {

    public NoFlingGallery(Context context) {
        super(context);
    }

    public NoFlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoFlingGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

}
