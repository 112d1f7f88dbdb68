/*
 * Gives the overlay services no binding, since onBind returns null and they are used only through
 * start commands. It also provides static WindowManager helpers. overlayParams builds the window
 * parameters that every overlay starts from, setTouchable flips FLAG_NOT_TOUCHABLE on them, and
 * views pass the changed parameters to updateOverlay to apply them. The add, update and remove
 * helpers look up the WindowManager from the given context on each call.
 */
package com.velvenex.face.link.Overlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

/**
 * Base of the watch overlay services. The overlay views add themselves to the WindowManager
 * through the helpers below, each view in its own window.
 */
public abstract class OverlayServiceBase extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A window over other apps: not focusable, touches outside it go to the windows behind, and
     * with touchable false every touch goes through.
     */
    static WindowManager.LayoutParams overlayParams(int width, int height, int gravity, boolean touchable) {
        // From Android O on, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY;
        // TYPE_PHONE is only for older releases.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        setTouchable(params, touchable);
        return params;
    }

    static void setTouchable(WindowManager.LayoutParams params, boolean touchable) {
        // Clearing the flag makes the window take touches again, and the other flags are left
        // unchanged.
        if (touchable)
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        else
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    static void addOverlay(Context context, View view, WindowManager.LayoutParams params) {
        windowManager(context).addView(view, params);
    }

    static void updateOverlay(Context context, View view, WindowManager.LayoutParams params) {
        windowManager(context).updateViewLayout(view, params);
    }

    static void removeOverlay(Context context, View view) {
        windowManager(context).removeView(view);
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
