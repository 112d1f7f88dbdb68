/*
 * Builds a color picker panel from the colorpickerview layout and keeps its hue bar,
 * saturation/value box, preview swatch and hex field in step. Colors from the constructor, the
 * photo dialog, the typed hex field or setColorForced all go through setColor, which splits them
 * into HSV and pushes them into the two pickers. The box's selection listener passes each picked
 * color to applyColorWithAlpha, which paints the preview and writes the hex text. setHexText
 * forwards hex changes to the ColorDialogFragment, and suppressHexCallback, hexSent and
 * lastHexText keep the program's own writes from coming back as typed input.
 */
package com.velvenex.face.link.Views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.azeesoft.lib.colorpicker.ColorPickerCompatScrollView;
import com.azeesoft.lib.colorpicker.HuePicker;
import com.azeesoft.lib.colorpicker.SatValPicker;
import com.velvenex.face.link.dialog.ColorDialogFragment;
import com.velvenex.face.link.dialog.MagicPickColorDialog;
import com.velvenex.face.smartwearapp.PhoneActivity;
import com.velvenex.face.smartwearapp.R;
import com.velvenex.face.smartwearapp.FaceUtils;

public class ColorPickerView {
    String logTag = "ColorPickerView";
    View rootView;
    private HuePicker huePicker;
    private SatValPicker satValPicker;
    private LinearLayout colorPreviewBox;

    private RelativeLayout hexHolder;
    private EditText hexEditText;

    private ColorPickerCompatScrollView scrollView;
    private com.azeesoft.lib.colorpicker.ColorPickerCompatHorizontalScrollView horizontalScrollView;

    /**
     * Raised by setHexText just before it writes the field and cleared by the next
     * afterTextChanged, so the watcher skips exactly one programmatic write.
     */
    private boolean suppressHexCallback = false;

    private int currentColor = android.graphics.Color.parseColor("#ffffffff");
    /**
     * Kept in step with the preview swatch by applyColorWithAlpha.
     */
    private String currentHex = "#ffffffff";

    Boolean hexSent = false;
    /**
     * Last full string given to setHexText, such as "#ff336699". An equal string returns early, so
     * the same color neither rewrites the field nor reaches the listener twice.
     */
    String lastHexText = "";

    Context context;
    int initialColor;
    ColorDialogFragment colorListener;

    public ColorPickerView(Context context,int initialColor,ColorDialogFragment colorListener)
    {
        this.context = context;
        this.initialColor = initialColor;
        this.colorListener = colorListener;
        // Inflation binds the views and applies initialColor, so the picker holds that color
        // before getView is first called.
        inflate(context);


    }

    public void inflate(Context context) {

        if (rootView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rootView = inflater.inflate(R.layout.colorpickerview, null, false);

            bindViews();

            setColor(initialColor);

        }

    }
    /**
     * Returns the single root view, inflating it on first use. Later calls return the same
     * instance whatever context is passed.
     */
    public View getView(Context context) {
        if (rootView == null) {
            this.inflate(context);
        }
        return rootView;
    }



    public void bindViews(){



        ImageView photo = (ImageView) rootView.findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MagicPickColorDialog magicPickColorDialog = MagicPickColorDialog.newInstance(new MagicPickColorDialog.ColorPickListener() {
                    @Override
                    public void onColorPicked(int color) {
                        // The photo color goes through both FaceUtils adjustments with factor 0.8
                        // before it reaches the pickers like any other color.
                        color = FaceUtils.adjustColor(color, 0.8f);
                        color=FaceUtils.shadeColor(color, 0.8f);
                        setColor(color);

                    }
                });
                // The dialog uses the fragment manager of PhoneActivity.activityContext, not the
                // context given to this view, so that field must hold an Activity when the photo
                // is tapped.
                magicPickColorDialog.show(((Activity)PhoneActivity.activityContext).getFragmentManager(), "");
            }
        });







        huePicker = (HuePicker)rootView.findViewById(R.id.hueBar);
        satValPicker = (SatValPicker)rootView.findViewById(R.id.satValBox);
        colorPreviewBox=(LinearLayout) rootView.findViewById(R.id.colorPreviewBox);
        hexHolder=(RelativeLayout) rootView.findViewById(R.id.hexHolder);
        hexEditText=(EditText) rootView.findViewById(R.id.hexVal);
        hexEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        hexEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text set by setHexText is not treated as user input
                if(suppressHexCallback){
                    suppressHexCallback = false;
                } else {
                    onHexTyped(editable.toString());
                }
            }
        });



        huePicker.setOnHuePickedListener(new HuePicker.OnHuePickedListener() {
            @Override
            public void onPicked(float hue) {
                satValPicker.refreshSatValPicker(hue);
            }
        });

        // The range 0 to 360 matches the hue degrees from Color.colorToHSV, so setColor uses the
        // hue directly as progress, cut to whole degrees; for example, 210.7 becomes 210.
        huePicker.setMax(360);
        huePicker.setProgress(0);
        huePicker.setColorPickerCompatScrollView(scrollView);
        huePicker.setColorPickerCompatHorizontalScrollView(horizontalScrollView);


        satValPicker.setOnColorSelectedListener(new SatValPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int pickedColor, String hex) {


                // Alpha is fixed at 255, so every applied color is opaque. The box's update-hex
                // flag, set by setColor, counts for this one selection and is then set back to
                // true.
                applyColorWithAlpha(pickedColor, 255, satValPicker.isCanUpdateHexVal());
                satValPicker.setCanUpdateHexVal(true);
            }
        });
        satValPicker.setColorPickerCompatScrollView(scrollView);
        satValPicker.setColorPickerCompatHorizontalScrollView(horizontalScrollView);









    }




    private void onHexTyped(String s){
        FaceUtils.debugLog(logTag, "hexValTyped s", s);

        try {
            // Color.parseColor throws for text that is not 6 or 8 hex digits, such as the partial
            // "33669" while typing. The catch below ignores it and leaves the picker unchanged.
            int color = android.graphics.Color.parseColor("#" + s);
            // An 8-digit value carries alpha; only the RGB part is used
            if(s.length()==8){
                // For example, "80336699" is read again as "#336699", giving the opaque color
                // 0xFF336699.
                color = android.graphics.Color.parseColor("#" + s.substring(2));
            }

            setColor(color,true);

        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public void setColor(int color){
        setColor(color,true);
    }
    /**
     * Gives saturation and value to the box and hue to the bar. If the bar already holds that
     * whole-degree hue, setting it would change nothing, so the box is refreshed directly instead.
     */
    private void setColor(int color,boolean updateHex){

        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);



        satValPicker.setCanUpdateHexVal(updateHex);
        satValPicker.setSaturationAndValue(hsv[1], hsv[2], false);

        if(huePicker.getProgress()!=(int)hsv[0] ) {
            huePicker.setProgress((int) hsv[0]);
        }else{
            satValPicker.refreshSatValPicker(huePicker.getProgress());
        }
    }

    public void setColorForced(int color){
        // The hex update caused by this color is not reported to the listener. It is not dropped
        // as a repeat either, so it sets hexSent again even when the color is already shown.
        hexSent = false;
        lastHexText = "";
        setColor(color);

    }
    private void applyColorWithAlpha(int pickedColor, int alpha,boolean updateHex){

        int finalColor = android.graphics.Color.argb(alpha, android.graphics.Color.red(pickedColor), android.graphics.Color.green(pickedColor), android.graphics.Color.blue(pickedColor));
        colorPreviewBox.setBackgroundColor(finalColor);
        // With alpha 255 the top byte is ff, so Integer.toHexString gives eight lowercase digits
        // here; for example, 0xFF336699 becomes "#ff336699".
        currentHex = "#" + Integer.toHexString(finalColor);
        currentColor = finalColor;
        if(updateHex) {
            setHexText(currentHex, true);
        }
    }


    public void setHexText(String s, Boolean sendCallback){
        if(s.equals(lastHexText)){
            return;
        }
        lastHexText = s;

        FaceUtils.debugLog(logTag, "setHexValText s", s.substring(3));
        // The first update after creation or a forced color is not reported to the listener, nor
        // any update of a picker without one
        if(sendCallback & hexSent & colorListener != null){
            colorListener.setHexValueSilently(s);
        }
        hexSent = true;

        // Removes the opaque prefix so the field shows six digits; for example, "#ff336699"
        // becomes "336699", the same form onHexTyped reads back.
        s =s.replace("#ff","");
        FaceUtils.debugLog(logTag, "setHexValText s", s);
        suppressHexCallback = true;
        hexEditText.setText(s);
    }



}
