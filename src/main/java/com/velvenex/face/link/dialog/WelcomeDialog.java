/*
 * Shows a fixed welcome layout as an untitled dialog that covers most of the screen and is closed
 * by its OK button.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

public class WelcomeDialog extends DialogFragment {

    public static WelcomeDialog newInstance() {
        WelcomeDialog dialog = new WelcomeDialog();
        dialog.initArguments();
        return dialog;
    }

    public void initArguments() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_welcome, null);

        final DisplayMetrics displayMetrics = MyApp.appContext.getResources().getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        LinearLayout llcontent = (LinearLayout) view.findViewById(R.id.material_background);
        ViewGroup.LayoutParams params = llcontent.getLayoutParams();
        // Example: a 1080×1920 display gives a panel of 1026×1632 (0.95 and 0.85 of each side).
        params.width = (int) (displayWidth * 0.95);
        params.height = (int) (displayHeight * 0.85);

        // ------------------------------------BUTTONS-----------------------------

        TextView ok = (TextView) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes the dialog; nothing is stored or reported.
                WelcomeDialog.this.dismiss();
            }
        });

        return view;
    }
}
