/*
 * Shows the look of the icon being edited, with a live preview: the icon, the label text and
 * colour, and the label and haptic switches. It also lets the user save or delete the setting or
 * send a reset message. onCreate loads the setting once from the edited-icon store into the static
 * itemSetting, binds the views, and refreshPreview then repaints from it after each change. Colour
 * choices go through separate picker activities: the current setting is written to the edited-icon
 * store before one launches, and the picker's result arrives as a local broadcast. Only the check
 * button saves the setting with saveIconSetting.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.velvenex.face.link.model.AutoSizeHelper;

import java.util.ArrayList;
import java.util.List;

public class EditIconSetupActivity extends Activity{

    static Context appContext;
    static Context activity;
    /**
     * Static, so the receiver and any other instance share it; it holds the edits in memory until
     * they are saved.
     */
    static AutoSizeHelper itemSetting;

    private ImageView icon1;
    private ImageView icon2;

    private ImageView colorButton;

    private ImageView labelColorButton;
    private ImageView labelColorButton2;

    private RelativeLayout iconRow;
    private RelativeLayout labelRow;
    private RelativeLayout labelRow2;

    private ImageView resetButton;
    private ImageView deleteButton;
    private ImageView checkButton;

    private TextView labelPreview;
    private EditText labelEdit;

    private CardView colorCard;

    private SwitchButton labelSwitch;

    private SwitchButton hapticSwitch;

    List<ConfItem> entries = new ArrayList<>();
    private String tag = "EditIconSetupActivity";

    @Override
    public void onResume() {

        super.onResume();
        AppUtils.log(appContext, tag, "EditIconSetupActivity", "onResume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        activity = EditIconSetupActivity.this;

        setContentView(R.layout.editicon_summary);

        // Loads the setting handed over by the previous screen; this must come before bindViews,
        // which reads it to set up the controls.
        itemSetting = AppUtils.getEditedIconSetting(appContext);

        bindViews();
        // Runs after bindViews because it writes into the bound views.
        refreshPreview();



        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("EditIconSetupActivity"));

    }

    /**
     * The icon colour comes back as a Color extra that is applied to the in-memory setting. The
     * label colour result is read by reloading the whole setting from the edited-icon store, which
     * replaces the itemSetting object.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // The intent must carry extras with a Message; otherwise getExtras or equals throws.
            String message = extras.getString("Message");

            if (message.equals("backfromlabelcolor")) {
                itemSetting = AppUtils.getEditedIconSetting(context);
                refreshPreview();
            } else if (message.equals("backfromiconcolor")) {
                String color = extras.getString("Color");

                itemSetting.setIconColor(color);
                refreshPreview();
            }
            AppUtils.log(context, tag, "WearFragment", "BroadcastReceiver2");

        }
    };

    private void refreshPreview() {

        Bitmap bitmap = itemSetting.getIconBitmap(appContext);

        // A null bitmap falls back to the add icon tinted black, shown in both preview slots.
        if (bitmap == null) {
            bitmap = AppUtils.getColoredIcon(appContext, "add", "#000000");
        }

        icon1.setImageBitmap(bitmap);
        icon2.setImageBitmap(bitmap);

        AppUtils.log(appContext, tag, "itemIcontoSet.getcolorlabelString()", itemSetting.getLabelColorString());

        labelPreview.setText(itemSetting.getLabel());
        labelPreview.setTextColor(itemSetting.getLabelColor());

        // The ricon1 row follows the label flag: it is shown when the label is enabled and removed
        // from the layout otherwise.
        if (itemSetting.isLabelEnabled()) {
            iconRow.setVisibility(View.VISIBLE);
        } else {
            iconRow.setVisibility(View.GONE);
        }

    }

    private void bindViews() {

        labelPreview = (TextView) findViewById(R.id.iconlabel);

        labelEdit = (EditText) findViewById(R.id.label);
        labelEdit.setText(itemSetting.getLabel());

        labelEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit writes the full current text into the setting and repaints, so the
                // preview tracks typing.
                itemSetting.setLabel(labelEdit.getText().toString());
                refreshPreview();

            }
        });

        colorCard = (CardView) findViewById(R.id.colorbutton);
        colorButton = (ImageView) findViewById(R.id.color);

        labelSwitch = (SwitchButton) findViewById(R.id.switchlabel);

        labelSwitch.setChecked(itemSetting.isLabelEnabled());

        labelSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read after the click, so isChecked already reflects the new state.
                itemSetting.setLabelEnabled(labelSwitch.isChecked());
                refreshPreview();
            }
        });

        hapticSwitch = (SwitchButton) findViewById(R.id.switchhapticfeedback);
        hapticSwitch.setChecked(itemSetting.isHapticFeedback());

        hapticSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Haptic feedback has no preview, so only the setting changes.
                itemSetting.setHapticFeedback(hapticSwitch.isChecked());
            }
        });

        iconRow = (RelativeLayout) findViewById(R.id.ricon1);
        labelRow = (RelativeLayout) findViewById(R.id.rlabel);
        labelRow2 = (RelativeLayout) findViewById(R.id.rlabel2);

        // Which of the two label rows is visible is decided once here from the setting, not on
        // each refresh.
        if (itemSetting.isAlternateLabelLayout()) {
            labelRow.setVisibility(View.GONE);
            labelRow2.setVisibility(View.VISIBLE);
        } else {
            labelRow.setVisibility(View.VISIBLE);
            labelRow2.setVisibility(View.GONE);
        }

        icon1 = (ImageView) findViewById(R.id.icon1);
        icon2 = (ImageView) findViewById(R.id.icon2);
        resetButton = (ImageView) findViewById(R.id.reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only sends a message on the EditIconActivity channel; nothing in this
                // activity changes.
                AppUtils.sendLocalMessage(appContext, "EditIconActivity", "Message", "reset");

            }
        });

        deleteButton = (ImageView) findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes before notifying, so WearFragment's update runs after the setting is
                // removed.
                AppUtils.deleteIconSetting(appContext, itemSetting);
                AppUtils.sendLocalMessage(appContext, "EditIconActivity", "Message", "finish");
                AppUtils.sendLocalMessage(appContext, "WearFragment", "Message", "update");

            }
        });

        checkButton = (ImageView) findViewById(R.id.check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves first so the update broadcast that follows runs after the new setting is
                // stored.
                AppUtils.saveIconSetting(appContext, itemSetting);
                AppUtils.sendLocalMessage(appContext, "WearFragment", "Message", "update");
                AppUtils.sendLocalMessage(appContext, "EditIconActivity", "Message", "finish");



            }
        });

        colorButton = (ImageView) findViewById(R.id.color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the current edits to the edited-icon store before the picker opens.
                AppUtils.setEditedIconSetting(appContext, itemSetting);
                AppUtils.startActivityWithExtra(appContext, SelectSwappIconColorActivity.class, "colortype", "coloricon");


            }
        });

        labelColorButton = (ImageView) findViewById(R.id.lcolor);
        labelColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.setEditedIconSetting(appContext, itemSetting);
                AppUtils.startActivityWithExtra(appContext, SelectLabelColorActivity.class, "colortype", "colorlabel");


            }
        });

        labelColorButton2 = (ImageView) findViewById(R.id.lcolor2);
        labelColorButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.setEditedIconSetting(appContext, itemSetting);
                AppUtils.startActivityWithExtra(appContext, SelectLabelColorActivity.class, "colortype", "colorlabel");


            }
        });


        resetButton.setImageBitmap(AppUtils.getAssetIcon(appContext, "reset"));
        deleteButton.setImageBitmap(AppUtils.getAssetIcon(appContext, "delete"));
        checkButton.setImageBitmap(AppUtils.getAssetIcon(appContext, "check"));
        colorButton.setImageBitmap(AppUtils.getAssetIcon(appContext, "colorpng"));

        labelColorButton.setImageBitmap(AppUtils.getAssetIcon(appContext, "colorpng"));

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unregisters the receiver added in onCreate through the same application-wide
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

}
