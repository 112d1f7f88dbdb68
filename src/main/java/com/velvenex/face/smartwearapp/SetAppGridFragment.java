package com.velvenex.face.smartwearapp;

import android.support.v4.app.Fragment;

/**
 * The app grid entry of PhoneActivity. PhoneActivity only creates it and nothing sends it work,
 * so it has no content.
 */
public class SetAppGridFragment extends Fragment {
}
