/*
 * Prepares a watch face preset by making sure each image it refers to is available, and shows
 * progress over the face's preview image. Start loads the preset and walks its elements by index.
 * An element without a path is skipped, and one whose image is present is counted. For an element
 * whose image is missing, the image is requested and the walk waits for a "nextbitmap" local
 * broadcast to count it and go on. The receiver is registered only between onResume and onPause,
 * and the running flag is cleared while paused. After the last element the listener gets 0 and the
 * dialog dismisses itself.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kuassivi.view.ProgressProfileView;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

public class SmartFaceProgressDialog extends DialogFragment {
    String logTag = "NewSmartFaceDialog";
    private FaceDialogListener listener;
    private TextView messageView;
    TextView startButton;
    ProgressProfileView progressView;
    private int index = 0;
    Context context = MyApp.appContext;
    Boolean busy = false;

    String faceFileName;
    WatchFacePreset face;
    private int totalBitmaps = 0;
    private int processedCount = 0;
    /**
     * Cleared in onPause and set again in onResume. While false, processNextBitmap does not
     * advance.
     */
    Boolean running = true;

    /**
     * Static factory method that creates an
     * instance of this DialogFragment subclass
     *
     * @return new instance of this class
     */
    public static SmartFaceProgressDialog newInstance(FaceDialogListener listener, String face)
    {
        SmartFaceProgressDialog fragment = new SmartFaceProgressDialog();
        fragment.configure(listener, face);
        // The face name also goes into the arguments, because the fields set by configure are lost
        // when the system recreates the fragment, while its arguments are kept.
        Bundle arguments = new Bundle();
        arguments.putString("face", face);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * face is a preset file name. It is also used to locate the matching preview image. A dialog
     * that the system recreates is configured again from its arguments, without a listener.
     */
    public void configure(FaceDialogListener listener, String face)
    {
        this.listener = listener;
        this.faceFileName = face;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (faceFileName == null) {
            configure(null, getArguments().getString("face"));
        }

        View root = inflater.inflate(R.layout.newsmartfacedialogue, null);
        float dialogMaxWidth = FaceUtils.getDialogMaxWidth();
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.material_background);
        layout.getLayoutParams().width = (int) (dialogMaxWidth * 0.85);

        String text = FaceUtils.getString(R.string.newsmartfacetip);
        messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(text);

        // update Preview Image with default size.
        progressView = (ProgressProfileView) root.findViewById(R.id.profile);
        String separator = "/";
        String shortPath = separator + "BeautifulWatches" + separator + "preview_small" + separator + faceFileName.replace("xml", "jpg");
        String filePath = "file://" + Environment.getExternalStorageDirectory() + shortPath;
        FaceUtils.logWithContext(context, logTag, "filePath", filePath);

        totalBitmaps = 0;
        processedCount = 0;

        // Glide loads the preview asynchronously into progressView, the same view whose progress
        // processNextBitmap updates.
        Glide.with(context).load(filePath).into(progressView);

        TextView cancelButton = (TextView) root.findViewById(R.id.bouton1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Cancel only notifies and dismisses. Once the dialog pauses, its receiver is
                // unregistered, so an image that arrives later no longer advances the walk.
                if (listener != null)
                {
                    listener.onFinished(1);
                }

                dismiss();
            }
        });

        startButton = (TextView) root.findViewById(R.id.bouton2);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProcessing();
            }
        });

        return root;
    }

    public void startProcessing()
    {
        // The start button is hidden, so the walk can be started only once from this view.
        startButton.setVisibility(View.GONE);

        face = FaceUtils.loadFacePreset(faceFileName);
        totalBitmaps =  face.countEnabled();
        FaceUtils.logValue(logTag, "nbbitmaps", totalBitmaps);

        processNextBitmap();
    }

    public float getProgress()
    {
       // Gives the percentage of images counted: 3 of 8 gives 37.5. The division is in float, so
       // with totalBitmaps at 0 the result is NaN, or infinity once processedCount is above 0,
       // rather than an exception.
       return (float)processedCount / (float) totalBitmaps * 100f;
    }

    public void processNextBitmap()
    {
        FaceUtils.logValue(logTag, "getNextFaceBitmap index", index);
        FaceUtils.logValue(logTag, "getNextFaceBitmap nbprocessed", processedCount);
        FaceUtils.logValue(logTag, "getNextFaceBitmap getprogress", getProgress());

        FaceUtils.logValue(logTag, "getNextFaceBitmap item.layerlist.size()", face.elements.size());

        // index only moves forward, either here or in the broadcast handler, so each element is
        // handled once.
        if( index < face.elements.size())
        {
            // While paused the call returns without changing index, so the same element is handled
            // on the next call.
            if (running) {
                // Check if we have a processable item (LAYER with bitmap)
                FaceElement item = face.elements.get(index);

                progressView.setProgress(getProgress());

                if (item.hasPath()) {
                    // A missing image leaves index in place and makes no further call. Only the
                    // broadcast moves on, and it counts this element as processed.
                    if (!FaceUtils.isImageAvailable(item.imagePath)) {
                        // request the image; processing resumes when the "nextbitmap" broadcast arrives
                        FaceUtils.requestImage(item.imagePath);
                    } else {
                        processedCount++;
                        index++;
                        // An element whose image is already present is counted at once and the
                        // method recurses directly, so a run of such elements adds one stack frame
                        // each.
                        processNextBitmap();
                    }
                } else {
                    // Elements without a path are skipped and not counted in processedCount.
                    index++;
                    processNextBitmap();
                }
            }
        }
        else
        {
            // Reached once index passes the last element, including right at the start if the
            // preset has no elements.
            if (listener != null)
            {
                listener.onFinished(0);
            }

            dismiss();
        }
    }
    
    public interface FaceDialogListener{
        
        /**
         * Called when the dialog closes
         * @param which 1 when cancelled, 0 when all bitmaps are processed
         */
        public void onFinished(int which);
    }


    /*
     Handler for the "NewSmartFaceDialog" local broadcasts.
  */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get extra data included in the Intent
                String message = intent.getStringExtra("Message");
                FaceUtils.logWithContext(context, logTag, "BroadcastReceiver", message);

            // Only the message "nextbitmap" acts; null and any other value are logged and ignored.
            if (message != null)
            {
                switch (message)
                {
                    case "nextbitmap":
                        // index and processedCount move together here, both for the element whose
                        // image was requested.
                        index++;
                        processedCount++;
                        processNextBitmap();
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        running = false;

        FaceUtils.logDebug(logTag, "onPause","onPause");

        // Because the receiver is unregistered here, a "nextbitmap" broadcast sent while paused
        // does not reach this dialog.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        FaceUtils.logDebug(logTag, "onResume","onResume");
        // onResume does not call processNextBitmap itself. The walk goes on at the next call, such
        // as from a broadcast received after this point.
        running = true;

        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, new IntentFilter("NewSmartFaceDialog"));
    }

    @Override
    public void onStop() {
        super.onStop();
        FaceUtils.logDebug(logTag, "onStop","onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FaceUtils.logDebug(logTag, "onDestroy","onDestroy");
    }
}
