/*
 * Shows one widget entry as an ImageView in its own overlay window, centred on the screen. bind
 * loads the entry's icon and turns its grid position into a pixel offset from the centre. It adds
 * the window the first time and updates it after that, and refresh repeats this with the stored
 * entry and scale. release removes the window, and the added flag keeps add, update and remove in
 * step with the WindowManager.
 */
package com.velvenex.face.link.Overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.link.model.AutoSizeHelper;

/**
 * One widget of a group, drawn in its own overlay window of w x h pixels (9999 for either means
 * the size of the image). bind places it: the item's x and y run from -100 to 100 across the
 * screen scale, 0 being the centre.
 */
@SuppressLint("ViewConstructor")
public class ItemWidget extends ImageView {

    static final int AUTO_SIZE = 9999;

    OverlayServiceBase service;
    AutoSizeHelper item;
    float scale;
    WindowManager.LayoutParams windowParams;
    boolean added = false;

    public ItemWidget(OverlayServiceBase service, int w, int h) {
        super(service);
        this.service = service;
        // The window takes touches from the start; setVisibility later switches this to match the
        // view's visibility.
        windowParams = OverlayServiceBase.overlayParams(
                w == AUTO_SIZE ? WindowManager.LayoutParams.WRAP_CONTENT : w,
                h == AUTO_SIZE ? WindowManager.LayoutParams.WRAP_CONTENT : h,
                Gravity.CENTER, true);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void bind(AutoSizeHelper item, float scale) {
        this.item = item;
        this.scale = scale;
        setImageBitmap(item.getIconBitmap(getContext()));
        // With Gravity.CENTER, window x and y are offsets from the centre, so the grid edges land
        // at half the scale. With scale 400, x = 100 gives 100 / 100 * 400 / 2 = 200 pixels to the
        // right, and x = -50 gives -100.
        windowParams.x = (int) (item.getX() / 100f * scale / 2);
        windowParams.y = (int) (item.getY() / 100f * scale / 2);
        // A view can be added to the WindowManager only once, so later binds move the existing
        // window instead.
        if (added) {
            OverlayServiceBase.updateOverlay(service, this, windowParams);
        } else {
            OverlayServiceBase.addOverlay(service, this, windowParams);
            added = true;
        }
    }

    /**
     * A hidden widget lets every touch through.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (added) {
            OverlayServiceBase.setTouchable(windowParams, visibility == VISIBLE);
            OverlayServiceBase.updateOverlay(service, this, windowParams);
        }
    }

    public ItemWidget getItemIcon() {
        return this;
    }

    /**
     * Takes the widget off the screen and drops its image.
     */
    public void release() {
        if (added) {
            added = false;
            OverlayServiceBase.removeOverlay(service, this);
        }
        setImageDrawable(null);
    }

    public boolean isDisplayed() {
        return added && isShown();
    }

    /**
     * Shows the image at url (a file path or a web address) when id is the ref of this widget's
     * item.
     */
    public void updateImage(Context context, String url, String id) {
        if (item != null && item.getRef().equals(id))
            Glide.with(context).load(url).into(this);
    }

    public void refresh() {
        if (item != null && added)
            bind(item, scale);
    }
}
