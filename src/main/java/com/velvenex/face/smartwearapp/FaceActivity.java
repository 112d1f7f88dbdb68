/*
 * Shows a square watch-face preview whose content is a libGDX view sized to the screen width, with
 * tap targets that step through face layers and shader layers. Before each swap, the chosen layer
 * number ("max") and shader index ("ShaderLayerIndex") are stored through AppUtils. A new renderer
 * is then built, and its view replaces all children of the faceview container. maxFace is a
 * 1-based position in the layer list of the FaceConfig loaded from the "CurrentFaceCode" setting.
 * The title always names the layer at maxFace - 1.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.velvenex.face.link.engine.FaceRenderer;
import com.velvenex.face.link.engine.FboFaceRenderer;
import com.velvenex.face.link.model.FaceConfig;

public class FaceActivity extends AndroidApplication {


    /**
     * Id of the last broadcast handled; an intent carrying the same id again is only logged as
     * old.
     */
    String lastFaceId = "";
    private String logTag = "FaceActivity";


    /**
     * 1-based position in faceCatalog's layers; minFace is only written to settings under "min".
     */
    int maxFace = 0;
    int minFace = 0;
    /**
     * Counter moved by the up and down buttons with no bound, stored under "ShaderLayerIndex"
     * before each FaceRenderer is created.
     */
    int shaderLayerIndex = 0;
    FaceConfig faceCatalog;

    FaceRenderer shaderLayer;
    FboFaceRenderer faceLayer;
    TextView titleView;
    RelativeLayout faceView;
    /**
     * Static and reassigned in every onCreate, so both refer to the most recently created
     * instance.
     */
    public static Context appContext;
    public static Context faceActivity;

    /**
     * Both extras and the "Message" entry are dereferenced directly, so intents are expected to
     * carry them. An intent without an id does nothing after logging; a new id is recorded
     * whatever the message.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String message = extras.getString("Message");
            AppUtils.logError(context, logTag, "mMessageReceiver", message);
            String id = extras.getString("id");
            if (id != null) {
                if (!id.equals(lastFaceId)) {
                    if (message.equals("loadfile")) {

                    }
                    lastFaceId = id;
                } else {
                    AppUtils.logError(context, logTag, "SetPieFragment ref", "old intent");
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        faceActivity= this;
        // One width is used for both dimensions, so the hands, face view and mask are all square.
        float screenwidth = AppUtils.getScreenWidth();
        // The test layout has no hand image to size; only the normal layout gets it resized.
        if(AppUtils.isTestMode()) {
            setContentView(R.layout.facetestdialogue);
        } else {
            setContentView(R.layout.shaderactivity);
            ImageView hands = (ImageView) findViewById(R.id.aiguilles);
            // The params object is changed in place here in onCreate, before the view is first
            // laid out.
            ViewGroup.LayoutParams params = hands.getLayoutParams();
            params.width=(int) screenwidth;
            params.height=(int) screenwidth;
        }

        faceView = (RelativeLayout) findViewById(R.id.faceview);

        ViewGroup.LayoutParams paramsfaceview = faceView.getLayoutParams();
        paramsfaceview.width=(int) screenwidth;
        paramsfaceview.height=(int) screenwidth;
        ImageView mask = (ImageView) findViewById(R.id.mask);
        ViewGroup.LayoutParams paramsmask = mask.getLayoutParams();
        // Mask is 95% of the width, e.g. a 400 px screen gives a 380 x 380 mask.
        paramsmask.width=(int) (screenwidth*0.95);
        paramsmask.height=(int) (screenwidth*0.95);


        // The stored value is read and a 0 becomes 1, but the assignments below then set maxFace
        // to 102 and the shader index to 90 regardless.
        maxFace=AppUtils.getInt("max", 1);
        if(maxFace==0) {
            maxFace=1;
        }
        AppUtils.saveBoolean("runfacecountinous", true);
        shaderLayerIndex=90;
        maxFace = 102;

        minFace = 89;
        AppUtils.putInt("ShaderLayerIndex", shaderLayerIndex);
        String defSrc = AppUtils.getString("CurrentFaceCode","u168.xml");

        faceCatalog = new FaceConfig(defSrc);
        // Clamp to the catalog's size, e.g. 60 layers turns 102 into 60, so the title shows index
        // 59.
        if (maxFace > faceCatalog.getLayers().size()) {
            maxFace = faceCatalog.getLayers().size();
        }

        AppUtils.putInt("max", maxFace);
        AppUtils.putInt("min", minFace);


        titleView = (TextView)findViewById(R.id.title);
        // Title format is "next N" then the layer name on a second line.
        titleView.setText("next " + String.valueOf(maxFace) + "\n" + this.faceCatalog.getLayers().get(maxFace - 1).getName());
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // faceLayer is never null here, because onCreate creates the first one before any
                // tap can arrive.
                FaceActivity.this.faceLayer.pause();
                // Clamped at the layer count so that maxFace - 1 stays in the list.
                maxFace++;
                if(maxFace > faceCatalog.getLayers().size()) {
                    maxFace = faceCatalog.getLayers().size();
                }
                AppUtils.putInt("max", maxFace);
                // Each step builds a fresh renderer and view rather than reusing the paused one.
                faceLayer = new FboFaceRenderer();
                AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
                View fboView = initializeForView(faceLayer, config);
                faceView.removeAllViews();
                faceView.addView(fboView);
                titleView.setText("next " + String.valueOf(maxFace) + "\n" + faceCatalog.getLayers().get(maxFace - 1).getName());
            }
        });

        TextView back = (TextView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Floor of 1, e.g. 1 becomes 0 and is reset to 1, keeping maxFace - 1 at least 0.
                maxFace--;
                if(maxFace == 0) {
                    maxFace = 1;
                }

                AppUtils.putInt("max",maxFace);
                FaceActivity.this.faceLayer.pause();
                faceLayer = new FboFaceRenderer();
                AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
                View fboView = initializeForView(faceLayer, config);
                faceView.removeAllViews();
                faceView.addView(fboView);
                titleView.setText("next " + String.valueOf(maxFace) + "\n" + faceCatalog.getLayers().get(maxFace - 1).getName());
            }
        });

        ImageView up = (ImageView)findViewById(R.id.up);
        up.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // no shader layer exists before the first up/down press
                if (shaderLayer != null) {
                    shaderLayer.pause();
                }
                // maxFace is untouched here, so the title keeps naming the same face layer.
                shaderLayerIndex++;
                AppUtils.putInt("ShaderLayerIndex",shaderLayerIndex);
                shaderLayer = new FaceRenderer();
                AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
                View fboView = initializeForView(shaderLayer, config);
                faceView.removeAllViews();
                faceView.addView(fboView);
                titleView.setText("next " + String.valueOf(maxFace) + "\n" + faceCatalog.getLayers().get(maxFace - 1).getName());
            }
        });



        ImageView down = (ImageView)findViewById(R.id.down);
        down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (shaderLayer != null) {
                    shaderLayer.pause();
                }
                shaderLayerIndex--;
                AppUtils.putInt("ShaderLayerIndex",shaderLayerIndex);
                shaderLayer = new FaceRenderer();
                AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
                View fboView = initializeForView(shaderLayer, config);
                faceView.removeAllViews();
                faceView.addView(fboView);
                titleView.setText("next " + String.valueOf(maxFace) + "\n" + faceCatalog.getLayers().get(maxFace - 1).getName());
            }
        });


        // Initial content is an FboFaceRenderer; the up and down buttons later replace it with a
        // FaceRenderer view.
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        faceLayer = new FboFaceRenderer();
        View fboView = initializeForView(faceLayer, config);
        this.faceView.addView(fboView);

    }

    protected void onStart() {
        super.onStart();


    }


    /**
     * The lifecycle overrides below only add logging around the superclass calls.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logError(appContext, logTag, "SelectDefTouchAreaType", "onResume");
    }
    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logError(appContext, logTag, "SelectDefTouchAreaType", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.logError(appContext, logTag, "SelectDefTouchAreaType", "onStop");


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
