package com.velvenex.face.smartwearapp;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.a_2;
import com.badlogic.gdx.backends.android.c_2;

public class AndroidLauncher extends a_2 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The config is passed on as constructed, with no settings changed.
		c_2 config = new c_2();
		a(new DropGameScreen(), config);
	}

}
