/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by any registry here): a
 * plain ImageView, inflated from layouts; it does not zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
