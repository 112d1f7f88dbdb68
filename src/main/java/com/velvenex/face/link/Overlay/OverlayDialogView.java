/*
 * Reuses the text layout and tap-to-remove of OverlayActivityView. After construction it replaces
 * the black background with a translucent black (alpha 200 of 255), and close() simply calls
 * remove().
 */
package com.velvenex.face.link.Overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import com.velvenex.face.link.model.PairList;

/**
 * The dialog form of OverlayActivityView: the payload's values over a dimmed screen; a tap or
 * close() removes it.
 */
@SuppressLint("ViewConstructor")
public class OverlayDialogView extends OverlayActivityView {

    public OverlayDialogView(Context context, OverlayServiceBase service, PairList payload) {
        super(service, payload);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
    }

    public void close() {
        remove();
    }
}
