/*
 * Lets the user tap a live camera preview to sample a color, then fills a three-column grid with
 * the watch faces whose color is close to it. A tap captures a frame, reduces it, takes the hue of
 * its dominant color and passes it to loadFaces. loadFaces filters all watch faces, sorts them by
 * hue distance and installs a new adapter. The preview is stopped in onPause and started again in
 * onResume.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvenex.face.link.adapter.FaceTasksGridAdapter;
import com.velvenex.face.link.hue.CameraPreview;
import com.velvenex.face.link.model.FaceColor;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MagicColorGridDialog extends DialogFragment {
    String logTag = "MagicColorDialogue";
    Context context;
    CameraPreview cameraPreview;
    ImageView photoView;
    ImageView faceView;
    RecyclerView faceGrid;
    GridLayoutManager layoutManager;
    FaceTasksGridAdapter facesAdapter;
    ArrayList<String> faces = new ArrayList();

    /**
     * Static factory method that creates an
     * instance of this DialogFragment subclass
     *
     * @return new instance of this class
     */
    public static MagicColorGridDialog newInstance() {

        MagicColorGridDialog fragment = new MagicColorGridDialog();
        fragment.initialize();

        return fragment;
    }

    public void initialize() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.magiccolordialogue, null);

        context = MyApp.appContext;

        layoutManager = new GridLayoutManager(context, 3);

        // Get the screen size
        DisplayMetrics dm = MyApp.appContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        LinearLayout layout = (LinearLayout) root.findViewById(R.id.material_background);
        // The panel takes 95% of the screen width and 85% of its height, so a 1080 by 1920 screen
        // gives 1026 by 1632 pixels.
        layout.getLayoutParams().width = (int) (screenWidth * 0.95);
        layout.getLayoutParams().height = (int) (screenHeight * 0.85);

        cameraPreview = (CameraPreview) root.findViewById(R.id.cameraPreview1);
        cameraPreview.startPreview();
        //Activate capture
        cameraPreview.captureRequested = true;
        // Capture image on click
        cameraPreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap captures a fresh frame, so every tap rebuilds the grid from what the
                // camera sees at that moment.
                Bitmap capture = cameraPreview.captureBitmap(500, 500);

                Bitmap reducedCapture = FaceUtils.scaleBitmap(MyApp.appContext, capture, 80, 60);
                int actualColor = FaceUtils.getDominantColor(reducedCapture);
                float actualHue = FaceUtils.getHue(actualColor);

                // The hue is truncated to an int before the comparison, so 212.7 becomes 212.
                loadFaces((int) actualHue);
            }
        });

        photoView = (ImageView) root.findViewById(R.id.photo);
        photoView.setVisibility(View.GONE);

        faceView = (ImageView) root.findViewById(R.id.face);

        faceGrid = (RecyclerView) root.findViewById(R.id.recyclerView);
        faceGrid.setLayoutManager(layoutManager);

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

    /**
     * Builds the grid from scratch on every call: faces and facesAdapter are replaced, not
     * updated.
     */
    private void loadFaces(int value)
    {
        final int actualHue = value;

        ArrayList<FaceColor> sortedFaces = new ArrayList();

        for (String watchFace : FaceUtils.getAllWatchFaces())
        {
            FaceColor item = new FaceColor(watchFace);

            Boolean criteria = true;
            // Both tests use the non-short-circuit &, so both values are read for every face. A
            // face needs coverage strictly above 80 and saturation above 0.10, so a face at
            // exactly 80 is left out.
            criteria = criteria & (item.getCoverage() > 80);
            criteria = criteria & (item.getSaturation() > 0.10f);

            if (criteria){
                sortedFaces.add(item);
            }
        }

        // Sorts nearest hue first. Collections.sort is stable, so faces at equal distance keep the
        // order that getAllWatchFaces returned.
        Collections.sort(sortedFaces, new Comparator<FaceColor>(){
            @Override
            public int compare(FaceColor p1, FaceColor p2)
            {
                int result = 0;
                final int hueDistanceResult = compareByHueDistance(p1, p2);

                // The result is reduced to -1, 0 or 1, the same values compareByHueDistance
                // already returns.
                if (hueDistanceResult > 0)
                {
                    result = 1;
                }
                else if(hueDistanceResult < 0)
                {
                    result = -1;
                }

                return result;
            }

            // Both faces are measured against the same captured hue, and the face with the smaller
            // distance sorts first.
            public int compareByHueDistance(FaceColor face1, FaceColor face2) {
                if (face1.hueDistance(actualHue) > face2.hueDistance(actualHue)) {
                    return 1;
                }
                if (face1.hueDistance(actualHue) < face2.hueDistance(actualHue)) {
                    return -1;
                }
                return 0;
            }
        });

        faces = new ArrayList();
        // Only the names reach the adapter; the FaceColor objects are dropped after sorting.
        for (FaceColor item : sortedFaces)
        {
            FaceUtils.logValue(logTag, " item.getSat()", item.getSaturation());
            faces.add(item.getName());
        }

        // Each cell gets 90% of the screen width split over the three columns, so a 1080-pixel
        // screen gives 1080 * 0.9 / 3 = 324 pixels.
        facesAdapter = new FaceTasksGridAdapter(context, faces,R.layout.row_grid_faces,(int)(FaceUtils.getScreenWidth(context)*0.9/3),false);

        faceGrid.setAdapter(facesAdapter);
    }
}
