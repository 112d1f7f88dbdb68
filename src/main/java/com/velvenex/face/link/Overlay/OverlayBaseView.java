/*
 * Builds each overlay as a RelativeLayout in its own full-screen window. The constructor works in
 * a fixed order: inflate, onInflateView, window parameters from getGravity() and isInteractive(),
 * then addOverlay. Subclasses must therefore be ready to be shown when the superclass constructor
 * returns. The private added flag guards setVisibility and remove, so window updates happen only
 * while the view is attached and onDismiss runs at most once.
 */
package com.velvenex.face.link.Overlay;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * A view shown in its own overlay window by an overlay service. The constructor inflates the
 * layout into the view, calls onInflateView, then adds the view to the WindowManager with the
 * gravity of getGravity(); remove() takes it off again and calls onDismiss. Touches that the
 * children leave go to onTouchDown, onTouchMove and onTouchUp.
 */
public abstract class OverlayBaseView extends RelativeLayout {

    protected OverlayServiceBase host;

    private WindowManager.LayoutParams windowParams;
    private boolean added = false;

    /**
     * A layoutResId of 0 inflates nothing. onInflateView runs inside this constructor, before the
     * field initialisers of the subclass.
     */
    public OverlayBaseView(OverlayServiceBase host, int layoutResId, int id) {
        super(host);
        this.host = host;
        setId(id);

        if (layoutResId != 0)
            LayoutInflater.from(host).inflate(layoutResId, this);

        onInflateView();

        // isInteractive() is overridable, and it is read both here and in setVisibility, so a
        // subclass that returns false gets a window that never takes touches.
        windowParams = OverlayServiceBase.overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, getGravity(), isInteractive());
        OverlayServiceBase.addOverlay(host, this, windowParams);
        added = true;
    }

    /**
     * A hidden overlay lets every touch through to the windows behind it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (added) {
            OverlayServiceBase.setTouchable(windowParams, visibility == VISIBLE && isInteractive());
            OverlayServiceBase.updateOverlay(host, this, windowParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // Returning true claims the gesture, so the move and up events that follow arrive here. A
        // non-interactive view returns false and receives only the down event.
        return isInteractive();
    }

    /**
     * Takes the view off the screen; later calls do nothing.
     */
    public void remove() {
        if (added) {
            // added is cleared before the removal, so a second call made from onDismiss or from a
            // touch handler finds it false and does nothing.
            added = false;
            OverlayServiceBase.removeOverlay(host, this);
            onDismiss();
        }
    }

    protected void onInflateView() {
    }

    protected void onTouchDown(MotionEvent event) {
    }

    protected void onTouchMove(MotionEvent event) {
    }

    protected void onTouchUp(MotionEvent event) {
    }

    protected void onDismiss() {
    }

    public boolean isInteractive() {
        return true;
    }
}
