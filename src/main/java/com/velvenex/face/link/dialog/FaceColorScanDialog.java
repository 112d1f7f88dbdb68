/*
 * Runs a scan over the face list read at creation. Each step shows a face's small preview, then
 * takes that preview's dominant color and coverage and stores both under keys built from the face
 * file name. The start button posts the first step on the handler, and each step posts the next,
 * so the scan is a chain of delayed callbacks that ends when the list is used up. index is shared
 * by the first view and the steps, and it only grows. The listener hears 1 on cancel and 2 when
 * the chain ends, and the dialog dismisses itself in both cases.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class FaceColorScanDialog extends DialogFragment {
    String logTag = "ScanDialog";
    private ScanListener listener;
    private TextView messageView;
    private TextView countView;
    private int index = 0;
    /**
     * Read once when the instance is created. With an empty list no preview is shown, and a
     * started scan finishes at once.
     */
    ArrayList<String> faceFiles = FaceUtils.getScanFaceFiles();
    Context context = MyApp.appContext;
    Boolean busy = false;
    private ImageView faceView;
    /** Runs the scan's steps, so that cancel can drop the ones still to come. */
    private Handler handler = new Handler();

    /**
     * Static factory method that creates an
     * instance of this DialogFragment subclass
     *
     * @return new instance of this class
     */
    public static FaceColorScanDialog newInstance(ScanListener listener) {

        FaceColorScanDialog fragment = new FaceColorScanDialog();
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.scandialogue, null);
        float dialogMaxWidth = FaceUtils.getDialogMaxWidth();
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.material_background);
        layout.getLayoutParams().width = (int) (dialogMaxWidth * 0.85);

        // The estimate is a quarter second per face counted by getFaceCount, truncated: with 10
        // faces, 10 * 0.25 = 2.5 shows as "2 sec.".
        String text = FaceUtils.getString(R.string.facecolorscantip) + " " + String.valueOf((int)(FaceUtils.getFaceCount() * 0.25f)) + " sec.";
        messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(text);

        countView = (TextView) root.findViewById(R.id.count);

        faceView = (ImageView) root.findViewById(R.id.face);
        if (index < faceFiles.size()) {
            // The preview path swaps "xml" for "jpg" in the face file name, so "face1.xml" is
            // looked up as "/BeautifulWatches/preview_small/face1.jpg".
            String filePath = "/BeautifulWatches/preview_small/" + faceFiles.get(index).replace("xml", "jpg");
            Bitmap bitmap = FaceUtils.loadBitmap(context, filePath);
            faceView.setImageBitmap(bitmap);
        }
        // The counter reads the faces handled so far over the total, for example "0/5" before any
        // step.
        text = String.valueOf(index) + "/" + String.valueOf(faceFiles.size());
        FaceUtils.logDebug(logTag, "text", text);
        countView.setText(text);

        TextView button = (TextView) root.findViewById(R.id.bouton1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Dropping the queued steps ends the chain, so no later step saves more colors or
                // reports 2 after this cancel has reported 1.
                handler.removeCallbacksAndMessages(null);
                if (listener != null)
                {
                    listener.onFinished(1);
                }

                dismiss();
            }
        });

        button = (TextView) root.findViewById(R.id.bouton2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // busy is set once and never cleared, so only the first tap on start begins a scan
                // and later taps do nothing.
                if (!busy) {
                    FaceUtils.keepScreenOn(context, 100);
                    FaceUtils.showToast(context, R.string.facecolorscantip2);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This method will be executed once the timer is over
                            showNextFace();
                        }
                    }, 20);

                    busy = true;
                }
            }
        });

        return root;
    }

    private void showNextFace(){

        // Each pass advances index before posting the color step, so that step still works on the
        // face held in faceFile and preview.
        if( index < faceFiles.size())
        {
            final String faceFile = faceFiles.get(index);
            String filePath = "/BeautifulWatches/preview_small/" + faceFile.replace("xml", "jpg");
            final Bitmap preview = FaceUtils.loadBitmap(context, filePath);
            faceView.setImageBitmap(preview);

            // The counter is written before index++, so with 3 faces it shows 0/3, 1/3 and 2/3,
            // and never 3/3.
            String text = String.valueOf(index) + "/" + String.valueOf(faceFiles.size());
            FaceUtils.logDebug(logTag, "text", text);
            countView.setText(text);
            index++;

            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // Color and coverage both come from the same scaled bitmap, and coverage is
                    // measured for the color just found.
                    Bitmap reducedCapture = FaceUtils.scaleBitmap(context, preview, 80, 60);
                    int actualColor = FaceUtils.getDominantColor(reducedCapture);
                    // The keys include the face file name, so each face keeps its own values and a
                    // later scan overwrites them.
                    FaceUtils.saveInt("TheFaceColor" + faceFile, actualColor);

                    // Coverage is multiplied by 100 and truncated to an int, so 0.834 is stored as
                    // 83.
                    int coverage = (int)(FaceUtils.getColorCoverage(reducedCapture, actualColor) * 100f);
                    FaceUtils.saveInt("TheFaceColorCoverage" + faceFile, coverage);

                    // This method will be executed once the timer is over
                    showNextFace();
                }
            }, 10);
        }
        else
        {
            // Reached once index passes the last face, or at the first step if the list is empty.
            if (listener != null)
            {
                listener.onFinished(2);
            }

            dismiss();
        }
    }
    
    /**
     * Receives 1 when the cancel button closes the dialog and 2 when the scan has gone through
     * every face.
     */
    public interface ScanListener{
        public void onFinished(int which);
    }
}
