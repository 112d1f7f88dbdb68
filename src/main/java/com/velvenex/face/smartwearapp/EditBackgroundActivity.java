/*
 * Shows a background-editing menu of three images loaded through AppUtils. Tapping the swap or
 * color image opens the matching selection activity and finishes this one. A local broadcast on
 * this activity's name with Message "Update" reloads the images; the receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class EditBackgroundActivity extends Activity {

    private ImageView swapImage;
    private ImageView importImage;
    private ImageView colorImage;

    public static Context appContext;
    static Context activity;
    String activityName="EditBackgroundActivity";
    private String tag=activityName;
    String message="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both static fields are overwritten each time an instance is created.
        appContext=getBaseContext();
        activity=this;
        setContentView(R.layout.editbackground);

        initViews();

        // The filter action is activityName, so senders must broadcast to
        // "EditBackgroundActivity".
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).
                registerReceiver( updateReceiver,
                        new IntentFilter(activityName));
    }

    /**
     * Called again on each "Update" broadcast, which reloads the bitmaps and sets fresh click
     * listeners.
     */
    private void initViews() {
        swapImage= (ImageView) findViewById(R.id.swapppng);
        swapImage.setImageBitmap(AppUtils.loadImage(appContext, "swapppng"));

        swapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startActivity(appContext, SelectSwappBackgroundActivity.class);
                // Finishing here keeps this menu from staying beneath the selection screen.
                finish();

            }
        });
        importImage= (ImageView) findViewById(R.id.importpng);
        importImage.setImageBitmap(AppUtils.loadImage(appContext, "importpng"));

        colorImage= (ImageView) findViewById(R.id.colorpng);
        colorImage.setImageBitmap(AppUtils.loadImage(appContext, "colorpng"));
        colorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startActivity(appContext, SelectSwappBackgroundColorActivity.class);
                finish();

            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();

        AppUtils.log(appContext,tag,"MainActvity","onResume");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration used the base context and this call uses the application context;
        // getInstance returns one manager per app, so both reach the same registration.
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(updateReceiver);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver WearActivity", "Got message: " + message);
            // Any other message value is ignored.
            if(message.equals("Update")){
                initViews();
            }
        }
    };

}
