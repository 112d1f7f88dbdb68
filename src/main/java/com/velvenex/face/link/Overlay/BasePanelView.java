package com.velvenex.face.link.Overlay;

import android.view.MotionEvent;

/**
 * An overlay panel that can be swiped away. init() runs before the view is shown; a touch down
 * records its start, and each move and up goes to onSwipe while canSwipe() is true. onReset runs
 * when the panel is removed.
 */
public abstract class BasePanelView extends OverlayBaseView {

    public BasePanelView(OverlayServiceBase host, int layoutResId, int id) {
        super(host, layoutResId, id);
    }

    @Override
    protected void onInflateView() {
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            recordTouchStart(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTouchMove(MotionEvent event) {
        if (canSwipe())
            onSwipe(event);
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        if (canSwipe())
            onSwipe(event);
    }

    @Override
    protected void onDismiss() {
        onReset();
    }

    protected abstract void init();

    protected abstract void onReset();

    protected abstract void recordTouchStart(MotionEvent event);

    public abstract boolean canSwipe();

    protected abstract void onSwipe(MotionEvent event);
}
