/*
 * Lets the user pick an image, crop it to a square and save it as a user picture or a user
 * background, then tells the calling screen to reload. onCreate reads the "type" and "parent"
 * extras and starts the picker. onActivityResult sends a successful pick into cropImage, which
 * starts the crop. It sends every crop result to handleCropResult, which decodes, scales and saves
 * the bitmap and broadcasts "refreshlist" to the parent name. The activity finishes on every path
 * once the crop returns, and also when the pick is cancelled. The static context fields are shared
 * through the class and are overwritten by each new instance.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

public class PickImageActivity extends Activity {

    /**
     * Static, so each onCreate replaces the values left by an earlier instance.
     */
    public static Context appContext;
    public static Context activityInstance;
    /**
     * Id of the last broadcast handled; a message that repeats it is logged as old and otherwise
     * ignored.
     */
    String lastMessageId = "";
    private int modeFlag = 1;
    private String logTag = "PickImageActivity";

    String parentRef;
    String pickType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        activityInstance = this;

        setContentView(R.layout.pickimage_layout);
        Bundle extras = getIntent().getExtras();
        // pickType picks the save branch in handleCropResult. parentRef is the name the
        // "refreshlist" message is addressed to; SelectBackgroundActivity passes "background" and
        // its own name.
        pickType = extras.getString("type");
        parentRef = extras.getString("parent");
        // The pick result arrives in onActivityResult. The receiver registered next only reacts to
        // message ids; onDestroy removes it.
        Crop.pickImage(this);

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("PickImageActivity"));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A cancelled or failed pick does not match either branch, so it reaches the final else
        // and the activity closes.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            cropImage(result.getData());

        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, result);
        } else {
            finish();
        }
    }

    private void cropImage(Uri data) {
        // The crop always writes to the same cache file, so each crop replaces the last one;
        // handleCropResult saves a separate scaled copy.
        File output = new File(getCacheDir(), "cropped");
        Crop.of(data, Uri.fromFile(output)).asSquare().start(this);
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {


            Bitmap myImage;
            try {
                // Decodes the cropped file back from the URI the crop library reports.
                myImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Crop.getOutput(result));

                // A type other than the two cases saves nothing, but the activity still finishes
                // below.
                switch (pickType) {
                    case "userpics":

                        // Scaled to a bitmapSize by bitmapSize square.
                        Bitmap userpic = AppUtils.scaleBitmap(appContext, myImage, AppUtils.bitmapSize, AppUtils.bitmapSize);
                        String userpicName = "userpic" + AppUtils.uniqueSuffix();

                        AppUtils.saveUserPic(appContext, userpicName, userpic);

                        // The parent's receiver reloads its list on this message, so the new
                        // picture shows up without reopening that screen.
                        AppUtils.sendMessage(parentRef, "refreshlist");
                        finish();

                        break;

                    case "background":

                        Bitmap bgd = AppUtils.scaleBitmap(appContext, myImage, AppUtils.bitmapSize, AppUtils.bitmapSize);
                        String userbgdName = "userbgd" + AppUtils.uniqueSuffix();

                        AppUtils.saveUserBackground(appContext, userbgdName, bgd);

                        AppUtils.sendMessage(parentRef, "refreshlist");
                        finish();
                        break;

                }

            } catch (IOException e) {
                // A decode failure only prints the stack trace; the log line and finish() below
                // still run.
                e.printStackTrace();
            }


            AppUtils.logDebug(logTag, "Crop.getOutput(result)", Crop.getOutput(result).toString());
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Shows the crop library's error message; a cancelled crop shows nothing.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
        // A cancelled or failed crop ends the picker too.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.logInfo(appContext, logTag, "PickImageActivity", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.logInfo(appContext, logTag, "PickImageActivity", "onPause");
    }
    @Override
    public void onStop() {
        super.onStop();

        AppUtils.logInfo(appContext, logTag, "PickImageActivity", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }


    /**
     * Accepts only messages that carry an id different from the last one, and records that id.
     * Messages without an id are ignored. None of the message values starts any work here.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            String currentMessage = extra.getString("Message");

            AppUtils.logInfo(context, logTag, "mMessageReceiver", currentMessage);

            String thisID = extra.getString("id");

            if (thisID != null) {
                if (thisID.equals(lastMessageId) != true) {

                    if (currentMessage.equals("WearInstalled")) {
                    } else if (currentMessage.equals("NextInstallStep")) {

                    } else {

                    }
                    lastMessageId = thisID;


                } else {

                    AppUtils.logInfo(context, logTag, "TestActivity ref", "old intent");
                }
            }
        }
    };
}
