/*
 * Samples one color from a live camera preview and hands it to a listener. A tap on the preview
 * captures a frame, reduces it and takes its dominant color. The color goes to the listener if one
 * is set, and then the dialog dismisses itself. The preview stops in onPause and starts again in
 * onResume.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velvenex.face.link.hue.CameraPreview;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class MagicPickColorDialog extends DialogFragment {
    String logTag = "MagicColorDialogue";
    Context context;
    CameraPreview cameraPreview;
    private ColorPickListener listener;
    ArrayList<String> colors = new ArrayList();

    /**
     * Static factory method that creates an
     * instance of this DialogFragment subclass
     *
     * @return new instance of this class
     */
    public static MagicPickColorDialog newInstance(ColorPickListener listener) {

        MagicPickColorDialog fragment = new MagicPickColorDialog();
        // The listener is held only in a field, not in the arguments, so a dialog that the system
        // recreates has none, and a tap then only closes it.
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(ColorPickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.magicpickcolordialogue, null);

        context = MyApp.appContext;

        // Get the screen size
        DisplayMetrics dm = MyApp.appContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        cameraPreview = (CameraPreview) root.findViewById(R.id.cameraPreview1);
        cameraPreview.startPreview();
        //Activate capture
        cameraPreview.captureRequested = true;
        // Capture image on click
        cameraPreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The color is taken from the scaled bitmap, not from the raw capture.
                Bitmap capture = cameraPreview.captureBitmap(500, 500);

                Bitmap reducedCapture = FaceUtils.scaleBitmap(MyApp.appContext, capture, 80, 60);
                int actualColor = FaceUtils.getDominantColor(reducedCapture);

                // Without a listener the picked color is dropped, but the dialog still closes.
                if (listener != null)
                {
                    listener.onColorPicked(actualColor);
                }

                // The dialog closes after the first tap, so each instance reports one color.
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Opens the camera again once onPause has released it; the surface's next change starts
        // its preview.
        cameraPreview.startPreview();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with onResume, which starts the preview again when the dialog returns.
        cameraPreview.stopPreview();
    }

    public interface ColorPickListener{

        /**
         * Called with the color picked from the camera preview
         *
         */
        public void onColorPicked(int color);
    }
}
