/*
 * Listens on the local broadcast action "WidgetsService" from onCreate to onDestroy, and on
 * creation tells LaunchServicesActivity to continue with "services". Each request builds a fresh
 * EditText window through showKeyboard after closing any earlier one, so at most one input overlay
 * exists at a time, and inputMode remembers which request opened it. Every edit copies the text to
 * MyApp.pendingText. The keyboard's action key runs onInputDone, which may open a browser and then
 * closes the field.
 */
package com.velvenex.face.link.Overlay;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;

/**
 * The "widget" step of the watch start-up chain. It follows the local "WidgetsService" messages:
 * "startMessaging" (with "data") and "startCustomWebPage" open a text field with the keyboard in
 * an overlay, "closekb" closes it. The typed text is kept in MyApp.pendingText; for the custom web
 * page the keyboard's Go opens the typed address.
 */
public class WidgetsService extends OverlayServiceBase {

    public static Boolean running = false;

    EditText inputView;
    String inputMode = "";

    private String logTag = "WidgetsService";

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            FaceUtils.logDebug(logTag, "message", message);
            // A broadcast without a Message extra is ignored, and unknown messages fall through
            // the switch with no effect.
            if (message == null) return;

            switch (message) {
                case "startMessaging":
                    // If the request has no "data" extra, the hint is null and the field shows no
                    // hint.
                    showKeyboard(message, intent.getStringExtra("data"));
                    break;
                case "startCustomWebPage":
                    showKeyboard(message, "http://");
                    break;
                case "closekb":
                    closeKeyboard();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("WidgetsService"));
        running = true;
        FaceUtils.sendLocalMessage(this, "LaunchServicesActivity", "Message", "services");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The input window is removed here as well, so it does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        closeKeyboard();
        running = false;
    }

    /**
     * The hint shows the data of the request (whom the message is for, or the start of an
     * address).
     */
    private void showKeyboard(String mode, String hint) {
        // Closing the previous field first keeps a single input window, so a second request
        // replaces the first field and its text.
        closeKeyboard();
        inputMode = mode;

        inputView = new EditText(this);
        inputView.setSingleLine(true);
        inputView.setBackgroundColor(Color.WHITE);
        inputView.setTextColor(Color.BLACK);
        inputView.setHint(hint);
        if (mode.equals("startCustomWebPage")) {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            inputView.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else {
            inputView.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every change, so pendingText always holds the current text,
                // including "" after the field is cleared. It is not reset when the field closes.
                MyApp.pendingText = s.toString();
            }
        });
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action ends the input, whatever its actionId, and returning true
                // marks the action as handled.
                onInputDone();
                return true;
            }
        });

        // The keyboard needs a focusable window.
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER, true);
        // Clearing the flag that overlayParams sets lets the field take focus, and
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE then asks for the keyboard once the window has focus.
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        addOverlay(this, inputView, params);
        inputView.requestFocus();
    }

    private void onInputDone() {
        String text = inputView.getText().toString().trim();
        if (inputMode.equals("startCustomWebPage") && !text.equals("")) {
            if (!text.contains("://"))
                text = "http://" + text;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app can view the address, the failure is only logged and the field still
                // closes.
                FaceUtils.logDebug(logTag, "no browser", text);
            }
        }
        closeKeyboard();
    }

    private void closeKeyboard() {
        // inputView is null when no field is open, so calling this twice, or from onDestroy with
        // no field, does nothing.
        if (inputView != null) {
            removeOverlay(this, inputView);
            inputView = null;
        }
    }
}
