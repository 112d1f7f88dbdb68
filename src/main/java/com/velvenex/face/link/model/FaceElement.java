/*
 * Represents one watch-face layer and turns it into a GPU texture. Its properties are strings that
 * hold either literals or expressions. expandTags first substitutes tags such as time, battery and
 * stopwatch values, then MyApp.settingsManager evaluates the text as a float, int, colour or
 * string. getTexture picks a renderer by type (image file, plain text, curved text, marker ring,
 * shape or text ring); each produces an Android bitmap, which is then copied into a libGDX
 * texture. Layout sizes assume a 512-unit reference and are multiplied by scale. The static
 * tagReplaced flag records whether the most recent expansion, from any instance, changed its
 * input.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.PolygonPath;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every property defaults to the empty string, so the equals calls below work on fields the layout
 * never set.
 */
public class FaceElement {

    /**
     * Both statics are shared by all instances; tagReplaced is overwritten by every expandTags
     * call.
     */
    static String logTag = "";
    static Boolean tagReplaced = false;
    /**
     * Read once, when the instance is constructed.
     */
    Context context = MyApp.appContext;

    public String name = "";
    public String opacity = "";
    public String color = "";
    public String imagePath = "";
    public String rotation = "";
    public String type = "";
    public String text = "";
    public String x = "";
    public String y = "";
    public String width = "";
    public String height = "";
    public String textSize = "";
    public String alignment = "";
    public String font = "";
    public String shape = "";
    public String skew = "";
    public String skewY = "";
    public String display = "";
    public String markerWidth = "";
    public String markerHeight = "";
    public String radius = "";
    public String markerCount = "";
    public String curveDirection = "";
    public String curveAmount = "";
    public String animScaleY = "";
    public String caseMode = "";
    public String ringType = "";
    public String showEvery = "";
    public String hideText = "";
    public String rotateMode = "";
    public String angleStart = "";
    public String angleEnd = "";
    public String tapAction = "";
    public String shader = "";
    public String angle1 = "";
    public String angle2 = "";
    public String maxValue = "";
    public String minValue = "";
    public String outline = "";

    public int index = 0;

    /**
     * Computed at construction. scale maps the 512-unit reference layout to this screen, e.g. a
     * 384-pixel screen gives 0.75. screenPixels is the side length of the square bitmaps that the
     * ring and curved-text renderers create.
     */
    float baseSize = FaceUtils.getScreenSize();
    float scale = baseSize / 512;
    int screenPixels = (int) baseSize;

    // cached evaluations, -99 means not evaluated yet
    int cachedOpacity = -99;
    /**
     * Becomes true once the opacity string proves to be a plain number; after that the cached
     * value is reused instead of being evaluated again.
     */
    Boolean opacityFixed = false;
    int cachedColor = -99;
    Boolean colorFixed = false;

    /**
     * True only for a non-null, non-empty image path.
     */
    public Boolean hasPath() {
        return (imagePath != null) && (!imagePath.equals(""));
    }

    /**
     * Debug dump of the main properties, joined into one string.
     */
    public String getDescription() {
        return "name " + name + "index " + index + " type " + type + "\nopacity: " + opacity + " x " + x + " y " + y + " rotation " + rotation + "\nshape " + shape + " text " + text + " text_size " + textSize + "\nwidth " + width + " height " + height + " radius " + radius + "\nring_type " + ringType + " show_every " + showEvery + " hide_text " + hideText + " color " + color + "\nalignment " + alignment + "path " + imagePath + "display " + display;
    }

    public FaceElement() {
    }

    public String getName() {
        return name;
    }

    /**
     * The layer's visibility expression, its opacity.
     */
    public String getCondition() {
        return opacity;
    }

    /**
     * Each evaluator runs expandTags first, so any tag inside an expression reaches the settings
     * manager as its current value.
     */
    public float evaluateFloat(String value) {
        return MyApp.settingsManager.evalFloat(expandTags(value));
    }

    public float getFloat(String value) {
        return evaluateFloat(value);
    }

    public int evaluateInt(String value) {
        return MyApp.settingsManager.evalInt(expandTags(value));
    }

    /**
     * Returns the shared flag, which reflects the last expandTags call made by any element, not
     * necessarily by this one.
     */
    public Boolean getTagReplaced() {
        return tagReplaced;
    }

    public int evaluateColor(String value) {
        return MyApp.settingsManager.evalColor(expandTags(value));
    }

    /**
     * When the evaluator returns the string "nil", the caller gets the original input back, not
     * its tag-expanded form.
     */
    public String evaluateString(String value) {
        String result = MyApp.settingsManager.evalString(expandTags(value));
        FaceUtils.logDebug(logTag, "getLua result", result);
        if (!result.equals("nil")) {
            return result;
        }
        return value;
    }

    /**
     * While colorFixed is false, the colour expression is evaluated again on every call.
     */
    public int getColorValue() {
        if (cachedColor == 99) {
            cachedColor = evaluateColor(color);
            colorFixed = FaceUtils.isColorValue(color);
        }

        if (!colorFixed) {
            cachedColor = evaluateColor(color);
        }

        return cachedColor;
    }

    public int getCachedOpacity() {
        return getOpacityValue();
    }

    /**
     * The first call evaluates the expression. A literal such as "100" is then flagged as fixed
     * and never evaluated again. An expression such as one containing {ds} is evaluated on every
     * call, so its value follows the clock.
     */
    public int getOpacityValue() {
        if (cachedOpacity == -99) {
            cachedOpacity = evaluateInt(opacity);
            if (FaceUtils.isNumeric(opacity)) {
                opacityFixed = true;
            }
        }

        if (!opacityFixed) {
            cachedOpacity = evaluateInt(opacity);
        }

        return cachedOpacity;
    }

    public Texture createTexture() {
        return getTexture();
    }

    /**
     * Chooses a renderer by type. Any failure, in rendering or in upload, yields null rather than
     * an exception.
     */
    public Texture getTexture() {
        Texture texture = null;
        FaceUtils.logDebug(logTag, "getTexture type", type);

        Bitmap bitmap;
        switch (type) {
            case "image":
                bitmap = FaceUtils.loadBitmap(imagePath);
                break;
            case "text":
                bitmap = renderElementText(this);
                break;
            case "text_curved":
                bitmap = createCurvedTextTexture(this);
                break;
            case "markers":
                bitmap = createMarkersTexture(this);
                break;
            case "shape":
                bitmap = createShapeTexture(this);
                break;
            case "text_ring":
                bitmap = createRingTexture(this);
                break;
            // An unrecognised type produces no bitmap, so the method returns null.
            default:
                bitmap = null;
                break;
        }

        FaceUtils.logValue(logTag, "getTexture bitmap!= null", bitmap != null);

        if (bitmap != null) {
            try {
                // upload the bitmap into a new texture
                Texture created = new Texture(bitmap.getWidth(), bitmap.getHeight(), Pixmap.Format.RGBA8888);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, created.getTextureObjectHandle());
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // Resets the 2D binding to none. Recycling frees the bitmap's pixel memory once
                // texImage2D has copied it to GL.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                bitmap.recycle();
                texture = created;
            } catch (Exception e) {
                FaceUtils.logDebug(logTag, "Exception", e.toString());
            }
        }

        return texture;
    }


    /**
     * Works in three stages. First, tags anywhere in the text are replaced by substring. Second, a
     * set of exact-match keys, compared against the untouched input, replaces the whole result.
     * Third, a pass of fixed replacements runs, and one pair of surrounding quotes is removed.
     */
    public static String expandTags(String value) {
        String result = value;

        FaceUtils.logDebug(logTag, "getTagValue tag", value);

        // {around} becomes "true" only on a round screen.
        if (value.contains("{around}")) {
            result = value.replace("{around}", !FaceUtils.isRoundScreen() ? "false" : "true");
        }

        if (result.contains("{atyre}")) {
            FaceUtils.isAtyre();
            result = result.replace("{atyre}", "false");
        }

        if (result.contains("{swr}")) {
            result = result.replace("{swr}", MyApp.isTimerRunning == true ? "true" : "false");
        }

        // Tags are matched together with their closing brace, so "{dm}" does not touch "{dmz}".
        // The same holds for pairs such as {ds}/{dsz}, {dd}/{ddz}, {drs}/{drss} and {swr}/{swrss}.
        if (result.contains("{dm}")) {
            result = result.replace("{dm}", formatDate("m")); // date minute
        }

        if (result.contains("{dmz}")) {
            result = result.replace("{dmz}", formatDate("mm")); // date minute 2 digit
        }

        if (result.contains("{ds}")) {
            result = result.replace("{ds}", formatDate("s")); // date second
        }

        if (result.contains("{dsz}")) {
            result = result.replace("{dsz}", formatDate("ss")); // date second 2 digit
        }

        if (result.contains("{da}")) {
            result = result.replace("{da}", formatDate("a")); // date am or pm
        }

        if (result.contains("{dh11z")) {
            result = result.replace("{dh11z}", formatDate("hh")); // date hour 2 digit
        }

        if (result.contains("{dh23")) {
            result = result.replace("{dh23}", formatDate("H")); // date 24 hour format
        }

        if (result.contains("{ddw}")) {
            result = result.replace("{ddw}", formatDate("EEE")); // date day of the week
        }

        if (result.contains("{dn}")) {
            result = result.replace("{dn}", formatDate("M"));
        }

        if (result.contains("{ddz}")) {
            result = result.replace("{ddz}", formatDate("dd")); // date day of the month
        }

        if (result.contains("{dd}")) {
            result = result.replace("{dd}", formatDate("d")); // date day of the month
        }

        if (result.contains("{dhz}")) {
            result = result.replace("{dhz}", formatDate("hh")); // date hour 2 digit
        }

        // Battery level from FaceUtils.
        if (result.contains("{bl}")) {
            result = result.replace("{bl}", FaceUtils.getBatteryLevel()); // battery level
        }

        if (result.contains("{wsrp}"))	{
            result = result.replace("{wsrp}", "0.3");// weather rain probability
        }

        if (result.contains("{wssp}"))	{
            result = result.replace("{wssp}", "0.7");// weather snow probability
        }

        if (result.contains("{wl}")) {
            result = result.replace("{wl}", "London");
        }

        // Hour-hand angle. Calendar.HOUR runs 0 to 11, so at 3:30 the value is (3 + 30/60) / 12 =
        // 0.2917, and times 360 gives 105 degrees.
        if (result.contains("{drh}")) { // day rotate hour
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            float hourFraction = (hour + (minute / 60f)) / 12f;

            result = result.replace("{drh}", String.valueOf(hourFraction * 360));
        }


        // Minute-hand angle that includes seconds. At 15:30 (mm:ss), 15.5 / 60 * 360 = 93 degrees.
        if (result.contains("{drm}")) { // day rotate minute
            Calendar calendar = Calendar.getInstance();
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            float minuteFraction = (minute + (second / 60f)) / 60;
            result = result.replace("{drm}", String.valueOf(minuteFraction * 360));
        }

        // Smooth second-hand angle. At 30.5 seconds, 30.5 / 60 * 360 = 183 degrees.
        if (result.contains("{drss}")) { // day rotate second
            Calendar calendar = Calendar.getInstance();
            int second = calendar.get(Calendar.SECOND);
            int milliSecond = calendar.get(Calendar.MILLISECOND);

            float seconds = (second + milliSecond / 1000f);
            FaceUtils.logValue(logTag, "SECOND", seconds);

            result = result.replace("{drss}", String.valueOf(seconds / 60 * 360));
        }

        // Whole-second angle, which steps 6 degrees at a time, e.g. 30 seconds gives 180.
        if (result.contains("{drs}")) { // day rotate whole seconds
            float seconds = Calendar.getInstance().get(Calendar.SECOND);
            FaceUtils.logValue(logTag, "SECOND", seconds);

            result = result.replace("{drs}", String.valueOf(seconds / 60 * 360));
        }


        // Splits the elapsed milliseconds into h:m:s. For 3,725,000 ms this gives 3725 seconds,
        // then 62 minutes and 5 seconds, then 1 hour and 2 minutes, so "01". Single digits are
        // zero-padded.
        if (result.contains("{swh}")) {
            long time = MyApp.getElapsedTime();
            int seconds = (int) time / 1000;
            int minutes = seconds / 60;
            seconds = seconds - minutes * 60;
            int hours = minutes / 60;
            minutes = minutes - hours * 60;

            String hourString = String.valueOf(hours);
            if (hourString.length() == 1) {
                hourString = "0" + hourString;
            }

            result = result.replace("{swh}", hourString); // stop watch hours
        }

        // Same decomposition as above, keeping the minutes part, e.g. "02" for 3,725,000 ms.
        if (result.contains("{swm}")) {
            long time = MyApp.getElapsedTime();
            int seconds = (int) time / 1000;
            int minutes = seconds / 60;
            seconds = seconds - minutes * 60;
            int hours = minutes / 60;
            minutes = minutes - hours * 60;

            String tmp = String.valueOf(minutes);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }

            result = result.replace("{swm}", tmp);
        }

        // Same decomposition, keeping the seconds part, e.g. "05" for 3,725,000 ms.
        if (result.contains("{sws}")) {
            long time = MyApp.getElapsedTime();
            int seconds = (int) time / 1000;
            int minutes = seconds / 60;
            seconds = seconds - minutes * 60;
            int hours = minutes / 60;
            minutes = minutes - hours * 60;

            String tmp = String.valueOf(seconds);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }

            result = result.replace("{sws}", tmp);
        }

        // Raw elapsed milliseconds, unformatted.
        if (result.contains("{swsst}")) {
            result = result.replace("{swsst}", String.valueOf(MyApp.getElapsedTime())); // stopwatch time
        }

        // One full turn per minute of stopwatch time, e.g. 30,000 ms gives 180.
        if (result.contains("{swrss}")) {
            result = result.replace("{swrss}", String.valueOf(MyApp.getElapsedTime() / 60000f * 360f)); // stop watch rotate seconds
        }

        // Percentage of the day by hour. The pattern kk runs 1 to 24, so 18:00 gives 75.0 and
        // midnight gives 100.0.
        if (result.contains("{dtp}"))	{
            int hour = Integer.parseInt(formatDate("kk")) ;
            result = result.replace("{dtp}", String.valueOf(((float)hour / 24) * 100));
        }

        // Calendar numbers the days with Sunday as 1 and Saturday as 7.
        if (result.contains("{ddw0}")) { // day of week number
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            result = result.replace("{ddw0}", String.valueOf(day));
        }

        // auto brightness
        result = result.replace("{abright}", FaceUtils.isAutoBrightness() ? "false" : "true");

        // The weather and brightness tags below are replaced with fixed literal values.
        if(result.contains("{wtl}"))  { // weather temp tween low
            result = result.replace("{wtl}", "9");
        }

        if (result.contains("{wt}")) {
            result = result.replace("{wt}", "13");
        }

        if (result.contains("{wm}")) {
            result = result.replace("{wm}", "C");
        }

        if (result.contains("{br}")) {
            result = result.replace("{br}", "250");
        }



        // From here, each check compares the original input, and a match replaces the whole
        // result, discarding the first stage's work. These keys therefore act only when the value
        // is exactly the key. For example, on 5 July "{dnn}" alone gives "07", but "{dnn}/{dd}"
        // gives "{dnn}/5".
        if(value.equals("{dmz}")) {
            result = formatDate("mm"); // date minute
        }

        if(value.equals("{ds}")) {
            result = formatDate("s"); // date second
        }

        if(value.equals("{dsz}")) {
            result = formatDate("ss"); // date second
        }

        if(value.equals("{da}")) {
            result = formatDate("a"); // date am or pm
        }

        if(value.equals("{dh11z}")) {
            result = formatDate("hh"); // date hour 2 digit
        }

        // {dh} and {dh11} both give the 1-12 hour without padding.
        if(value.equals("{dh}")) {
            result = formatDate("h");
        }

        if(value.equals("{dh11}")) {
            result = formatDate("h");
        }

        // Pattern k gives the 1-24 hour, so midnight reads 24.
        if(value.equals("{dh24}")) {
            result = formatDate("k");
        }

        if(value.equals("{dh23}")) {
            result = formatDate("H"); // date 24 hour format
        }

        if(value.equals("{dhz}")) {
            result = formatDate("hh"); // date hour 2 digit
        }

        if(value.equals("{dh11z}")) {
            result = formatDate("hh"); // date hour 2 digit
        }

        if(value.equals("{dh24z}")) {
            result = formatDate("kk"); // date hour 1-24 2 digit
        }

        if(value.equals("{dh23z}")) {
            result = formatDate("HH"); // date hour 0-23 2 digit
        }

        if(value.equals("{dyy}")) {
            result = formatDate("yyyy"); // date year
        }

        if(value.equals("{dy}")) {
            result = formatDate("yy"); // date year 2 digit

        }

        if(value.equals("{dn}")) {
            result = formatDate("M"); // date month
        }

        if(value.equals("{dnn}")) {
            result = formatDate("MM"); // date month 2 digit
        }


        if(value.equals("{dnnn}")) {
            result = formatDate("MMM"); // date month short name
        }


        if(value.equals("{dnnnn}")) {
            result = formatDate("MMMM"); // date month name
        }


        // Keys without braces, such as DW, Dw or Dm, are matched the same way: only as the whole
        // value.
        if(value.equals("DW")) {
            result = formatDate("W"); // Week in month
        }

        if(value.equals("Dw")) {
            result = formatDate("w"); // Week in year
        }

        if(value.equals("DD")) {
            result = formatDate("D"); // Day in year
        }

        if(value.equals("{dd}")) {
            result = formatDate("d"); // Day in month
        }


        if(value.equals("{ddz}")) {
            result = formatDate("dd"); // Day in month
        }

        if(value.equals("{ddw2}")) {
            result = formatDate("EE"); // Date Of Week
        }

        if(value.equals("{ddw}")) {
            result = formatDate("EEE"); // Date Of Week
        }

        if(value.equals("{ddww}")) {
            result = formatDate("EEEE"); // Date Of Week
        }

        if(value.equals("DF")) {
            result = formatDate("F"); // Day Of Week In Month
        }

        if(value.equals("Da")) {
            result = formatDate("a"); // Am or pm
        }

        if(value.equals("Dh")) {
            result = formatDate("h"); // Hour 1-12
        }

        if(value.equals("Dk")) {
            result = formatDate("k"); // Hour 1-24
        }

        if(value.equals("DH")) { // Hour in day (0-23)
            result = formatDate("H");
        }

        if(value.equals("DK")) {
            result = formatDate("K"); // Hour in am/pm
        }

        if(value.equals("DHZ")) { // hour 0-23 2 digit
            result = formatDate("HH");
        }

        if(value.equals("DkZ")) {
            result = formatDate("kk"); // Hour 1-24 2 digit
        }

        if(value.equals("DKZ")) {
            result = formatDate("H"); // Hour 0-23
        }

        if(value.equals("DhZ")) {
            result = formatDate("hh"); // Hour 1-12 2 digit
        }

        // The hour is converted to words by FaceUtils.numberToText.
        if(value.equals("{dh24t}")) {
            result = FaceUtils.numberToText(Integer.parseInt(formatDate("k")));
        }

        if(value.equals("{dht}")) {
            result = FaceUtils.numberToText(Integer.parseInt(formatDate("h")));
        }

        if(value.equals("Dm")) {
            result = formatDate("m"); // Minute
        }

        if(value.equals("DmZ")) { // minute 2 digit
            result = formatDate("mm"); // Minute
        }

        if(value.equals("DmT")) {
            result = formatDate("m");
            result = FaceUtils.numberToText(Integer.parseInt(result));
        }

        // Minutes rounded down to tens, then put into words, e.g. 47 gives numberToText(40).
        if(value.equals("DmMT")) { // minutes rounded down to tens
            String minutes = formatDate("m");
            int minutesint = Integer.parseInt(minutes);
            int minutestween = (minutesint / 10) * 10;
            result = FaceUtils.numberToText(minutestween);
        }

        // Gives the tens word only when a units part follows. At 47 the remainder is 7, so the
        // result is numberToText(40). At 40 the remainder is 0, so the result is empty.
        if(value.equals("DmST")) {
            String minutes = formatDate("m");
            int minutesint = Integer.parseInt(minutes);
            int minutestween = minutesint / 10;
            int minutestweenleft = (Integer.parseInt(formatDate("m")) - (minutestween * 10));
            result = minutestweenleft == 0 ? "" : FaceUtils.numberToText(minutestween * 10);
        }

        if(value.equals("Ds")) {
            result = formatDate("s"); // Second
        }

        if(value.equals("DsZ")) {
            result = formatDate("ss"); // Second
        }

        // Second-hand angle in whole seconds, e.g. 15 seconds gives 90.0.
        if(value.equals("DWFS")) { // Whole seconds tween
            result = String.valueOf(Calendar.getInstance().get(Calendar.SECOND) * 6f);
        }

        if(value.equals("tweens.sec")) { // seconds tween
            result = String.valueOf(Calendar.getInstance().get(Calendar.SECOND) * 6f);
        }

        // Includes milliseconds, so 15.5 seconds gives 93.0.
        if(value.equals("DWFSS")) { // Seconds tween smooth
            Calendar calendar = Calendar.getInstance();
            float milli = calendar.get(Calendar.MILLISECOND) / 1000f;
            float seconds = (calendar.get(Calendar.SECOND) + milli);
            result = String.valueOf(seconds * 6);
        }

        // Same battery percent as {bl}, followed by a percent sign.
        if (value.equals("{blp}")) {
            result = FaceUtils.getBatteryPercent(MyApp.appContext) + "%"; // battery level percent
        }

        if (value.equals("{bl}")) {
            result = FaceUtils.getBatteryPercent(MyApp.appContext); // battery level
        }

        if (value.equals("{btcd}")) {
            result = String.valueOf(FaceUtils.getBatteryTempCelsius(MyApp.appContext)) + "\u00b0C"; // Battery Temperature Degree Celsius
        }

        if (value.equals("{btc}")) {
            result = String.valueOf(FaceUtils.getBatteryTempCelsius(MyApp.appContext)); // Battery Temperature Celsius
        }

        if(value.equals("{btfd}")) {
            result = String.valueOf(FaceUtils.getBatteryTempFahrenheit(MyApp.appContext)) + "\u00b0F"; // Battery Temperature Degree Fahrenheit
        }

        if (value.equals("{btf}")) {
            result = String.valueOf(FaceUtils.getBatteryTempFahrenheit(MyApp.appContext)); // Battery Temperature Fahrenheit
        }

        if(value.equals("Dz")) { // Time zone for digital clock
            result = FaceUtils.getTimeZoneShort(MyApp.appContext);
        }

        if(value.equals("Dzzzz")) { // Long time zone for digital clock
            result = FaceUtils.getTimeZoneLong(MyApp.appContext);
        }

        // With the default preference "0" the unit is F; any other stored value gives C.
        if (value.equals("WM")) { // temperature unit
            result = FaceUtils.getPreference(MyApp.appContext, "tempunits", "0").equals("0") ? "F" : "C";
        }

        // These run on whatever the earlier stages produced, including exact-match results.
        // String.replace leaves the text unchanged when a tag is absent.
        result = result.replace("{wtd}", "9\u00b0C"); // weather temp degree
        result = result.replace("{wct}", "Sunny");
        result = result.replace("{wl}", "Paris");
        result = result.replace("{wth}", "19");
        result = result.replace("{wth}", "7\u00b0C"); // weather temp high
        result = result.replace("{sax}", "0");
        result = result.replace("{say}", "0");


        // strip surrounding quotes
        if(result.startsWith("\"")&result.endsWith("\"")) {
            // Removes exactly one pair, e.g. "\"abc\"" becomes abc.
            result = result.substring(1, result.length() - 1);
        }

        FaceUtils.logDebug(logTag, "getTagValue result", result);

        // Any difference counts, including a change made only by quote stripping.
        if(value.equals(result)) {
            tagReplaced = false;
        } else {
            tagReplaced = true;
        }

        return result;
    } // end expand tags

    /**
     * Builds a fresh SimpleDateFormat on each call, with the default locale and time zone. At
     * 09:05, "mm" gives "05" and "m" gives "5". A pattern with unknown letters throws
     * IllegalArgumentException.
     */
    static private String formatDate(String key) {
        DateFormat df = new SimpleDateFormat(key);
        Date date = new Date();


        date.setTime(System.currentTimeMillis());

        return df.format(date);
    }

    /**
     * Returns a new filtered bitmap and leaves the source untouched. For angles that are not right
     * angles the output grows to the rotated bounding box, e.g. 100x20 rotated by 90 becomes
     * 20x100.
     */
    public Bitmap rotateBitmap(Bitmap sourceBitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    /**
     * ringType selects the labels. "a-N" with a numeric N gives multiples of showEvery up to N. A
     * dashed name from the switch gives a fixed list. "start to end" gives a stepped range. Any
     * other ring type returns null. Labels are spaced evenly around a circle of the given radius
     * on a full-screen bitmap.
     */
    public Bitmap createRingTexture(FaceElement E) {
        FaceUtils.logDebug(logTag, "getTexRing", "getTexRing");
        String SplitBy = E.ringType;

        int sectionCount = 0;
        // Divides both section counts, so it must be non-zero. In the "to" branch a zero step is
        // caught and returns null.
        int ShowEvery = evaluateInt(showEvery);
        String[] Sections = null;
        String[] hiddenTexts = E.hideText.split(",");
        String[] texts = {""};

        int dashIndex = SplitBy.indexOf("-");
        int toIndex = SplitBy.indexOf("to");

        // Only the text after the dash is read. With "1-60" and showEvery 5, 60 / 5 = 12 sections,
        // labelled 5, 10, ... 60.
        if (dashIndex != -1) {
            FaceUtils.logDebug(logTag, "getTexRing", "getTexRing");
            if(FaceUtils.isNumeric(SplitBy.substring(dashIndex + 1).trim())) {
                sectionCount = Integer.parseInt(SplitBy.substring(dashIndex + 1).trim()) / ShowEvery;
                Sections = new String[sectionCount];
                for (int i = 1; i < Sections.length + 1; i++) {
                    Sections[i - 1] = String.valueOf(i * ShowEvery);
                }
            } else {
                // A dashed name with no matching case leaves Sections null, so no texture is made.
                switch (SplitBy) {
                    case "I-XII":
                        texts = new String[]{
                                "I",
                                "II",
                                "III",
                                "IV",
                                "V",
                                "VI",
                                "VII",
                                "VIII",
                                "IX",
                                "X",
                                "XI",
                                "XII"
                        };
                        Sections = texts;
                        break;
                    case "Mo-Su":
                        texts = new String[]{
                                "Mo",
                                "Tu",
                                "We",
                                "Th",
                                "Fr",
                                "Sa",
                                "Su"
                        };
                        Sections = texts;
                        break;
                    case "Mon-Sun":
                        texts = new String[]{
                                "Mon",
                                "Tues",
                                "Wed",
                                "Thu",
                                "Fri",
                                "Sat",
                                "Sun"
                        };
                        Sections = texts;
                        break;
                }
                sectionCount = texts.length;
            }
        } else if (toIndex != -1) {  // numeric range written as "start to end"
            try {
                int start = Integer.parseInt(SplitBy.substring(0, toIndex).trim());
                int maxInt = Integer.parseInt(SplitBy.substring(toIndex + 2).trim());

                // "0 to 59" with showEvery 5 gives (59 - 0 + 1) / 5 = 12 sections. Each label is i
                // * 5 + 0 + 1, so the labels are 1, 6, ... 56. A parse failure also returns null.
                sectionCount = ((maxInt - start + 1) / ShowEvery);
                Sections = new String[sectionCount];
                for (int i = 0; i < sectionCount; i++) {
                    Sections[i] = String.valueOf(i * ShowEvery + start + 1);
                }
            } catch (Exception e) {
                FaceUtils.logDebug(logTag, "Exception", e.toString());
                return null;
            }
        }
        if (Sections == null) {
            // A ring type that is neither a number, a known name nor a range yields no texture.
            return null;
        }

        // With 12 sections each step is 30 degrees. The radius is scaled like every other layout
        // size.
        float Rot = 360.0f / sectionCount; // ring rotation
        int radius = (int) (evaluateInt(E.radius) * scale);
        Bitmap bitmap = Bitmap.createBitmap(screenPixels, screenPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        for (int i = 1; i < Sections.length + 1; i++) {
            String txt = Sections[i - 1];
            Boolean hideIt = false;

            // hideText is split on commas with no trimming, so "3,6" hides the labels "3" and "6",
            // while "3, 6" hides "3" and " 6".
            for (int k = 0; k < hiddenTexts.length; k++) {
                if (hiddenTexts[k].equals(txt)) {
                    hideIt = true;
                }
            }

            if(!hideIt) {
                Bitmap labelBitmap = renderText(E, txt);


                switch (E.rotateMode) {
                    case "ru": {
                        // Rot is truncated to int before multiplying; with 7 sections 51.43
                        // becomes 51 * i. Labels strictly between 90 and 270 degrees get an extra
                        // 180 to stay upright. For example, with 12 sections i = 6 gives 180,
                        // which becomes 360.
                        int count = (int) Rot * (i);
                        if (count < 270 & count > 90) {
                            count = count + 180; // rotate text to normal at bottom
                        }

                        // rotate
                        labelBitmap = rotateBitmap(labelBitmap, count);

                        break;
                    }


                    // "y" turns every label by its angle. Any other mode leaves labels unrotated.
                    case "y": { // rotate:

                        // rotate
                        labelBitmap = rotateBitmap(labelBitmap, (int) Rot * (i));

                        break;
                    }
                }

                int h = labelBitmap.getHeight();
                int w = labelBitmap.getWidth();

                //getOffsetXY
                float distance = radius; // distance from center
                // The label angle is i * Rot - 90. With 12 sections, i = 3 lands at 0 degrees
                // (right) and i = 12 at 270. Because canvas y grows downward, 270 is the top.
                float unitX = (float) Math.cos(Math.toRadians(i * Rot - 90));
                float unitY = (float) Math.sin(Math.toRadians(i * Rot - 90));

                // Subtracting half the label size centres it on the point. Adding half the screen
                // at the draw call moves the circle's origin to the bitmap centre.
                int OffsetX = (int) (unitX * distance) - (w / 2);
                int OffsetY = (int) (distance * unitY) - (h / 2);
                //...  getOffsetXY

                Paint paint = new Paint();
                canvas.drawBitmap(labelBitmap, OffsetX + (screenPixels / 2), OffsetY + (screenPixels / 2), paint);
            }
        }

        FaceUtils.logValue(logTag, "getTexture result!= null", bitmap != null);
        return bitmap;
    }

    /**
     * Draws the text along a circle centred on the screen, then rotates the result into a second
     * bitmap, so the arc's midpoint sits at the top.
     */
    public Bitmap createCurvedTextTexture(FaceElement FE) {
        String txt = evaluateString(FE.text);

        FaceUtils.logDebug("getTextCurved", "getTextCurved text " + FE.text, txt);
        int radius = (int) (evaluateInt(FE.radius) * scale);
        // curveAmount is scaled before the comparison. Below 100 it shrinks the radius
        // proportionally: on a 512 screen, curve 50 turns radius 200 into 100. At 100 or above the
        // radius is left unchanged.
        int curveIt = (int) (evaluateInt(FE.curveAmount) * scale);

        if (curveIt < 100) {
            radius = (int) (radius * (curveIt / 100f));
        }

        Bitmap bitmap = Bitmap.createBitmap(screenPixels, screenPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(evaluateColor(FE.color));

        // Any skew other than "0" is parsed directly as a float, not evaluated. It is negated and
        // scaled by 10 * scale / screenPixels.
        if (!FE.skew.equals("0")) {
            float skew = Float.parseFloat(FE.skew);
            paint.setTextSkewX(-Float.valueOf(skew / screenPixels * 10f * scale));
        }

        paint.setTypeface(FaceUtils.getTypeface(FE.font)); // set font
        // Text is drawn at 1.25 times the layout size, scaled, e.g. 20 becomes 25 pixels on a 512
        // screen.
        paint.setTextSize((int) (evaluateFloat(FE.textSize) * 1.25f * scale));

        // Letter spacing requires API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setLetterSpacing(0.15f);
        }

        Rect bounds = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), bounds);
        // bounds.height() - bounds.bottom equals -bounds.top, the glyph height above the baseline.
        int txtHeight = bounds.height() - bounds.bottom;
        int txtWidth = bounds.right + bounds.left;

        Path path = new Path();
        // Down uses a counter-clockwise circle half a text height outside the radius. Otherwise a
        // clockwise circle half a text height inside the radius is used.
        if (FE.curveDirection.equals("Down")) {
            path.addCircle(screenPixels / 2, screenPixels / 2, (txtHeight / 2) + radius, Path.Direction.CCW); // direction curve down
        } else {
            path.addCircle(screenPixels / 2, screenPixels / 2, radius - (txtHeight / 2), Path.Direction.CW); // direction curve up
        }

        // The arc the text spans, in degrees: measured width divided by radius gives radians. For
        // example, 157 pixels on radius 100 is about 90 degrees.
        float circumference = Float.parseFloat(String.valueOf(Math.toDegrees(paint.measureText(txt, 0, txt.length()) / radius)));

        canvas.drawTextOnPath(txt, path, 0, 0, paint);

        // rotate image so text centered at 12 oclock
        Bitmap rotated = Bitmap.createBitmap(screenPixels, screenPixels, Bitmap.Config.ARGB_8888);
        Canvas rotatedCanvas = new Canvas(rotated);
        Paint rotatedPaint = new Paint();
        Matrix matrix = new Matrix();

        // Turns by a quarter plus half the arc. For a 90-degree arc this is 135 degrees for Down,
        // otherwise -135, both about the screen centre.
        if (FE.curveDirection.equals("Down")) {
            matrix.postRotate(90 + circumference / 2, screenPixels / 2, screenPixels / 2);
        } else {
            matrix.postRotate(-90 + -circumference / 2, screenPixels / 2, screenPixels / 2);
        }

        rotatedCanvas.drawBitmap(bitmap, matrix, rotatedPaint);

        return rotated;
    }

    /**
     * The bitmap is a square of side 2 * radius, and every mark reuses one mark bitmap. Sizes are
     * scaled, and the marks are opaque white.
     */
    public Bitmap createMarkersTexture(FaceElement E) {
        // The radius is scaled and also sets the bitmap size, so the marks sit at its edge.
        int radius = (int) (evaluateInt(E.radius) * scale);

        int marks = evaluateInt(E.markerCount);
        // With 12 marks each step is 30 degrees. With a count of 0 the loop never runs and only
        // the first mark is drawn.
        float rot = 360f / marks;
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Bitmap b;

        int markHeight = (int) (evaluateInt(E.markerHeight) * scale);
        int markWidth = (int) (evaluateInt(E.markerWidth) * scale);

        Matrix matrix = new Matrix();
        // Places the mark at the top centre, e.g. radius 100 and width 10 put it at x = 95, y = 0.
        matrix.postTranslate(radius - markWidth / 2, 0); // move rect to edge of circle

        b = drawShape(E.shape, Color.WHITE, markHeight, markWidth); // create mark
        canvas.drawBitmap(b, matrix, paint);               // draw one mark

        // postRotate composes with the translation and with earlier rotations about the centre.
        // Each draw is therefore one more step round the circle, and the last one reaches 360
        // degrees.
        for (int i = 0; i < marks; i++) {
            matrix.postRotate(rot, radius, radius);            // rotate mark
            canvas.drawBitmap(b, matrix, paint);              // draw mark
        }

        return bitmap;
    }

    /**
     * Width and height are evaluated but, unlike the marker sizes, not multiplied by scale.
     */
    public Bitmap createShapeTexture(FaceElement E) {
        int height = evaluateInt(E.height);
        int width = evaluateInt(E.width);
        int color = evaluateColor(E.color);

        return drawShape(E.shape, color, height, width);
    }

    /**
     * A width or height of -1 returns null. Other sizes go to Bitmap.createBitmap, which rejects
     * zero or negative values.
     */
    public Bitmap drawShape(String shape, int color, int drawHeight, int drawWidth) {
        Bitmap bitmap = null;

        if (drawWidth != -1 & drawHeight != -1) {
            bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint fill = new Paint();
            Paint paint = new Paint();

            byte shapeDraw;

            // The names are case-sensitive. An unknown shape returns a transparent bitmap of the
            // requested size, not null.
            switch (shape) {
                case "Circle":
                    shapeDraw = 0;
                    break;
                case "Triangle":
                    shapeDraw = 1;
                    break;
                case "Square":
                    shapeDraw = 2;
                    break;
                default:
                    shapeDraw = -1;
                    break;
            }


            switch (shapeDraw) {
                case 0: {
                    // The radius comes from the height alone, with integer division, so height 25
                    // gives a circle of radius 12 centred at (12, 12). The width only sizes the
                    // bitmap.
                    float Radius = (drawHeight / 2);
                    fill.setColor(color);
                    fill.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(Radius, Radius, Radius, fill);
                    break;
                }
                case 1: {
                    PolygonPath polygonPath = new PolygonPath();
                    // PolygonPath receives the half height for its first three arguments, and 3
                    // for the last.
                    float radius = (drawHeight / 2);
                    polygonPath.setPolygon(radius, radius, radius, 3);
                    paint.setColor(color);
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    Path polyPath = polygonPath.getPath();
                    canvas.drawPath(polyPath, paint);
                    break;
                }
                case 2: {
                    paint.setColor(color);
                    // Forces full opacity, so any alpha in the colour is ignored for squares.
                    paint.setAlpha(255);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0, drawWidth, drawHeight, paint);

                    break;
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns null for null or empty text. Otherwise the bitmap is sized to the glyph bounds, and
     * the text is always drawn in white, unlike the curved renderer, which uses the element's
     * colour.
     */
    public Bitmap renderText(FaceElement e, String txt) {
        FaceUtils.logDebug(logTag, "getText text", txt);

        Bitmap bitmap = null;
        if (txt != null && !txt.equals("")) {
            Rect bounds = new Rect();

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);

            if (!e.skew.equals("0")) {
                float skew = Float.parseFloat(e.skew);
                textPaint.setTextSkewX(-Float.valueOf(skew / screenPixels * 10f * scale));
            }

            textPaint.setTypeface(FaceUtils.getTypeface(e.font)); // set font
            // Same 1.25 * scale sizing as the curved text.
            textPaint.setTextSize((int) (evaluateFloat(e.textSize) * 1.25f * scale));

            textPaint.getTextBounds(txt, 0, txt.length(), bounds);
            float txtWidth = textPaint.measureText(txt);

            if (txt.startsWith("b")) {
                FaceUtils.logValue("*************************", "getText bounds.right", bounds.right);
                FaceUtils.logValue("*************************", "getText bounds.width()", bounds.width());
                FaceUtils.logValue("*************************", "getText bounds.left", bounds.left);
            }

            // The height is -bounds.top. The baseline is at the bitmap's bottom edge, so
            // descenders below the baseline fall outside the bitmap. The width is bounds.right +
            // bounds.left.
            int txtHeight = bounds.height() - bounds.bottom;
            int bitmapWidth = bounds.right + bounds.left;

            bitmap = Bitmap.createBitmap(bitmapWidth, txtHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(txt, 0, txtHeight, textPaint);
        }

        return bitmap;
    }

    public Bitmap renderElementText(FaceElement e) {
        return renderText(e, getDisplayText(e));
    }

    /**
     * Evaluates the text, then applies caseMode: "uc" upper-cases it, "lc" lower-cases it, and any
     * other value leaves it unchanged.
     */
    public String getDisplayText(FaceElement e)	{
        String displayTxt = evaluateString(e.text);

        if (e.caseMode.equals("uc"))	{
            displayTxt = displayTxt.toUpperCase();
        }

        if (e.caseMode.equals("lc"))	{
            displayTxt = displayTxt.toLowerCase();
        }

        return displayTxt;
    }

    /**
     * The layout width relative to baseWidth, scaled to the screen. Width "100" with baseWidth 200
     * on a 384 screen gives 0.5 * 0.75 = 0.375. An empty width or an evaluation exception gives 1.
     */
    public float getWidthScale(float baseWidth) {
        float result = 1;

        if (width != null && !width.equals("")) {
            try {
                float layerWidth = evaluateFloat(width);

                result = (layerWidth / baseWidth) * scale;

            } catch (Exception e) {
                FaceUtils.logDebug(logTag, "Exception", e.toString());
            }
        }

        return result;
    }

    /**
     * Same as the width calculation, using height and baseHeight.
     */
    public float getHeightScale(float baseHeight) {
        float result = 1;

        if (height != null && !height.equals("")) {
            try {
                float layerHeight = evaluateFloat(height);
                result = (layerHeight / baseHeight) * scale;

            } catch (Exception e) {
                FaceUtils.logDebug(logTag, "Exception", e.toString());
            }
        }


        return result;
    }
}
