/*
 * Long-running service that registers a ShowClockAtStartup receiver for screen on and off
 * broadcasts when it is created. Its lifetime is mirrored in FaceUtils flags: onCreate sets them
 * and onDestroy clears them. START_STICKY asks the system to recreate the service after it is
 * killed, which runs onCreate and the registration again.
 */
package com.velvenex.face.link.Receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.velvenex.face.smartwearapp.FaceUtils;

public class ScreenOnOffService extends Service {

    private String tag = "ScreenOnOffService";
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context=getApplicationContext();


        FaceUtils.setFlag(context,"ScreenOnOffServiceRunning",true);


         // Integer.parseInt throws NumberFormatException if the stored preference is not an
         // integer. The default "-1" parses normally.
         int deviceType =Integer.parseInt(FaceUtils.getPref(context,"devicetype", "-1"));

        FaceUtils.logEvent(context,tag,"ScreenOnOffService","ServiceStarted launcherwear");


        // Screen on/off broadcasts are only delivered to receivers registered at runtime
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered against this service, so it receives screen broadcasts only
        // while the service exists.
        registerReceiver(new ShowClockAtStartup(), filter);
        FaceUtils.setFlag(context,"ScreenOnOffServiceOn",true);

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FaceUtils.logEvent(context,tag,"ScreenOnOffService","ServiceStarted");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind. The service is only started.
        return null;
    }


    public void onDestroy() {
        super.onDestroy();
        FaceUtils.storeFlag(context,"ScreenOnOffServiceRunning",false);
        FaceUtils.setFlag(context,"ScreenOnOffServiceOn",false);
    }

}
