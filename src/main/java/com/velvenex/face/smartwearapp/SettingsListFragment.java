/*
 * newInstance creates this fragment and puts the kind into its arguments Bundle under "key", which
 * the fragment manager keeps when it recreates the fragment.
 */
package com.velvenex.face.smartwearapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The settings list of one kind ("notifications" or "settings"), kept in the "key" argument.
 * PhoneActivity only creates it and nothing sends it work, so it has no content.
 */
public class SettingsListFragment extends Fragment {

    public static Fragment newInstance(String key) {
        SettingsListFragment fragment = new SettingsListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("key", key);
        fragment.setArguments(arguments);
        return fragment;
    }
}
