package com.valrenex.tokknox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position and the touch gestures moving it.
 */
public class ObservableScrollViewEx extends ScrollView {

    /**
     * The direction of the last drag.
     */
    public enum ScrollState {
        STOP,
        UP,
        DOWN
    }

    public interface ObservableScrollViewExCallbacks {
        /**
         * @param scrollY     the new vertical scroll position
         * @param firstScroll true for the first move of a drag
         * @param dragging    true while a finger moves the view
         */
        void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent(ScrollState scrollState);
    }

    private ObservableScrollViewExCallbacks callbacks;
    private boolean firstScroll;
    private boolean dragging;
    private int downScrollY;

    public ObservableScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewExCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged(t, firstScroll, dragging);
            firstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                firstScroll = false;
                if (callbacks != null) {
                    int y = getScrollY();
                    callbacks.onUpOrCancelMotionEvent(
                            y > downScrollY ? ScrollState.UP : (y < downScrollY ? ScrollState.DOWN : ScrollState.STOP));
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDown() {
        // Intercept and touch both see a down event; it starts one drag only.
        if (!dragging) {
            dragging = true;
            firstScroll = true;
            downScrollY = getScrollY();
            if (callbacks != null) {
                callbacks.onDownMotionEvent();
            }
        }
    }
}
