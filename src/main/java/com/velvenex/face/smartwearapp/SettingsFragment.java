/*
 * Lets the user toggle the enabled and shuffle options and pick a delay, each stored through
 * AppUtils. Every switch and the delay label are filled from AppUtils when the view is built, and
 * written back on user action. The delay is picked in a time dialog as hours, minutes and seconds,
 * stored in milliseconds, and shown again as a short "h. min. sec." label. A local broadcast
 * receiver ignores intents whose "id" it has already seen. The static context fields are set in
 * onCreateView and shared by every instance, so later lifecycle calls rely on that having run
 * first.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.datetimepicker.time.RadialPickerLayout;
import android.datetimepicker.time.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Shared by all instances and overwritten by each onCreateView; the toast and the
     * LocalBroadcastManager calls read it.
     */
    static Context activity;
    static Context phoneActivity;
    LinearLayoutManager layoutManager;
    Boolean editedFlag;
    Boolean loadedFlag;
    String listMode;
    String selectedValue;
    Boolean refreshFlag;
    Boolean changedFlag;
    Boolean fabHidden;
    int lastPosition;
    String lastMessage;
    String valueOne;
    String valueTwo;
    Boolean busyFlag;
    /**
     * Id of the last broadcast handled; starting at "" means the first intent carrying any other
     * id is accepted.
     */
    String lastIntentId;
    static Boolean enabledFlag;
    static Boolean pendingFlag;
    static Boolean visibleFlag;
    private String logTag;
    /**
     * Created once in the constructor, so the same instance is passed to both unregister calls in
     * onPause and onDestroy.
     */
    private BroadcastReceiver messageReceiver;
    private View rootView;
    String defaultColors;
    String defaultEffects;
    Boolean doneFlag;
    TextView delayText;
    Switch enabledSwitch;
    Switch shuffleSwitch;

    /**
     * Handles each broadcast id at most once: intents without an "id" extra are skipped, and a
     * repeat of the last id is only logged.
     */
    class UpdateReceiver extends BroadcastReceiver {
        UpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logEvent(context, SettingsFragment.this.logTag, "mMessageReceiver", message);
            String newId = bundle.getString("id");
            if (newId != null) {
                if (newId.equals(SettingsFragment.this.lastIntentId)) {
                    AppUtils.logEvent(context, SettingsFragment.this.logTag, "ref", "old intent");
                } else {
                    // The id is stored before the message is examined, so a later intent with the
                    // same id is rejected whatever its message.
                    SettingsFragment.this.lastIntentId = newId;
                    if (message.equals("update")) {
                    }
                }
            }
        }
    }

    static {
        enabledFlag = false;
        pendingFlag = false;
        visibleFlag = false;
    }

    public SettingsFragment() {
        this.logTag = "SettingsFragment";
        this.editedFlag = false;
        this.loadedFlag = false;
        this.listMode = "list";
        this.selectedValue = "";
        this.refreshFlag = false;
        this.changedFlag = false;
        this.fabHidden = false;
        this.lastPosition = 0;
        this.lastMessage = "";
        this.valueOne = "";
        this.valueTwo = "";
        this.busyFlag = false;
        this.lastIntentId = "";
        this.doneFlag = false;
        this.defaultColors = "-1;3584151";
        this.defaultEffects = "-1;0;1";
        this.messageReceiver = new UpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated and the static context set before initViews, which uses both.
        this.rootView = inflater.inflate(R.layout.settings_layout, container, false);
        activity = getActivity();
        phoneActivity = PhoneActivity.activityContext;
        initViews(this.rootView);
        this.layoutManager = new LinearLayoutManager(activity);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.logEvent(activity, this.logTag, "onActivityCreated", "onActivityCreated");
    }

    /**
     * Each switch is set from AppUtils before its listener is attached. Click listeners fire only
     * on user taps, so the initial setChecked does not write the value back.
     */
    public void initViews(View rootView) {
        RelativeLayout line = (RelativeLayout) rootView.findViewById(R.id.line);
        this.enabledSwitch = (Switch) rootView.findViewById(R.id.enabled);
        this.enabledSwitch.setChecked(AppUtils.isEnabled());
        this.enabledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setEnabled(SettingsFragment.this.enabledSwitch.isChecked());
            }
        });
        this.shuffleSwitch = (Switch) rootView.findViewById(R.id.shuffle);
        this.shuffleSwitch.setChecked(AppUtils.isRandomOrder());
        this.shuffleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setShuffle(SettingsFragment.this.shuffleSwitch.isChecked());
            }
        });
        this.delayText = (TextView) rootView.findViewById(R.id.delai);
        this.delayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the picked time into a millisecond delay and rejects zero.
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        AppUtils.logValue(SettingsFragment.this.logTag, "hourOfDay", hourOfDay);
                        AppUtils.logValue(SettingsFragment.this.logTag, "minute", minute);
                        AppUtils.logValue(SettingsFragment.this.logTag, "second", second);
                        // Example: 0 h, 1 min, 30 s gives (0*60+1)*60+30 = 90 s, stored as 90000
                        // ms.
                        int duration = (((hourOfDay * 60) + minute) * 60) + second;
                        // delay is kept in milliseconds
                        duration *= 1000;
                        // A zero delay shows a toast and leaves the stored delay and the label
                        // unchanged.
                        if (duration == 0) {
                            AppUtils.showToast(SettingsFragment.activity, R.string.delaicantbenull);
                        } else {
                            AppUtils.setDelay(duration);
                            SettingsFragment.this.updateDelayText();
                        }
                    }
                };
                // The current delay in milliseconds is passed to the dialog as its starting value.
                int delay = AppUtils.getDelay();
                TimePickerDialog dialog = TimePickerDialog.newInstance(listener, delay, true, R.string.delay, "");
                // The dialog goes on the platform fragment manager of PhoneActivity's context,
                // which must be an Activity for the cast to succeed.
                dialog.show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
            }
        });
        // Fills the label once at build time; afterwards it changes only after a non-zero pick.
        updateDelayText();
    }

    /**
     * Splits the stored milliseconds into hours, minutes and seconds and omits any zero part.
     * Example: 3725000 ms gives 3725 s and 62 min, so 1 h, 2 min and 5 s, shown as "1 h. 2 min. 5
     * sec.". Integer division drops leftover milliseconds, so a delay under 1000 ms yields an
     * empty label.
     */
    private void updateDelayText() {
        int totalSeconds = AppUtils.getDelay() / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes - hours * 60;
        int seconds = totalSeconds % 60;
        String delayLabel = "";
        if (hours > 0) {
            delayLabel = String.valueOf(hours) + " h. ";
        }
        if (minutes > 0) {
            delayLabel = delayLabel + String.valueOf(minutes) + " min. ";
        }
        if (seconds > 0) {
            delayLabel = delayLabel + String.valueOf(seconds) + " sec.";
        }
        this.delayText.setText(delayLabel);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the static context, which is set only in onCreateView.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.messageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.messageReceiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every progress change is logged, but only changes made by the user reach the dispatch on
        // the bar's String tag.
        AppUtils.logFlag(activity, this.logTag, "progress fromUser", fromUser);
        if (fromUser) {
            switch ((String) seekBar.getTag()) {
                case "seekbar":
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
