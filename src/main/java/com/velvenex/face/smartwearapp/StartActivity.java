/*
 * Decides at launch between the first-install flow and the regular phone app. startFlow is called
 * from onCreate, from onResume and after install events, and it reads "AppInstalled". When that is
 * true it opens PhoneActivity, sets up default preferences and finishes. Otherwise it shows the
 * first-launch layout and runs the step stored in "PhoneInitStep": 1 records the package, checks
 * the version, sets up the user and polls the wear side; 2 opens FirstLaunch; 3 writes
 * "AppInstalled" and reruns startFlow. A local broadcast receiver for the "StartActivity" action
 * reruns startFlow on a "WearInstalled" message, ignoring a repeated "id".
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;

import market.rating.dialog.builder.MarketInterfaceFactory;

public class StartActivity extends Activity
{
    /**
     * Created and registered in onCreate, and unregistered in onDestroy through
     * LocalBroadcastManager.
     */
    private BroadcastReceiver messageReceiver = null;
    TextView tipText;
    TextView tipText2;

    /**
     * Id of the last broadcast handled; a broadcast carrying the same id again is logged and
     * skipped.
     */
    String lastIntentId = "";

    /**
     * Static, so each onCreate overwrites them for the whole class; appContext is the base context
     * and activity is this instance.
     */
    public static Context appContext;
    public static Context activity;

    private String logTag = "StartActivity";
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before startFlow, whose paths use appContext and, in checkVersionUpgrade,
        // activity.
        appContext = getBaseContext();
        activity = this;

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects extras holding "Message" and "id". A broadcast without an id is ignored,
                // while one with an id needs a non-null message for the equals call.
                Bundle bundle = intent.getExtras();
                String message = bundle.getString("Message");
                CUtils.logMessage(context, logTag, "mMessageReceiver", message);
                String id = bundle.getString("id");

                if (id!=null){

                    if (!id.equals(lastIntentId)) {

                        if (message.equals("WearInstalled")){
                            CUtils.putBoolean("firstwearrundone", true);
                            // Writes "AppInstalled", the flag startFlow checks, before rerunning
                            // startFlow.
                            CUtils.putBoolean("AppInstalled", true);
                            startFlow();
                        }
                        lastIntentId = id;
                    }
                    else{
                        CUtils.logMessage(context, logTag,"TestActivity ref","old intent");
                    }
                }
            }
        };

        // Runs before the receiver is registered; even if startPhoneApp finishes the activity
        // here, registration still happens and onDestroy undoes it.
        startFlow();

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("StartActivity"));
    }

    private void startFlow(){

        CUtils.logDebug(logTag,"Start","Start");

        // Defaults to false, so a fresh install goes to firstLaunch.
        Boolean appinstalled = CUtils.getBoolean("AppInstalled", false);
        if (appinstalled){ //if already installed, open phoneapp
            startPhoneApp();
        }
        else{
            firstLaunch();
        }
    }



    /**
     * Starts PhoneActivity and prepares preferences and the init sequence, then finishes so this
     * activity leaves the back stack.
     */
    private void startPhoneApp(){
        CUtils.logDebug(logTag,"StartPhone","StartPhone");
        CUtils.initFamily();
        CUtils.startAct(appContext, PhoneActivity.class);
        initPhoneApp();
        CUtils.launchInitSequence(appContext);
        finish();
        return;
    }

    private void firstLaunch(){

        // The layout must be set before bindViews, or findViewById returns null and setText fails.
        setContentView(R.layout.firstlaunch);
        bindViews();
        runInitStep();
    }


    private void runInitStep(){


        // Defaults to step 1; a value outside 1 to 3 matches no case and nothing runs.
        int initStep =  CUtils.getInt("PhoneInitStep", 1);

        CUtils.logInt(logTag, "InstallPhone initstep", initStep);

        switch (initStep){
            case 1:
                initInstallPhone();
                break;

            case 2:
                launchInitPhase2();
                break;

            case 3:
                markAppInstalled();
                break;

        }
    }


    private void initPhoneApp(){
        CUtils.logMessage(appContext, logTag,"InitPhoneApp","InitPhoneApp");
        Boolean isfirstinitdone = CUtils.getBooleanPref( appContext,"isfirstinitdone", false);



        if (!isfirstinitdone){
        }

        // Runs on every startPhoneApp call, regardless of isfirstinitdone.
        CUtils.createDefaultPrefs(appContext);


    }



    private void initInstallPhone(){
        String packageName = appContext.getPackageName();
        CUtils.putString(appContext,"PACKAGE_NAME", packageName);

        checkVersionUpgrade();

        CUtils.initUser(appContext);


        // Each call starts its own chain of checks. onCreate and onResume both reach startFlow, so
        // more than one chain can be pending until onDestroy clears the handler.
        waitForWear();

    }

    // retries every 5 seconds until the wear side has run once
    private void waitForWear(){

         // The Handler binds to the main looper. Each run schedules one more check only while
         // "firstwearrundone" is false, with no retry limit; onDestroy drops a pending check.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Defaults to false, so checks continue until the stored flag reads true.
                        Boolean firstwearrundone = CUtils.readBooleanPref (appContext,"firstwearrundone", false);

                        if (!firstwearrundone){
                            CUtils.logMessage(appContext, logTag,"trytostartwear","trytostartwear");
                            CUtils.postWear(appContext, "StartWear");
                            waitForWear();
                        }
                    }
                }, 5000);
    }



    private void launchInitPhase2(){

        CUtils.logDebug(logTag,"InitPhone2","InitPhone2");

        // Opens FirstLaunch without finishing, so this activity stays underneath it.
        CUtils.startAct(appContext, FirstLaunch.class);
    }



    private void markAppInstalled(){

        CUtils.putBoolean("AppInstalled", true);

        // Rerun straight after writing the flag, so startFlow can take the phone-app branch.
        startFlow();
    }


    /**
     * On the first run "lastver" defaults to "init", so this block always runs. It rewrites
     * "lastver" last with the installed version, so later calls skip until an update installs
     * another version.
     */
    private void checkVersionUpgrade(){

        String lastVer = CUtils.getString( appContext,"lastver", "init");
        CUtils.logMessage(appContext,logTag,"lastver",lastVer);

        String installedVer = "";
        try {
            installedVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("err", e.getMessage());
        }

        if (!installedVer.equals(lastVer)) {


            // Clears stored preferences whenever the version differs, which includes the first
            // run.
            CUtils.clearPrefs(appContext);

            PackageInfo pInfo = null;
            try {
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String version = pInfo.versionName;
                String versionCode = String.valueOf(pInfo.versionCode);

                CUtils.logMessage(appContext, logTag, "Version", version);
                CUtils.logMessage(appContext, logTag, "versionCode", versionCode);

                CUtils.putString(appContext,"Version", version);
                CUtils.putString(appContext,"VersionCode", versionCode);

            } catch (PackageManager.NameNotFoundException e) {
                Log.v("err", e.getMessage());
            }

            int buildversion  = Build.VERSION.SDK_INT;
            CUtils.putInt(appContext, "buildversion", buildversion);
            // The same SDK level is stored under both keys.
            CUtils.putInt(appContext, "builversion", buildversion);
            if (CUtils.shouldShowMarketDialog(appContext)){
                new MarketInterfaceFactory(activity).create().show();
            }
            // Copies the "Version" value just stored rather than installedVer.
            CUtils.putString(appContext, "lastver", CUtils.getString( appContext,"Version", ""));
        }

    }


    private void bindViews(){

        tipText = (TextView)findViewById(R.id.texttip);
        tipText2 = (TextView)findViewById(R.id.texttip2);

        tipText2.setText(R.string.duringinstall);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        CUtils.logMessage(appContext,logTag,"StartActivity","onResume");

        int initStep =  CUtils.getInt("PhoneInitStep", 1);
        CUtils.logInt(logTag, "InstallPhone initstep", initStep);
        startFlow();

    }

    @Override
    public void onPause() {
        super.onPause();

        CUtils.logMessage(appContext,logTag,"StartActivity","onPause");


    }

    @Override
    public void onStop() {
        super.onStop();

        CUtils.logMessage(appContext,logTag,"StartActivity","onStop");


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback of this handler, ending all wear polling
        // chains.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }



}
