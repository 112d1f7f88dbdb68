package com.velvenex.face.link.Overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.smartwearapp.MyApp;

/**
 * The overlay of one widget: onShow draws the widget item that was clicked last
 * (MyApp.getCurrentItem()) in the middle of the screen, onHide drops it. A tap hides the view.
 */
@SuppressLint("ViewConstructor")
public class WidgetOverlayView extends OverlayBaseView {

    ImageView widgetImage;

    public WidgetOverlayView(Context context, OverlayServiceBase service) {
        super(service, 0, 1);
        setBackgroundColor(Color.argb(200, 0, 0, 0));

        widgetImage = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(widgetImage, params);
    }

    public void onShow() {
        AutoSizeHelper item = MyApp.getCurrentItem();
        if (item != null)
            widgetImage.setImageBitmap(item.getIconBitmap(getContext()));
    }

    public void onHide() {
        widgetImage.setImageDrawable(null);
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        onHide();
        setVisibility(GONE);
    }
}
