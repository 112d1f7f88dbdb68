/*
 * A full-screen activity that also dismisses the keyguard and records its state in persisted flags
 * through Utils. onCreate publishes the instance through static fields, runs the first-launch step
 * when needed, and registers a local receiver. The receiver finishes the activity when a "close"
 * message arrives. onResume and onPause toggle a "shown" flag, and compass sensor readings are
 * stored as whole numbers.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class WatchActivity extends android.support.v4.app.FragmentActivity implements
		SensorEventListener {
	/**
	 * Both statics are overwritten by each onCreate, so they refer to the most recently created
	 * instance.
	 */
	public static Context baseContext;
	public static Context activity;

	// As on the face picker, "close" ends the screen.
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Putting the constant first means an intent without a "Message" extra (null) is
			// ignored instead of throwing.
			if ("close".equals(intent.getStringExtra("Message")))
				finish();
		}
	};
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseContext = getBaseContext();
		activity = this;
		MyApp.setCurrentActivity(this);
		
		// first launch
		if (!Utils.readBoolean("firststartdone", false))
			MyApp.runFirstLaunch();
		
		Utils.logEvent(baseContext, tag, "WearActivity", "onCreate");

		Utils.saveBoolean(baseContext, "stopstarwear", true);

		Utils.log(tag, "WearActivity", "WearActivity2");

		// hide everything
		Utils.log(tag, "WearActivity", "WearActivity3");
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// The receiver is registered here and unregistered only in onDestroy, so "close" messages
		// are handled even while the activity is paused or stopped.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("WearActivity"));

		Utils.log(tag, "WearActivity", "WearActivity3");

		Utils.saveBoolean(baseContext, "mustexit", false);
		Utils.log(tag, "WearActivity", "WearActivity4");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.logEvent(baseContext, tag, "WearActvity", "onResume");
		// "wearactivityshown" is true only between onResume and onPause.
		Utils.saveBoolean(baseContext, "wearactivityshown", true);
	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.saveBoolean(baseContext, "wearactivityshown", false);
		Utils.logEvent(baseContext, tag, "WearActvity", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.logEvent(baseContext, tag, "WearActvity", "onStop");
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// The cast truncates toward zero, so a reading of 123.9 is saved as 123 and -0.5 as 0.
		int compass = (int) event.values[0];
		Log.d("Compass", "Got sensor event: " + event.values[0]);

		Utils.saveInt(baseContext, "compassvalue", compass);

	}

}
