/*
 * Builds a black full-screen overlay with a centred vertical column of white text lines, one for
 * each TagPair of the payload, each showing that pair's data. The payload is checked through
 * checkPayload inside the super call because the OverlayBaseView constructor already adds the view
 * to the window. A null payload therefore throws before anything appears on screen.
 */
package com.velvenex.face.link.Overlay;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.face.link.model.PairList;
import com.velvenex.face.link.model.TagPair;

/**
 * A full-window overlay that shows the values of its payload, one line each. A tap removes it.
 */
@SuppressLint("ViewConstructor")
public class OverlayActivityView extends OverlayBaseView {

    public OverlayActivityView(OverlayServiceBase service, PairList payload) {
        super(checkPayload(service, payload), 0, 2);
        setBackgroundColor(Color.BLACK);

        LinearLayout lines = new LinearLayout(service);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.setGravity(Gravity.CENTER);
        // An empty item list gives a black screen with no text, which a tap still removes.
        for (TagPair pair : payload.getItems()) {
            TextView line = new TextView(service);
            line.setTextColor(Color.WHITE);
            line.setGravity(Gravity.CENTER);
            line.setText(pair.getData());
            lines.addView(line);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(lines, params);
    }

    // Refuses a missing payload before the view is added to the window.
    private static OverlayServiceBase checkPayload(OverlayServiceBase service, PairList payload) {
        if (payload == null)
            throw new IllegalArgumentException("no overlay payload");
        return service;
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        remove();
    }
}
