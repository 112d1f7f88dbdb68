/*
 * Starts the libGDX game on Android: after the platform's own onCreate, it runs DropGameScreen
 * with a default backend configuration.
 */
package com.velvenex.face.smartwearapp;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

public class AndroidLauncher extends AndroidApplication {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		initialize(new DropGameScreen(), config);
	}

}
