/*
 * Image view that darkens its own image while pressed: a touch down puts a translucent black
 * filter over the drawable's pixels, and lifting or cancelling removes it. The handler returns
 * false, so it never consumes the touch and normal click handling still runs. Without a drawable
 * it does nothing.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class HImageView extends ImageView implements View.OnTouchListener {
    public HImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public HImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The view listens to itself, so a later setOnTouchListener call replaces this and the
        // press shading stops.
        setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getDrawable() == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // SRC_ATOP leaves transparent parts of the image uncovered.
                this.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.getDrawable().clearColorFilter();
                invalidate();
                break;
        }
        return false;
    }


}
