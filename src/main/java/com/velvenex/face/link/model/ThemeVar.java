/*
 * Models one configurable watch-face variable that is read from and written back to a
 * "::var::"-wrapped, comma-separated record, and turns its current value into a "prefix = value"
 * script assignment. The type string picks how options are found (script conditions, theme tables,
 * "options" text, a table named in the script), how a default is resolved and how the value maps
 * to script text. Script text is fetched lazily through FaceUtils and cached in scriptBody or
 * scriptSource. When value is empty, getRawValue and getThemeValue call resolveDefault, which
 * fills value from the script and records it as defaultValue. Colour-theme values are ";"-joined
 * "keyxxxcolor" entries.
 */
package com.velvenex.face.link.model;

import android.graphics.Color;

import com.velvenex.face.smartwearapp.FaceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThemeVar {


    /**
     * Builds an Exclusion-type variable only when isexclusion is true; otherwise type stays empty.
     * The value resolves to "-1" on first read.
     */
    public ThemeVar(String prefix, Boolean isexclusion, String code) {
        this.prefix = prefix;
        this.code = code;
        if (isexclusion) type = "Exclusion";
    }

    /**
     * The trailing Boolean is not read; value is stored as given, so no default is resolved while
     * it is non-empty.
     */
    public ThemeVar(String prefix, String type, String value, String code, Boolean isinstancendvar) {
        this.prefix = prefix;
        this.type = type;
        this.value = value;
        this.code = code;
    }

    // Parses a "::var::"-wrapped, comma separated definition
    public ThemeVar(String line) {
        String thedata = FaceUtils.extractSection(line, "var");
        FaceUtils.log(tag, "thedata", thedata);
        String[] list = thedata.split(",");
        // Indices 0 to 7 follow the field order written by serialize, so a record parsed here and
        // written again keeps its layout; at least three fields are needed or this throws.
        code = list[0];
        prefix = list[1];
        this.type = list[2];

        FaceUtils.logInt(tag, "list.length", list.length);
        if (list.length > 3)
            value = list[3];


        if (list.length > 4)
            name = list[4];
        if (list.length > 5)
            firstValue = list[5];
        if (list.length > 6)
            secondValue = list[6];
        if (list.length > 7)
            optionsText = list[7];
        FaceUtils.log(tag, "val", value);
        FaceUtils.log(tag, "name", name);
    }

    /**
     * optionsText feeds MultiVal and MultiStates options, which loadOptions splits on ";".
     */
    public ThemeVar(String prefix, String type, String optionsText, String name, String code) {
        this.prefix = prefix;
        this.type = type;
        this.name = name;

        this.value = firstValue;
        this.optionsText = optionsText;
        this.code = code;
    }

    /**
     * isStyle and isScriptVar are set only by this constructor; the others leave them false
     * whatever the type.
     */
    public ThemeVar(String prefix, String type, String name, String code) {
        this.prefix = prefix;
        this.type = type;
        this.name = name;

        this.code = code;
        if (type.equals("Style")) isStyle = true;
        if (type.equals("ScriptVar")) isScriptVar = true;
    }

    /**
     * Every field is written, so a comma inside any of them would shift later fields when the
     * record is parsed again.
     */
    public String serialize() {
        String result = "::var::";
        result += code + ",";
        result += prefix + ",";
        result += type + ",";
        result += value + ",";
        result += name + ",";
        result += firstValue + ",";
        result += secondValue + ",";
        result += optionsText;

        result += "::var::";
        return result;
    }


    /**
     * Keeps the first six characters of the entry as its key and swaps the colour, e.g.
     * "ff0000xxxff0000" with "00ff00" becomes "ff0000xxx00ff00", then rejoins all entries with
     * ";".
     */
    public void setColorAt(int index, String color) {
        FaceUtils.log(tag, "setVal value", color);
        FaceUtils.log(tag, "setVal val", value);
        FaceUtils.logInt(tag, "setVal index", index);
        ArrayList<String> entries = getValues();

        String entry = entries.get(index).substring(0, 6) + "xxx" + color;
        FaceUtils.log(tag, "setVal color", entry);
        entries.set(index, entry);
        value = FaceUtils.join(entries, ";");
        FaceUtils.log(tag, "setVal2", value);
    }

    /**
     * For DoubleVal, "0" picks firstValue and anything else picks secondValue; AnonoColors values
     * are left unchanged here and only change through setColorAt and appendValue.
     */
    public void setValue(String value) {
        if (type.equals("DoubleVal")) {
            if (value.equals("0")) this.value = firstValue;
            else this.value = secondValue;
        } else if (!type.equals("AnonoColors"))
            this.value = value;
    }

    /**
     * Splits value on ";"; an empty value gives a list with one empty string.
     */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        String[] parts = value.split(";");
        for (int ii = 0; ii < parts.length; ii++) {
            values.add(parts[ii]);
        }
        return values;
    }


    public Boolean isAnonoColors() {
        return type.equals("AnonoColors");
    }

    String tag = "ItemVar";

    public String prefix = "";
    public String value = "";
    public String type = "";
    public String name = "";
    public String firstValue = "";
    public String secondValue = "";
    public String optionsText = "";
    /**
     * Set by resolveDefault so hasCustomValue can tell an edited value from the script default.
     */
    public String defaultValue = "";
    ArrayList<String> options = new ArrayList<>();
    /**
     * scriptBody comes from FaceUtils.loadScript and scriptSource from FaceUtils.loadScriptSource,
     * both keyed by code; each is loaded only while it is empty.
     */
    String scriptBody = "";
    String scriptSource = "";
    String code = "";
    public String tabName = "";
    List<FaceElement> items = new ArrayList<>();
    public Boolean isStyle = false;
    public Boolean isScriptVar = false;
    /**
     * Written directly as the right-hand side of the ScriptVar assignment in toScript.
     */
    public int scriptIndex;

    /**
     * Parses scriptSource into elements whose conditions the Style branch of loadOptions searches.
     */
    private void loadItems() {
        if (scriptSource.equals("")) {
            scriptSource = FaceUtils.loadScriptSource(code);
        }
        items = FaceUtils.parseElements(scriptSource);
    }

    /**
     * Uses the non-short-circuit & so both comparisons always run; true only for a non-empty value
     * that differs from the resolved default.
     */
    public Boolean hasCustomValue() {
        return !value.equals("") & !value.equals(defaultValue);
    }

    /**
     * Style, MultiVal and MultiStates write the selected option text, DoubleVal and AnonoStyle the
     * stored value, and ScriptVar its index; only the default case ends with a newline.
     */
    public String toScript() {
        String result;
        switch (type) {
            case "Style":
                result = prefix + " = " + getSelectedValue();
                break;
            case "StyleBoolean":
                FaceUtils.log(tag, "getVal()", getRawValue());
                // A resolved StyleBoolean default is "1" or "-1", so any value but "1" writes
                // false.
                if (getRawValue().trim().equals("1"))
                    result = prefix + " = " + "true";
                else
                    result = prefix + " = " + "false";
                break;
            case "ScriptVar":
                result = prefix + " = " + String.valueOf(scriptIndex);
                break;
            case "DoubleVal":
                result = prefix + " = " + value;
                break;
            case "AnonoStyle":
                result = prefix + " = " + value;
                break;
            case "MultiVal":
                result = prefix + " = " + getSelectedValue();
                break;
            case "MultiStates":
                result = prefix + " = " + getSelectedValue();
                break;
            default:
                result = prefix + " = " + getRawValue() + "\n";
                break;
        }
        return result;
    }


    public Boolean isExclusion() {
        return type.equals("Exclusion");
    }

    private String getScriptSource() {
        if (scriptSource.equals("")) {
            scriptSource = FaceUtils.loadScriptSource(code);
        }
        return scriptSource;
    }

    /**
     * Options load only while the list is empty, so a filled list is kept even if code later
     * changes.
     */
    public ArrayList<String> getOptions() {
        if (options.size() == 0) loadOptions();
        return options;
    }

    /**
     * Sets code first so loading, if it happens, reads this script.
     */
    public ArrayList<String> getOptionsFor(String code) {
        this.code = code;
        if (options.size() == 0) loadOptions();
        return getOptions();
    }

    public int getOptionCount() {
        if (options.size() == 0) loadOptions();
        return getOptions().size();
    }

    /**
     * Returns a string: fixed "0" or "1" for the listed types, otherwise the first loaded option.
     */
    public String getMinIndex(String code) {
        this.code = code;
        return type.equals("Style") ? "0"  :
                type.equals("DoubleVal") ? "0"  :
                        type.equals("MultiVal") ? "0" :
                                type.equals("AnonoStyle") ?
                                        "1" : type.equals("ScriptVar") ? "1" :
                                        getOptionsFor(code).get(0);
    }

    /**
     * For Style, MultiVal and AnonoStyle the top index is count minus one; otherwise the last
     * option itself is returned.
     */
    public String getMaxIndex(String code) {
        this.code = code;
        return type.equals("ScriptVar") ? "1" :
                type.equals("DoubleVal") ? "1" :
                        type.equals("Style") ? String.valueOf(getOptions().size() - 1) :
                                type.equals("MultiVal") ? String.valueOf(getOptions().size() - 1) :
                                        type.equals("AnonoStyle") ? String.valueOf(getOptions().size() - 1) :
                                                getOptionsFor(code).get(getOptionsFor(code).size() - 1);
    }

    /**
     * index is one-based, e.g. 1 returns the first option.
     */
    public String getOptionAt(int index) {
        FaceUtils.logInt(tag, "getVal index", index);
        FaceUtils.logInt(tag, "getVal getValListe(code).size()", getOptionsFor(code).size());
        return getOptionsFor(code).get(index - 1);
    }


    /**
     * Fills options by type; types not listed leave the list empty.
     */
    public void loadOptions() {
        FaceUtils.log(tag, "setValListe type", type);
        FaceUtils.log(tag, "setValListe prefix", prefix);

        Boolean isset = false;
        switch (type) {
            case "Style":
                if (items.size() == 0) loadItems();

                // find the lowest and highest values the script compares the prefix against
                int min = -1;
                int max = 9999;

                int i = 0;

                // Scans i upward from 0 until some condition, spaces removed, contains prefix==i,
                // prefix<=i or prefix<i; e.g. conditions "s==1" and "s==2" give min 1.
                while (min == -1) {
                    String check2 = prefix + "==" + String.valueOf(i);
                    String check3 = prefix + "<=" + String.valueOf(i);
                    String check4 = prefix + "<" + String.valueOf(i);
                    isset = false;
                    int ii = 0;


                    while ((ii < items.size()) & (!isset)) {
                        String check = items.get(ii).getCondition().replace(" ", "");
                        if (check.contains(check2) | check.contains(check3) |
                                check.contains(check4))
                            isset = true;
                        ii++;
                    }

                    if (isset) min = i;

                    FaceUtils.logInt(tag, "min", min);


                    i++;
                }

                i = min;

                // From min upward, the first i no condition mentions sets max to i-1; with the
                // example above i=3 finds none, so max is 2 and options become "1" and "2".
                while (max == 9999) {
                    String check2 = prefix + "==" + String.valueOf(i);
                    String check3 = prefix + "<=" + String.valueOf(i);
                    String check4 = prefix + "<=" + String.valueOf(i);
                    isset = false;
                    int ii = 0;


                    while ((ii < items.size()) & (!isset)) {
                        String check = items.get(ii).getCondition().replace(" ", "");
                        if (check.contains(check2) | check.contains(check3) |
                                check.contains(check4))
                            isset = true;
                        ii++;
                    }

                    max = isset ? max : i - 1;

                    i++;
                }

                FaceUtils.logInt(tag, "setValListe max", max);

                for (i = min; i < max + 1; i++) {
                    FaceUtils.logInt(tag, "setValListe String.valueOf(i)", i);
                    options.add(String.valueOf(i));
                }

                break;
            case "AnonoStyle":
                // Reads the quoted names of var_Themes[1], var_Themes[2] and so on from the script
                // body, stopping at the first index that is absent.
                String script = getScriptBody();

                String searchst = "var_Themes[";

                isset = false;
                String rest;
                min = 1;

                i = min;

                while (!isset) {
                    int pos2 = script.indexOf(searchst + String.valueOf(i) + "]");

                    if (pos2 != -1) {

                        rest = script.substring(pos2);

                        int pos = rest.indexOf("\"");
                        rest = rest.substring(pos + 1);

                        pos = rest.indexOf("\"");

                        String theme = rest.substring(0, pos);

                        // Searching resumes at the closing quote, so each next index must appear
                        // later in the script than the one before.
                        script = rest.substring(pos);

                        options.add(theme);


                        i++;
                    } else
                        isset = true;
                }
                break;
            case "DoubleVal":
                options.add(firstValue);
                options.add(secondValue);
                break;
            case "MultiStates":
            case "MultiVal":
                String[] values = optionsText.split(";");
                for (int iii = 0; iii < values.length; iii++)
                    options.add(values[iii]);
                break;
            // Finds "[prefix]" in the script source, takes the word before it (back to the later
            // of the last quote or space), and reads that table from the script body.
            case "ScriptVar":
                FaceUtils.log(tag, "script", scriptBody);
                String indexedPrefix = "[" + prefix + "]";
                FaceUtils.log(tag, "\"[\" + prefix + \"]\"", indexedPrefix);
                int pos = getScriptSource().indexOf(indexedPrefix);
                FaceUtils.logInt(tag, "pos", pos);
                if (pos > -1) {
                    int pos2 = getScriptSource().substring(0, pos).lastIndexOf("\"");
                    int pos3 = getScriptSource().substring(0, pos).lastIndexOf(" ");
                    pos2 = pos2 > pos3 ? pos2 : pos3;
                    FaceUtils.logInt(tag, "pos1", pos2);

                    // The "or\n" removal and the second quote/space scan narrow the text to the
                    // table name stored in tabName.
                    String temp = getScriptSource().substring(pos2 + 1, pos);
                    temp = temp.replace("or\n", "");

                    FaceUtils.log(tag, "temp !!!!", temp);

                    pos2 = temp.lastIndexOf("\"");
                    pos3 = temp.lastIndexOf(" ");
                    pos2 = pos2 > pos3 ? pos2 : pos3;
                    FaceUtils.logInt(tag, "pos1", pos2);
                    if (pos2 > -1) temp = temp.substring(pos3);
                    FaceUtils.log(tag, "temp2 !!!!", temp);
                    tabName = temp;
                    loadTabOptions(temp);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Any value other than firstValue, including empty, becomes firstValue.
     */
    public void toggleValue() {
        if (value.equals(firstValue))
            value = secondValue;
        else
            value = firstValue;
    }

    /**
     * Cycles the numeric value, wrapping to 0 at the option count: with three options "2" becomes
     * "0".
     */
    public void nextValue() {
        int val = Integer.parseInt(getRawValue());
        val++;
        if (val == getOptionCount()) val = 0;
        value = String.valueOf(val);
    }

    /**
     * Replaces options with the single-quoted entries between the first "{" and "}" after the
     * table name, e.g. "{'Red', 'Blue'}" gives Red and Blue.
     */
    private void loadTabOptions(String tableName) {
        FaceUtils.log(tag, "setPrefValList tabname", tableName);
        options = new ArrayList<>();
        int tabpos = getScriptBody().indexOf(tableName);
        String listStart = getScriptBody().substring(tabpos);
        String entries = listStart.substring(listStart.indexOf("{") + 1, listStart.indexOf("}"));

        if (!entries.equals("")) {
            String[] tabs = entries.split(",");
            for (int i = 0; i < tabs.length; i++) {
                String tab = tabs[i];
                if (!tab.equals("")) {
                    int pos = tab.indexOf("'");
                    if (pos > -1) {
                        int endpos = tab.lastIndexOf("'");
                        tab = tab.substring(pos + 1, endpos);
                        tab = tab.replace("'", "");
                        tab = tab.trim();
                        options.add(tab);
                    }
                }
            }
        }
    }


    /**
     * Returns the script-body line that starts at prefix, skipping earlier function blocks, or ""
     * when no newline follows it.
     */
    private String findScriptLine() {
        String tp = getScriptBody();
        Boolean isset = false;

        int pos;

        do {
            pos = tp.indexOf(prefix);
            int functionpos = tp.indexOf("\nfunction");
            // When a function starts before the match, text through the first "end" is dropped and
            // the search repeats.
            if (functionpos > -1 && functionpos < pos) {
                tp = tp.substring(tp.indexOf("end\n") + 3);
            } else {
                isset = true;
                tp = tp.substring(pos);
            }
        } while (!isset);
        int pos2 = tp.indexOf("\n");
        if (pos2 > -1) {
            tp = tp.substring(0, pos2);
        } else tp = "";
        return tp;
    }

    /**
     * Fills value from the script according to type and stores the result as defaultValue.
     */
    private void resolveDefault() {
        if (type.equals("Style")) {
            value = "0";
        } else if (type.equals("StyleBoolean")) {
            String line = findScriptLine();
            value = "1";
            int equalsPos = line.indexOf("=");
            line = line.substring(equalsPos + 1);
            if (line.contains("false")) value = "-1";
        } else if (type.equals("Exclusion")) {
            value = "-1";
        } else if (type.equals("AnonoStyle")) {
            String line = findScriptLine();
            value = "1";
            int equalsPos = line.indexOf("=");
            line = line.substring(equalsPos + 1);
            // The text after "=" must be an integer once trimmed.
            value = String.valueOf(Integer.parseInt(line.trim()));
        } else if (type.equals("MultiVal")) {
            value = "0";
        } else if (type.equals("MultiStates")) {
            value = "0";
        } else if (type.equals("AnonoColors")) {
            String script = getScriptBody();

            // Matches the var_Theme name line for the theme held in firstValue; lines after it
            // that name the same theme hold its colours.
            String searchst = "var_Theme[" + '\"' + "name" + '\"' + "][" + '\"' + firstValue + '\"' + "";

            int themeStart = script.indexOf(searchst);

            Boolean done = false;
            int pos;


            String rest;
            FaceUtils.log(tag, "getDefVal searchst", searchst);
            String therest = script.substring(themeStart);

            // collect the colors of all consecutive lines for the current theme
            do {
                pos = therest.indexOf("\n");
                if (pos > -1) rest = therest.substring(0, pos);
                else {
                    rest = "";
                    done = true;
                }

                // Stops at the last line or at the first line that no longer names the theme in
                // double quotes.
                if ((done) | (!rest.contains("\"" + firstValue + "\"")))
                    done = true;
                else {
                    String color = "";
                    int equalsPos = rest.indexOf("=");
                    // A single-quoted colour after "=" is taken first; a double-quoted one is the
                    // fallback.
                    int quotePos = rest.indexOf("'", equalsPos);
                    if (quotePos > -1) {
                        int end = rest.lastIndexOf("'");
                        color = rest.substring(quotePos + 1, end);
                        appendValue(color);
                    } else {
                        quotePos = rest.indexOf("\"", equalsPos);
                        if (quotePos > -1) {
                            int end = rest.lastIndexOf("\"");
                            color = rest.substring(quotePos + 1, end);
                            appendValue(color);
                        }
                    }

                    therest = therest.substring(pos + 1);

                }
            } while (!done);

        } else {
            // Other types read an integer after "=" and use it as a one-based option position, so
            // "= 2" selects the second option.
            String line = findScriptLine();
            int equalsPos = line.indexOf("=");
            line = line.substring(equalsPos + 1);
            int position = Integer.parseInt(line.trim());
            value = getOptionAt(position);
        }

        defaultValue = value;

        FaceUtils.log(tag, "defval ***********************************************", "x" + value + "x");
    }

    /**
     * Adds "namexxxname" separated by ";", skipping names FaceUtils.isValid rejects and names
     * already present as a key.
     */
    public void appendValue(String name) {
        if (!(!FaceUtils.isValid(name) | value.contains(name + "xxx"))) {
            if (!value.equals("")) value += ";";
            value += name + "xxx" + name;
        }
    }

    /**
     * Returns the colour part of the first entry whose key starts with prefix, or "" if none does.
     */
    public String getValueByPrefix(String prefix) {
        Iterator<String> iterator;
        String result = "";

        ArrayList<String> entries = getValues();
        iterator = entries.iterator();
        while ((iterator.hasNext()) & (result.equals(""))) {
            String input = iterator.next();
            if (input.startsWith(prefix)) {
                result = FaceUtils.splitBy(input, "xxx")[1];
                break;
            }
        }
        return result;
    }

    public String getScriptBody() {
        FaceUtils.log(tag, "getScript code", code);
        if (scriptBody.equals("")) {
            scriptBody = FaceUtils.loadScript(code);
        }
        return scriptBody;
    }

    /**
     * Style, MultiVal and MultiStates treat the raw value as a zero-based index, other indexed
     * types as one-based; Const and ConstVal return it as is.
     */
    public String getSelectedValue() {
        String result;
        if (type.equals("Style")) {
            FaceUtils.log(tag, "getValue getVal() " + prefix, getRawValue());
            result = getOptions().get(Integer.parseInt(getRawValue()));
        } else if (type.equals("Const")) {
            result = getRawValue();
        } else if (type.equals("ConstVal")) {
            result = getRawValue();
        } else if (type.equals("MultiVal") | type.equals("MultiStates")) {
            try {
                result = getOptions().get(Integer.parseInt(getRawValue()));
            } catch (Exception e) {
                result = "0";
                FaceUtils.log(tag, "Exception 0", e.toString());
            }
        } else {
            try {
                // A non-numeric or out-of-range value gives "0" instead of throwing.
                result = getOptions().get(Integer.parseInt(getRawValue()) - 1);
            } catch (Exception e) {
                FaceUtils.log(tag, "Exception", e.toString());
                result = "0";
            }
        }
        return result;
    }

    /**
     * Adds a missing "#" before parsing; text Color.parseColor rejects yields white.
     */
    public int getColor() {
        int result;
        String col = getRawValue();
        if (!col.startsWith("#")) col = "#" + col;
        try {
            result = Color.parseColor(col);
        } catch (Exception ex) {
            result = Color.WHITE;
        }

        return result;
    }


    /**
     * The theme is stored in firstValue so an empty value resolves to that theme's colours; a
     * filled value is not reloaded when the theme changes.
     */
    public String getAnonoColor(String currentTheme, int index) {
        FaceUtils.log(tag, "getAnonoColor currenttheme", currentTheme);
        FaceUtils.logInt(tag, "getAnonoColor index", index);
        firstValue = currentTheme;
        value = getRawValue();
        FaceUtils.log(tag, "getAnonoColor val", value);
        String entry = value.split(";")[index];
        FaceUtils.log(tag, "getAnonoColor value", entry);
        return "#" + FaceUtils.splitBy(entry, "xxx")[1];
    }

    /**
     * Like getRawValue, but first sets the theme the AnonoColors default is read for.
     */
    public String getThemeValue(String theme) {
        firstValue = theme;
        if (value.equals("")) resolveDefault();
        return value.trim();
    }


    /**
     * Resolves the default only while value is empty and always returns it trimmed.
     */
    public String getRawValue() {

        if (value.equals(""))
            resolveDefault();
        return value.trim();
    }
}
