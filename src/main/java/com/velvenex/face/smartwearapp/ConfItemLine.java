/*
 * Holds one row of a settings entry, with constructors that fill only the fields a row kind needs,
 * such as toggle, spinner, progress, range or text rows. Rows that carry a value read and write it
 * as a preference under key through CUtils. Range rows convert between the stored int and a 0–100
 * seekbar position using minValue and maxValue. Spinner rows convert between the stored string and
 * an index into the ';'-separated options, and getLabel appends the current value for the
 * "moinsplus1" and "moinsplus2" types.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;

public class ConfItemLine {

    String tag = "ConfItemLine";
    int labelResId;
    Context context;
    String type;
    Boolean enabled;
    String defaultText;
    String options;
    String key;

    int valueStart;
    int valueEnd;
    int defaultValue;
    int smallStep;
    int largeStep;
    int minValue;
    int maxValue;
    /**
     * Set only by the range constructor; for other rows it stays null.
     */
    Boolean progressVisible;

    Boolean checked;

    String extra;


    public ConfItemLine (Context context, String key, String type, int titleResId, Boolean enabled, Boolean checked){
        this.type = type;
        this.context = context;
        this.labelResId = titleResId;
        this.enabled = enabled;
        this.checked = checked;
        this.key = key;
    }


    public ConfItemLine (Context context, String key, String type, int titleResId, Boolean enabled, Boolean checked, String extra){
        this.type = type;
        this.context = context;
        this.labelResId = titleResId;
        this.enabled = enabled;
        this.checked = checked;
        this.key = key;
        this.extra = extra;
    }


    /**
     * currentText becomes defaultText, which getSpinnerIndex falls back to when nothing is stored
     * under key.
     */
    public ConfItemLine (Context context, String key, String type, int titleResId, Boolean enabled, String currentText, String options){

        this.type = type;

        if (type.equals("spinner")){
            this.context = context;
            this.labelResId = titleResId;
            this.enabled = enabled;
            this.defaultText = currentText;
            this.options = options;
            this.key = key;
        }
        else{
            this.context = context;
            this.labelResId = titleResId;
            this.enabled = enabled;
            this.defaultText = currentText;
            this.options = options;
            this.key = key;
        }
    }


    /**
     * valueStart and valueEnd are only returned through their getters. getIntValue parses
     * defaultText, so it needs an integer string for that call.
     */
    public ConfItemLine (Context context, String key, String type, int titleResId, int valueStart, int valueEnd , Boolean enabled, String defaultText){
        this.type = type;
        this.context = context;
        this.labelResId = titleResId;
        this.enabled = enabled;
        this.defaultText = defaultText;
        this.key = key;
        this.valueStart = valueStart;
        this.valueEnd = valueEnd;
    }

    /**
     * Range row: enabled is always false, and defaultValue is what getValue returns when key has
     * no stored int.
     */
    public ConfItemLine (Context context, String key, String type, int titleResId, Boolean progressVisible, int defaultValue, int minValue, int maxValue){
        this.type = type;
        this.context = context;
        this.labelResId = titleResId;
        this.enabled = false;
        this.key = key;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.progressVisible = progressVisible;
    }

    public ConfItemLine (Context context, String key, String type, int titleResId, String extra){
        this.type = type;
        this.context = context;
        this.labelResId = titleResId;
        this.extra = extra;
        this.key = key;
    }

    public ConfItemLine (Context context, String type){
        this.type = type;
        this.context = context;
    }


    public String getKey(){
        return key;
    }


    public String getExtra(){
        return extra;
    }


    public Boolean isChecked(){
        return checked;
    }


    public String getType(){
        return type;
    }

    public Boolean isEnabled(){
        return enabled;
    }

    public String getDefaultText(){
        return defaultText;
    }

    public String getOptions(){
        return options;
    }


    public int getLabelResId(){

        return labelResId;

    }

    public int getValueStart(){
        return valueStart;
    }

    public int getValueEnd(){
        return valueEnd;
    }




    /**
     * For rows not built by the range constructor defaultValue is 0, so the fallback is 0.
     */
    public int getValue(Context context){
        return CUtils.readInt(context, key, defaultValue);
    }

    /**
     * With a label resource reading "Size" and a stored 12, a "moinsplus1" row returns "Size :
     * 12"; other types return the resource text alone.
     */
    public String getLabel(Context context){

        String value = context.getString(labelResId);

        if (type.equals("moinsplus2")|type.equals("moinsplus1")){
            String current = String.valueOf(getValue(context));
            value = value + " : "  + current;

        }

        return value;
    }


    private float getRange(){

        // Evaluated as an int difference and widened to float, so min 10 and max 60 give 50.0.
        return (maxValue - minValue);
    }


    /**
     * With min 10, max 60 and a stored 35 the result is (25 / 50) * 100 = 50, and the cast
     * truncates toward zero. With equal min and max the float division gives an infinity or NaN,
     * which the int cast turns into an int extreme or 0.
     */
    public int getPercent(Context context){

        //return bar seekbar progress percentage from value between max and min range value

        float current = getValue(context);
        float perc = ( (current - minValue) / getRange())*100;
        return (int)perc;
    }



    public void setProgress(Context context, int progress, Boolean isSlider){

        // The result is measured from minValue, as getPercent reads it: min 10, range 50 at
        // progress 50 stores 35.
        float value =  minValue + (getRange() * progress ) /100;


        // The cast truncates, so min 0, range 7 and progress 50 store 3, not 3.5.
        int ivalue = (int)value;
        CUtils.logValue(context, tag, "setProgress " + key, ivalue);
        // Both branches store ivalue under key; isSlider only chooses CUtils.putIntImmediate over
        // CUtils.putInt.
        if (isSlider){
            CUtils.putIntImmediate(context, key, ivalue);
        }
        else{
            CUtils.putInt(context, key, ivalue);

        }

    }


    public void selectSpinnerItem(Context context, int position){
        CUtils.logMessage(context, tag, "spinnerSelected", key);
        String options = this.getOptions();
        // position must be a valid index into the split options, or tab[position] throws
        // ArrayIndexOutOfBoundsException.
        String[] tab = options.split(";");
        CUtils.logMessage(context, tag, "tab[position]", tab[position]);
        String currentval = CUtils.readString(context, key, "");
        CUtils.logMessage(context, tag, "currentval", currentval);
        // Writes only when the choice differs from the stored value, so reselecting the current
        // option stores nothing.
        if (!currentval.equals(tab[position])) {
            CUtils.putString(context, key, tab[position]);
        }
    }



    /**
     * With options "Low;Mid;High" and "High" stored the result is 2. A value that matches no
     * option gives 0, and if a value matched twice the later index would win.
     */
    public int getSpinnerIndex(Context context) {

        String options = this.getOptions();
        String[] tab = options.split(";");
        int index =0;
        String currentval = CUtils.readString(context, key, defaultText);

        for (int i=0; i< tab.length ; i++){
            if (tab[i].equals(currentval))
                index = i;
        }

        return index;
    }

    public int getIntValue(Context context) {

        // Integer.parseInt throws NumberFormatException for a null or non-numeric defaultText, and
        // the parse runs even when a value is stored.
        int ival = Integer.parseInt(defaultText);
        return CUtils.readInt(context, key, ival);
    }

    public Boolean getProgressVisible(){
        return progressVisible;
    }



    /**
     * Adds smallStep and clamps only at maxValue: with 58 stored, step 5 and max 60, it stores 60.
     */
    public void increaseSmall(Context context) {
        int newValue = getValue(context) +  smallStep;
        if(newValue > maxValue)
            newValue = maxValue;

        CUtils.putInt(context, key, newValue);
    }

    public void increaseLarge(Context context) {
        int newValue = getValue(context) + largeStep;
        if(newValue > maxValue)
            newValue = maxValue;

        CUtils.putInt(context, key, newValue);
    }

    public void decreaseSmall(Context context) {
        int newValue = getValue(context) - smallStep;
        if(newValue < minValue)
            newValue = minValue;

        CUtils.putInt(context, key, newValue);
    }

    public void decreaseLarge(Context context) {
        int newValue = getValue(context) - largeStep;
        if(newValue < minValue)
            newValue = minValue;

        CUtils.putInt(context, key, newValue);
    }



}
