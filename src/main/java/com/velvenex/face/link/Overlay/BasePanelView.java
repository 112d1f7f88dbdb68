/*
 * Turns OverlayBaseView into an abstract swipeable panel. Inflation calls init(), dismissal calls
 * onReset(), and touch events feed the swipe hooks that subclasses supply.
 */
package com.velvenex.face.link.Overlay;

import android.view.MotionEvent;

/**
 * An overlay panel that can be swiped away. init() runs before the view is shown; a touch down
 * on the panel or on any of its children records its start, and each move and up goes to onSwipe
 * while canSwipe() is true. onReset runs when the panel is removed.
 */
public abstract class BasePanelView extends OverlayBaseView {

    public BasePanelView(OverlayServiceBase host, int layoutResId, int id) {
        super(host, layoutResId, id);
    }

    @Override
    protected void onInflateView() {
        // This runs from the superclass constructor, so init() must not depend on fields that the
        // subclass initialises.
        init();
    }

    /**
     * Sees every touch before the children (such as a ViewPager) that would take it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            recordTouchStart(event);
        else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && canSwipe())
            onSwipe(event);
        // The event still goes on to the children after the swipe hooks, so a child such as a
        // ViewPager keeps working while the panel tracks the gesture.
        return super.dispatchTouchEvent(event);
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
