/*
 * Holds one watch-face preset. It keeps the face's code, a generated ref, a name and an ordered
 * list of ThemeVar items the user can change, and it renders a preview bitmap of the face's
 * elements. Items come from text written by serialize, from a per-face table in configure, or from
 * smartFace's tag pairs when that is set. Rendering walks getElements and resolves each element's
 * Lua-like strings through evaluate, evaluateAnd, evaluateTerm and evaluateValue, substituting
 * item values and current time, battery and sample tokens. applyAndLaunch rewrites the face script
 * with the chosen values, sends it and launches the face after a delay; source, elements, name,
 * currentTheme and cachedFile are lazily filled caches.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;

import com.velvenex.face.smartwearapp.ExpressionEvaluator;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.PolygonPath;
import com.velvenex.face.smartwearapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Instances carry mutable evaluation state with no synchronisation: logTag, currentTheme, usedVars
 * and the lazy caches are all written while evaluating.
 */
public class WatchFacePreset {
	/**
	 * The face name; getName fills it from the code when it is empty, and configure chooses the
	 * item table by it.
	 */
	public String name = "";
	/**
	 * Identifies the face: loadSource, readScript, getFaceName and launchFace all take it, and the
	 * sent script's file name is derived from it.
	 */
	public String code = "";
	/**
	 * Per-instance id, generated for new presets and carried through serialize; hasSameRef
	 * compares it and getPresetFileName embeds it.
	 */
	public String ref = "";
	/**
	 * Configurable variables in a fixed order per face. getStyleItems, getColorItems and
	 * getExpressionItems build new filtered lists from it on every call, so the index arguments of
	 * setVisibleValue, setColorValue, negateValue and the like are positions in those filtered
	 * lists, not in this one.
	 */
	public ArrayList<ThemeVar> items = new ArrayList<ThemeVar>();
	ArrayList<ThemeVar> pendingItems = new ArrayList<ThemeVar>();
	String logTag = "ItemWatchmakerFace";
	String source = "";
	/**
	 * Script text cached by getFileContent; the empty string means it has not been read yet.
	 */
	String cachedFile = "";
	public String defaultColor = "222222";
	public String accentColor = "607D8B";
	List<String> labels = new ArrayList<String>();
	List<String> options = new ArrayList<String>();

	/**
	 * Captured from MyApp.appContext when the object is created; resolveTokens uses it for
	 * battery, time zone and preference lookups.
	 */
	Context context = MyApp.appContext;
	/**
	 * Filled lazily by getElements from the parsed source, or directly by addElement;
	 * renderPreview draws in the order of this list.
	 */
	public List<FaceElement> elements = new ArrayList<FaceElement>();
	public Boolean modified = false;
	public Boolean ready = false;

	/**
	 * Side in pixels of the preview and of the ring and curved-text layers; its centre, 256 for
	 * 512, is the origin for every element offset.
	 */
	int canvasSize = 512;

	/**
	 * When non-null the preset counts as a smart face: configure builds items from these tag pairs
	 * and getColor reads colours straight from its tags.
	 */
	PairList smartFace;

	public WatchFacePreset() {
	}

	/**
	 * Shares the items and elements lists of pre instead of duplicating them, so edits through
	 * either object show in both; source, the caches and smartFace start at their defaults.
	 */
	public WatchFacePreset(WatchFacePreset pre) {
		this.ref = pre.ref;
		this.code = pre.code;
		this.name = pre.name;
		this.items = pre.items;
		this.elements = pre.elements;
	}

	/**
	 * Text holding the ::ref:: marker is read as serialize output; any other text is taken as a
	 * face code, given a new ref, and configured from the per-face table.
	 */
	public WatchFacePreset(String content) {

		if (content.contains("::ref::")) {
			ref = FaceUtils.extractField(content, "ref");
			code = FaceUtils.extractField(content, "code");
			name = FaceUtils.extractField(content, "name");

			String varsliste = FaceUtils.extractField(content, "vals");
			// Without a vals field items stays empty, and the first findItem or filtered-list call
			// runs configure to fill it.
			if (!varsliste.equals("")) {
				items = FaceUtils.parseThemeVars(varsliste);
			}
		} else {
			code = content;
			ref = FaceUtils.generateRef();
			configure();
		}
	}

	/**
	 * Wraps each field between two copies of its marker, so ref r1 becomes ::ref::r1::ref::, the
	 * layout the String constructor reads back; the vals block is written only when items is
	 * non-empty.
	 */
	public String serialize() {

		String data = "::ref::" + ref + "::ref::";
		data += "::code::" + code + "::code::";
		data += "::name::" + name + "::name::";

		if (items.size() > 0) {
			String varsliste = FaceUtils.serializeThemeVars(items);
			data += "::vals::" + varsliste + "::vals::";
		}

		return data;
	}

	/**
	 * Read only by the hand-angle tokens in resolveTokens; hours 3 gives DhoT = 3/12*360-90 = 0,
	 * and minutes 15 gives DmoT = 15/60*360-90 = 0.
	 */
	float hours;
	float minutes;
	float seconds;

	/**
	 * Indexes the full items list, unlike the setters below, which index the style view.
	 */
	public void setItemValue(int i, String value) {

		this.items.get(i).setValue(value);
	}

	public void setVisibleValue(int i, String value) {

		this.getStyleItems().get(i).setValue(value);
	}

	/**
	 * The raw value must be an integer string, or parseInt throws NumberFormatException; 5 becomes
	 * -5 and -5 becomes 5.
	 */
	public void negateValue(int i) {

		int val = Integer.parseInt(this.getStyleItems().get(i).getRawValue());
		String newval = String.valueOf(-val);
		this.getStyleItems().get(i).setValue(newval);
	}

	public void cycleValue(int i) {
		this.getStyleItems().get(i).toggleValue();
	}

	public void stepValue(int i) {
		this.getStyleItems().get(i).nextValue();
	}

	/**
	 * On AnonoStyle faces every colour sits inside the first colour item, so i picks a colour slot
	 * within it; on other faces i picks the colour item itself. The value loses any # and
	 * surrounding spaces, so "#FF0000 " is stored as FF0000. isAnonoStyle reads items.get(0), so
	 * items must not be empty here.
	 */
	public void setColorValue(int i, String value) {

		if (this.isAnonoStyle()) {

			this.getColorItems().get(0).setColorAt(i, value.replace("#", "").trim());

		} else {

			this.getColorItems().get(i).setValue(value.replace("#", "").trim());
		}
	}

	/**
	 * Returns the first item whose prefix equals val exactly, or null. An empty items list
	 * triggers configure first, so lookups also work on a preset built from a bare code.
	 */
	public ThemeVar findItem(String val) {
		ThemeVar found = null;
		if (items.size() == 0) {
			this.configure();
		}

		for (ThemeVar el : this.getItemList()) {
			FaceUtils.log(logTag, "getItemVar el.prefix", el.prefix);
			if (el.prefix.equals(val)) {
				found = el;
				break;
			}
		}
		return found;
	}

	/**
	 * Slashes are removed from the name so the result stays one path segment; name a/b with ref r1
	 * gives SmartFacePresetPreviewabr1.png.
	 */
	public String getPresetFileName() {
		return "SmartFacePresetPreview" + name.replace("/", "") + ref + ".png";

	}


	public Boolean hasSameRef(WatchFacePreset wf) {

		return (this.ref.equals(wf.ref));
	}

	/**
	 * Parses the source only while the list is empty, so a face that yields no elements is parsed
	 * again on each call.
	 */
	public List<FaceElement> getElements() {
		if (elements.size() == 0) {
			elements = FaceUtils.parseElements(this.getSource());
		}

		return elements;
	}

	/**
	 * Caches the loaded text; an empty load result is not kept and is retried on the next call.
	 */
	public String getSource() {
		if (source.equals("")) {
			source = FaceUtils.loadSource(this.code);
		}

		return source;
	}

	public String getName() {
		if (name.equals("")) {
			name = FaceUtils.getFaceName(this.code);
		}

		return name;
	}

	public void addElement(FaceElement el) {
		elements.add(el);
	}

	/**
	 * Counts over the elements field as it stands, without calling getElements, so it is 0 until
	 * elements have been parsed or added.
	 */
	public int countEnabled() {
		int total = 0;
		for (FaceElement el : elements) {
			if (el.hasPath()) {
				total += 1;
			}
		}

		return total;
	}

	/**
	 * Turns a percentage expression into a 0-255 alpha: 50 gives 50/100*255 = 127.5, cast to 127.
	 * A non-numeric result gives 0, and renderPreview skips layer elements whose alpha is 0.
	 */
	private int parsePercentAlpha(String alpha) {

		String val = this.evaluate(alpha);
		if (FaceUtils.isNumeric(val)) {
			return (int) (Float.parseFloat(val) / 100 * 255);
		} else {
			return 0;
		}
	}

	/**
	 * Converts an offset from the centre into an absolute coordinate; container 512 with offset
	 * -40 gives 216.
	 */
	public int centerOffset(int container, int offsetx) {
		return (container / 2) + offsetx;

	}

	/**
	 * Resolves the offset with evaluateAnd rather than evaluate, and returns 0, the canvas edge
	 * rather than its centre, when the result is not an integer.
	 */
	public int evalCenterOffset(int container, String offsetexp) {
		int xval = 0;
		try {
			int offsetx = Integer.parseInt(this.evaluateAnd(offsetexp));
			xval = (container / 2) + offsetx;
		} catch (Exception e) {
			FaceUtils.log(logTag, "Exception", e.toString());
		}

		return xval;

	}

	/**
	 * Ratio of the element's evaluated width to the drawn width dw; width 128 on a 256-wide bitmap
	 * gives 0.5. A missing or non-numeric width leaves the scale at 1.
	 */
	public float getScaleX(float dw, FaceElement el) {

		float scalex = 1;
		if ((el.width != null) && !el.width.equals("")) {
			String width = this.evaluate(el.width);
			try {
				scalex = (Float.parseFloat(width) / dw);
			} catch (Exception e) {
				FaceUtils.log(logTag, "Exception", e.toString());

			}
		}
		return scalex;
	}

	/**
	 * Same rule as getScaleX, applied to the element's height.
	 */
	public float getScaleY(float dh, FaceElement el) {

		float scaley = 1;
		if ((el.height != null) && !el.height.equals("")) {
			String height = this.evaluate(el.height);
			try {
				scaley = (Float.parseFloat(height) / dh);
			} catch (Exception e) {

				FaceUtils.log(logTag, "Exception", e.toString());
			}
		}
		return scaley;
	}

	/**
	 * Looks only at the first item, so configure lists the AnonoStyle item first on those faces;
	 * throws IndexOutOfBoundsException when items is empty.
	 */
	public Boolean isAnonoStyle() {
		return this.items.get(0).type.equals("AnonoStyle");
	}

	/**
	 * Smart faces read the tag at index i and add a leading #, so FF8800 becomes #FF8800 before
	 * Color.parseColor, which throws IllegalArgumentException on text it cannot read. Other faces
	 * take slot i of the current theme on AnonoStyle faces, or the i-th colour item otherwise.
	 */
	public int getColor(int i) {

		FaceUtils.logValue(logTag, "getColor index", i);
		int color = -1;
		if (!this.isNotSmartFace()) {

			String val = this.smartFace.getTag(i);
			FaceUtils.log(logTag, "getColor color", val);

			if (!val.startsWith("#")) {
				val = "#" + val;
			}

			color = Color.parseColor(val);
		} else {

			if (this.isAnonoStyle()) {
				color = this.getAnonoColor(i);
			} else {
				color = this.getColorItems().get(i).getColor();
			}
		}

		return color;
	}

	/**
	 * Asks the first colour item for colour slot index of the current theme.
	 */
	public int getAnonoColor(int index) {
		String color = this.getColorItems().get(0).getAnonoColor(this.getCurrentTheme(), index);
		FaceUtils.log(logTag, "getAnonoColor color", color);
		return Color.parseColor(color);
	}

	/**
	 * Returns the first colour item's stored value for the current theme.
	 */
	public String getAnonoExpression() {
		return this.getColorItems().get(0).getThemeValue(this.getCurrentTheme());
	}

	/**
	 * Evaluates the expression, drops single quotes and adds #, so 'ff8800' gives #ff8800. If
	 * parsing fails, the original expression is resolved literally by evaluateColorOrInt, which
	 * yields -1, that is opaque white 0xFFFFFFFF, when nothing matches.
	 */
	public int getColorValue(String color) {

		String val = this.evaluate(color).replace("'", "").trim();
		FaceUtils.log(logTag, "getColor val", val);
		int result = -1;
		try {
			if (!val.startsWith("#")) {
				val = "#" + val;
			}
			result = Color.parseColor(val);
		} catch (Exception e) {
			FaceUtils.log(logTag, "Exception color", e.toString());
			result = this.evaluateColorOrInt(color, true);
		}

		return result;
	}


	/**
	 * One fixed conditional expression is answered with 48 without evaluating it; any other is
	 * evaluated, and 20 is used when the result is not a float.
	 */
	public Float getFontSize(String val) {

		if (val.contains("var_func1 == 3 and 34 or 48")) {
			return 48f;
		} else {
			float baseSize = 20f;
			String exp = this.evaluate(val);
			try {
				baseSize = Float.parseFloat(exp);

			} catch (Exception e) {

				FaceUtils.log(logTag, "Exception", e.toString());
			}

			return baseSize;
		}
	}

	// Replaces the first code line (not a function or comment) at or after the prefix with the item's script line
	private String updateStylePreset(String src, ThemeVar el) {

		FaceUtils.log(logTag, "updateStylePreset prefix", el.prefix);

		// If the prefix is absent, indexOf gives -1 and lastIndexOf from -1 also gives -1, so the
		// scan starts at the first line of the text.
		int iniindex = src.indexOf(el.prefix);

		String dest = src;
		Boolean done = false;
		do {
			// Indexes are taken from src, which never changes, while dest is edited at most once,
			// so the positions stay valid until the single replacement.
			String dst = src;
			int firstindex = dst.lastIndexOf("\n", iniindex) + 1;
			int endindex = dst.indexOf("\n", firstindex);
			String line = "";
			// A line with no closing newline ends the scan and leaves the text unchanged.
			if (endindex > -1) {
				line = dst.substring(firstindex, endindex);
			} else {
				done = true;

			}

			FaceUtils.log(logTag, "updateAnonoColorPreset ligne", line);

			if (!done) {

				// Lines that mention function or hold a -- comment are passed over, and the
				// following line is tried.
				Boolean iscode = !line.contains("function") & !line.contains("--");

				if (iscode) {

					// The whole line is swapped for the item's script line surrounded by newlines;
					// the text from endindex on still starts with its own newline.
					dest = dest.substring(0, firstindex) + "\n" + el.toScript() + "\n"
							+ dest.substring(endindex);
					done = true;
				}
			}
			iniindex = endindex + 1;
		} while (!done);

		return dest;
	}

	// Rewrites the colors of the current theme's lines, stopping at the first line of another theme
	private String updateAnonoColorPreset(String src, ThemeVar el) {

		String currtheme = this.getCurrentTheme();
		// Starts at the first var_Theme["name"] entry naming the current theme; if there is none,
		// iniindex is -1 and the substring below throws StringIndexOutOfBoundsException.
		int iniindex = src.indexOf("var_Theme[\"name\"][\"" + currtheme + "\"");
		String dest = src;
		Boolean done = false;
		do {
			int endindex = dest.indexOf("\n", iniindex);
			String line = "";
			if (endindex > -1) {
				line = dest.substring(iniindex, endindex);
			} else {
				done = true;

			}

			FaceUtils.log(logTag, "updateAnonoColorPreset ligne", line);

			// Lines are processed while they keep naming the current theme in double quotes; the
			// first line that does not ends the loop.
			if (!done && line.contains("\"" + currtheme + "\"")) {

				// The colour is the text between the first single quote after = and the last
				// single quote of the line, with double quotes tried when there is no single
				// quote; for x["t"] = 'aa11bb' it is aa11bb, which getValueByPrefix maps to the
				// chosen colour.
				int equalsPos = line.indexOf("=");

				int quoteStart = line.indexOf("'", equalsPos);
				String style = "";
				if (quoteStart > -1) {
					int quoteEnd = line.lastIndexOf("'");
					style = line.substring(quoteStart + 1, quoteEnd);

					FaceUtils.log(logTag, "updateAnonoColorPreset color", style);
					String newcolor = el.getValueByPrefix(style);
					FaceUtils.log(logTag, "updateAnonoColorPreset newcolor", newcolor);
					// String.replace changes every identical copy of this line in the text, not
					// only the one being scanned.
					dest = dest.replace(line, line.replace(style, newcolor));

				} else {
					quoteStart = line.indexOf("\"", equalsPos);
					if (quoteStart > -1) {
						int quoteEnd = line.lastIndexOf("\"");
						style = line.substring(quoteStart + 1, quoteEnd);

						FaceUtils.log(logTag, "updateAnonoColorPreset color", style);
						String newcolor = el.getValueByPrefix(style);
						FaceUtils.log(logTag, "updateAnonoColorPreset newcolor", newcolor);
						dest = dest.replace(line, line.replace(style, newcolor));
					}

				}
				iniindex = endindex + 1;
			} else {
				done = true;
			}
		} while (!done);

		return dest;
	}

	/**
	 * Anono colour items go through updateAnonoColorPreset; any other item rebuilds the brace list
	 * that follows its tabName and then writes its selection line with updateStylePreset. tabName
	 * must occur and be followed by { and }, or the substrings throw.
	 */
	private String applyItem(String src, ThemeVar el) {
		String dest = src;
		if (el.isAnonoColors()) {
			dest = this.updateAnonoColorPreset(src, el);
		} else {
			el.getOptionCount();
			int iniindex = src.indexOf(el.tabName);

			// start runs up to and including the first { after tabName, and end begins at the
			// first } after it, so only that list's body is rebuilt.
			String dst = src.substring(iniindex);
			int openPos = dst.indexOf("{");
			String start = src.substring(0, iniindex + openPos + 1);
			int closePos = dst.indexOf("}");

			String end = src.substring(iniindex + closePos);
			dst = dst.substring(openPos + 1, closePos);
			String[] opts = dst.split(",");

			// keep the first entry and the quoted options, then append the item's value as a new option
			String newopts = opts[0] + ",\n";
			// Counts the entries kept; for a body 'a', 'b', 3 it keeps 'a' and 'b', drops 3,
			// appends the item's value and ends at 3, the 1-based position of the new option,
			// which goes into scriptIndex.
			int entryCount = 1;
			for (int i = 1; i < opts.length; i++) {

				if (opts[i].contains("'")) {
					newopts += opts[i] + ",\n";
					entryCount += 1;
				}
			}

			newopts += "'" + el.getRawValue() + "',\n";
			entryCount += 1;
			el.scriptIndex = entryCount;

			dest = start + newopts + end;
			// updateStylePreset then replaces the line at the item's prefix with el.toScript(),
			// called after scriptIndex has been set.
			dest = this.updateStylePreset(dest, el);
		}

		return dest;
	}

	// Replaces the assignment of the prefix outside functions and comments with the evaluated value
	private String replaceStyleLine(String src, ThemeVar el) {
		String dest = src;
		Boolean done = false;
		String dst = src;
		int iniindex = 0;

		// dst is the not-yet-searched rest of src and iniindex its offset within src; each pass
		// skips a function that starts before the prefix, skips a commented line, or stops at the
		// prefix.
		do {
			int print_pos = dst.indexOf(el.prefix);
			int fun_pos = dst.indexOf("\nfunction");

			if (fun_pos > -1 && fun_pos < print_pos) {
				// Cuts just past end, keeping the newline of end\n in dst, so a function that
				// follows still matches \nfunction on the next pass.
				int end_pos = dst.indexOf("end\n");
				iniindex = iniindex + end_pos + 3;
				dst = dst.substring(end_pos + 3);
			} else {
				int firstindex = dst.lastIndexOf("\n", print_pos);

				// On the first line no newline comes before the prefix.
				if (dst.substring(Math.max(firstindex, 0), print_pos).contains("--")) {
					// The commented line is skipped by moving to its closing newline, which stays
					// at the start of dst.
					int endindex = dst.indexOf("\n", firstindex + 1);
					iniindex = iniindex + endindex;
					dst = dst.substring(endindex);

				} else {
					// iniindex now points at the prefix itself within src.
					iniindex = iniindex + print_pos;
					done = true;
				}
			}

		} while (!done);

		String start = src.substring(0, iniindex);
		String end = src.substring(iniindex);

		// The text from the prefix to the end of its line is dropped; that line must end with a
		// newline, or substring(-1) throws.
		int lineEnd = end.indexOf("\n");

		String end1 = end.substring(lineEnd);

		// The item's raw value is evaluated first, so tweens.Scale == 0.80 and 100 or 0 becomes
		// 100 when the scale item holds 0.80, and the line reads tweens.BezelOpacity = 100.
		String value = this.evaluate(el.getRawValue());
		FaceUtils.log(logTag, "updateStylePreset replace", value);

		String newpart = "\n" + el.prefix + " = " + value + "\n";

		dest = start + newpart + end1;

		return dest;
	}

	/**
	 * Discards user choices: a new preset built from the same code supplies the default items, and
	 * the unmodified script is sent.
	 */
	public void resetAndLaunch() {
		logTag = "launch";
		FaceUtils.log(logTag, "Reset", "Reset");
		// The String constructor has already run configure for presetdef; the second call rebuilds
		// the same default list.
		WatchFacePreset presetdef = new WatchFacePreset(this.code);
		presetdef.configure();

		this.items = presetdef.items;

		String content = FaceUtils.readScript(this.code);

		FaceUtils.logValue(logTag, "Launch data", content.length());
		FaceUtils.log(logTag, "Launch data", content);

		PairList list = new PairList();

		// The message carries the script file name, which is the code with every xml turned into
		// txt, followed by the script text.
		list.addStrings(new String[]{this.code.replace("xml", "txt"), content});

		FaceUtils.sendMessage("modfaceScript", list);

		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one, such as the main thread; the face is launched 500 ms after the script is
		// sent.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				FaceUtils.launchFace(WatchFacePreset.this.code);
			}
		}, 500);
	}

	/**
	 * Applies the items to a fresh copy of the script in a fixed order: style items with custom
	 * values, then colour items through applyItem, then Expression items through replaceStyleLine,
	 * each step taking the previous step's text. The result is sent and the face launched as in
	 * resetAndLaunch.
	 */
	public void applyAndLaunch() {
		logTag = "launch";

		String content = FaceUtils.readScript(this.code);

		for (ThemeVar el : this.getStyleItems()) {

			if (el.hasCustomValue()) {
				content = this.updateStylePreset(content, el);

				// The day brightness choice is mirrored to the night entry through a copy rebuilt
				// from serialize, so the original item keeps its own prefix.
				if (el.prefix.contains("var_CurrTheme[\"brightday\"]")) {
					ThemeVar nightItem = new ThemeVar(el.serialize());
					nightItem.prefix = "var_CurrTheme[\"brightnight\"]";

					content = this.updateStylePreset(content, nightItem);

				}

			}
		}

		for (ThemeVar el : this.getColorItems()) {
			content = this.applyItem(content, el);
		}

		for (ThemeVar el : this.getExpressionItems()) {

			content = this.replaceStyleLine(content, el);

		}
		FaceUtils.logValue(logTag, "Launch data", content.length());
		FaceUtils.log(logTag, "Launch data", content);

		PairList list = new PairList();
		list.addStrings(new String[]{this.code.replace("xml", "txt"), content});

		FaceUtils.sendMessage("modfaceScript", list);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				FaceUtils.launchFace(WatchFacePreset.this.code);
			}
		}, 500);

	}

	/**
	 * True when any exclusion item's prefix appears in the element's opacity or colour text;
	 * isElementVisible then hides the element. Both fields must be non-null, since | evaluates
	 * both contains calls.
	 */
	private Boolean hasActiveItem(FaceElement el) {

		Boolean active_item = false;
		for (ThemeVar varItem : this.items) {
			if (varItem.isExclusion()) {

				Boolean varExists = (el.opacity.contains(varItem.prefix) | el.color.contains(varItem.prefix));

				if (varExists)
					active_item = true;
			}
		}
		return active_item;
	}

	/**
	 * Elements tied to day or night display, or carrying one fixed opacity condition, are hidden.
	 * Otherwise the evaluated opacity decides: empty, -1 and 0 hide the element, while 100 or 50
	 * show it.
	 */
	private Boolean isElementVisible(FaceElement el) {

		Boolean isVisible = false;
		if ((el.display != null) && (el.display.equals("d") | el.display.equals("n"))) {

			// day or night mode items are not shown
			isVisible = false;

		} else if (el.opacity.contains("{dtp} >= {wsrp} and {dtp} <= {wssp}")) {
			isVisible = false;

		} else {
			if (!this.hasActiveItem(el)) {
				String opacity = this.evaluate(el.opacity);

				isVisible = !opacity.equals("") & !opacity.equals("-1") & !opacity.equals("0");
			}
		}
		return isVisible;
	}

	private Boolean isElementVisibleNow(FaceElement el) {
		return isElementVisible(el);
	}

	/**
	 * Runs configure while items is empty; an unknown face name leaves it empty, so configure is
	 * retried on every call.
	 */
	private List<ThemeVar> getItemList() {
		if (items.size() == 0) {
			this.configure();
		}

		return items;
	}

	/**
	 * Collects the six user-editable value types in items order; for a face listing var_face,
	 * var_tex1, var_clr1 and so on, index 0 is var_face and index 1 var_tex1.
	 */
	public List<ThemeVar> getStyleItems() {
		List<ThemeVar> styleItems = new ArrayList<ThemeVar>();

		for (ThemeVar el : this.getItemList()) {
			if (el.type.equals("Style")|el.type.equals("AnonoStyle")|el.type.equals("StyleBoolean")|el.type.equals("DoubleVal")|el.type.equals("MultiVal")|el.type.equals("MultiStates")) {
				styleItems.add(el);
			}
		}
		return styleItems;
	}

	public Boolean isNotSmartFace() {

		return (smartFace == null);
	}

	public Boolean isSmartFace() {
		return !isNotSmartFace();
	}

	/**
	 * On smart faces every item is a colour item. Indices in setColorValue and getColor refer to
	 * this list.
	 */
	public List<ThemeVar> getColorItems() {
		List<ThemeVar> colorItems = new ArrayList<ThemeVar>();

		FaceUtils.logValue(logTag, "getColorToConfValListe isSmartFace()", this.isNotSmartFace());
		if (!this.isNotSmartFace()) {
			for (ThemeVar el : this.getItemList()) {

				colorItems.add(el);
			}
		} else {
			// Other faces keep only ScriptVar and AnonoColors items; in the anono cases of
			// configure the AnonoColors item is the only one, at index 0.
			for (ThemeVar el : this.getItemList()) {
				if (el.type.equals("ScriptVar")|el.type.equals("AnonoColors")) {

					colorItems.add(el);
				}
			}
		}

		return colorItems;
	}

	/**
	 * Items whose value is a conditional expression over other items; replaceExpressions
	 * substitutes them and applyAndLaunch writes them into the script.
	 */
	public List<ThemeVar> getExpressionItems() {
		List<ThemeVar> expressionItems = new ArrayList<ThemeVar>();

		for (ThemeVar el : this.getItemList()) {
			if (el.type.equals("Expression") ) {
				expressionItems.add(el);
			}
		}
		return expressionItems;
	}

	/**
	 * Non-smart faces get a new list chosen by face name, with getName filling the name from the
	 * code when empty; an unknown name leaves the list empty. Smart faces append one ConstVal per
	 * smartFace pair to the current list without clearing it first.
	 */
	public void configure() {

		FaceUtils.logValue(logTag, "configure isSmartFace()", this.isNotSmartFace());
		if (this.isNotSmartFace()) {
			FaceUtils.log(logTag, "configure getName()", this.getName());

			items = new ArrayList<ThemeVar>();

				            // Item order inside each case fixes the indices of the filtered lists,
				            // and isAnonoStyle checks items.get(0), so the anono cases list the
				            // AnonoStyle item first.
				            switch (this.getName()) {
				              case "SG-R3Pl1C4N7":

				                items.add(new ThemeVar("var_face", "Style", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_tex1", "Style", FaceUtils.getString(R.string.texture),code));
				                items.add(new ThemeVar("var_clr1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_clr2", "ScriptVar", FaceUtils.getString(R.string.color2),code));

				                items.add(new ThemeVar("var_scr", true,code));
				                items.add(new ThemeVar("var_func1", "Const", "1",code,true));

				                break;

				                case "GR 01 Flight Instruments":

				                items.add(new ThemeVar("var_face", "Style", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_tex1", "Style", FaceUtils.getString(R.string.texture),code));
				                items.add(new ThemeVar("var_clr1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_clr2", "ScriptVar", FaceUtils.getString(R.string.color2),code));

				                items.add(new ThemeVar("var_scr", true,code));
				                items.add(new ThemeVar("var_func1", "Const", "1",code,true));


				                break;

				              case "Timex Weekender":

				                items.add(new ThemeVar("var_face", "Style", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_patt", "Style", FaceUtils.getString(R.string.texture),code));
				                items.add(new ThemeVar("var_clr1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_clr2", "ScriptVar", FaceUtils.getString(R.string.color2),code));

				                items.add(new ThemeVar("var_lcdT", "ScriptVar", FaceUtils.getString(R.string.color3),code));
				                items.add(new ThemeVar("var_lcdS", "ScriptVar", FaceUtils.getString(R.string.color4),code));
				                items.add(new ThemeVar("var_fnc1", "Const","1",code,true));
				                items.add(new ThemeVar("var_24hr", "Const","1",code,true));
				                items.add(new ThemeVar("var_scr", "Const","1",code,true));
				                items.add(new ThemeVar("var_opa1", "Const","10",code,true));



				                break;

				              case "Casio MQ-24":
				                items.add(new ThemeVar("var_face", "Style", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_patt", "Style", FaceUtils.getString(R.string.texture),code));
				                items.add(new ThemeVar("var_clr1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_clr2", "ScriptVar", FaceUtils.getString(R.string.color2),code));
				                items.add(new ThemeVar("var_fnc1", "Const","1",code,true));
				                items.add(new ThemeVar("var_fnc2", "Const","1",code,true));
				                items.add(new ThemeVar("var_24hr", "Const","1",code,true));
				                items.add(new ThemeVar("var_scr", "Const","1",code,true));
				                items.add(new ThemeVar("var_opa1", "Const","10",code,true));





				                break;

				              case "MASK Analog for Dummies":

				                items.add(new ThemeVar("var_clr1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_clr2", "ScriptVar", FaceUtils.getString(R.string.color2),code));
				                items.add(new ThemeVar("var_scr", true,code));
				                items.add(new ThemeVar("var_Dmode", "Const","0",code,true));


				                break;

				              case "TISSOT Men's Silvertone":

				                items.add(new ThemeVar("var_tex1", "Style", FaceUtils.getString(R.string.texture),code));

				                items.add(new ThemeVar("var_clr1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_clr2", "ScriptVar", FaceUtils.getString(R.string.color2),code));

				                items.add(new ThemeVar("var_scr", true,code));
				                items.add(new ThemeVar("var_Dmode", "Const","0",code,true));


				                break;

				              case "Fortis Flieger Professional 2in1":
				                items.add(new ThemeVar("var_tex", "Style", FaceUtils.getString(R.string.texture),code));
				                items.add(new ThemeVar("var_chrono", "StyleBoolean", FaceUtils.getString(R.string.chrono),code));
				                items.add(new ThemeVar("var_color1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_dim", "Const","1",code,true));


				                break;

				              case "Fortis Flieger Professional 2in1 blue/orange df":
				                items.add(new ThemeVar("var_tex", "Style", FaceUtils.getString(R.string.texture),code));
				                items.add(new ThemeVar("var_chrono", "StyleBoolean", FaceUtils.getString(R.string.chrono),code));
				                items.add(new ThemeVar("var_color1", "ScriptVar", FaceUtils.getString(R.string.color1),code));
				                items.add(new ThemeVar("var_colorb", "ScriptVar", FaceUtils.getString(R.string.color2),code));

				                items.add(new ThemeVar("var_dim", "Const","-1",code,true));
				                items.add(new ThemeVar("var_big", true,code));


				                break;

				              case "Ulysse Nardin Freakwing":
				                items.add(new ThemeVar("tweens.Scale", "MultiVal", "1;1.24", FaceUtils.getString(R.string.size),code));

				                break;

				              case "Anonochron Bully LP Mk. IX":
				                items.add(new ThemeVar("var_CurrTheme[\"brightday\"]", "AnonoStyle", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_ShowBez", "MultiStates", "1;2", FaceUtils.getString(R.string.markers),code));
				                items.add(new ThemeVar("tweens.Scale", "MultiVal", "1.03;1.12;0.80", FaceUtils.getString(R.string.size),code));
				                items.add(new ThemeVar("var_MaxOverride", "ConstBoolean", "false",code,true));
				                items.add(new ThemeVar("tweens.BezelRotation", "ConstVal", "0",code,true));
				                items.add(new ThemeVar("tweens.TextOpacity", "ConstVal", "0",code,true));

				                items.add(new ThemeVar("AnonoColors", "AnonoColors", FaceUtils.getString(R.string.colors),code));

				                // Evaluated through replaceExpressions: with tweens.Scale at 0.80
				                // the first and-chain holds and the value is 100; with 1.03 the
				                // comparison fails and the trailing 0 is used.
				                items.add(new ThemeVar("tweens.BezelOpacity", "Expression", "tweens.Scale == 0.80 and 100 or 0",code,true));
				                break;

				              case "Anonochron Basic LP Mk. IX - test":

				                items.add(new ThemeVar("var_CurrTheme[\"brightday\"]", "AnonoStyle", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_Variant", "Style",FaceUtils.getString(R.string.style), code));
				                items.add(new ThemeVar("tweens.Scale", "MultiVal", "0.98;1.09", FaceUtils.getString(R.string.size),code));
				                items.add(new ThemeVar("var_MaxOverride", "ConstBoolean", "false",code,true));
				                items.add(new ThemeVar("tweens.BezelRotation", "ConstVal", "0",code,true));
				                items.add(new ThemeVar("AnonoColors", "AnonoColors", FaceUtils.getString(R.string.colors),code));

				                break;

				              case "Archimede Flieger A LP Mk. IX":

				                items.add(new ThemeVar("var_CurrTheme[\"brightday\"]", "AnonoStyle", FaceUtils.getString(R.string.style),code));
				                items.add(new ThemeVar("var_Variant", "Style",FaceUtils.getString(R.string.style), code));
				                items.add(new ThemeVar("tweens.Scale", "MultiVal", "0.97;1.02", FaceUtils.getString(R.string.size),code));
				                items.add(new ThemeVar("var_MaxOverride", "ConstBoolean", "false",code,true));
				                items.add(new ThemeVar("tweens.BezelRotation", "ConstVal", "0",code,true));
				                items.add(new ThemeVar("AnonoColors", "AnonoColors", FaceUtils.getString(R.string.colors),code));

				                break;


				              default:
				                break;
				            }

		} else {

			// Each pair becomes a ConstVal item named by its tag and holding its data.
			for (TagPair el : smartFace.getItems()) {
				FaceUtils.log(logTag, "configure " + el.getTag(), el.getData());
				items.add(new ThemeVar(el.getTag(), "ConstVal", el.getData(),code,true));

			}
		}

	}

	/**
	 * Formats the current time with the default locale and time zone; pattern hh at 15:07 gives
	 * 03.
	 */
	private String formatDate(String pattern) {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = new Date();
		date.setTime(System.currentTimeMillis());

		return dateFormat.format(date);
	}

	// Replaces watch tokens with current values or sample data for the preview
	private String resolveTokens(String input) {

		String exp = input;


		// The fixed conditional strings below are reduced to their var_func1 == 1 branch, with the
		// two seconds digits replaced by the fixed digits 3 and 6, so these strings are never run
		// through evaluate.
		if (input.contains("var_func1 == 1 and \"{ddw} {dn}-{ddz}\" or var_func1 == 2 and \"Stopwatch\" or var_func1 == 3 and \"Weather\"")) {
			exp = "{ddw} {dn}-{ddz}";
		}



		if (exp.contains("var_func1 == 1 and \"\" or var_func1 == 2 and \"\" or var_func1 == 3 and \"{wl}\"")) {
			exp = "";
		}



		if (exp.contains("var_func1 == 1 and \"{dhz}\" or var_func1 == 2 and \"{swh}\" or var_func1 == 3 and \"{wtl}\"")) {
			exp = "{dhz}";
		}
		if (exp.contains("var_func1 == 1 and \":\" or var_func1 == 2 and \":\" or var_func1 == 3 and \"-\"")) {
			exp = ":";
		}

		if (exp.contains("var_func1 == 1 and \"{dmz}\" or var_func1 == 2 and \"{swm}\" or var_func1 == 3 and \"{wth}\"")) {
			FaceUtils.log(logTag, "{dmz}", "{dmz}");

			exp = "{dmz}".replace("{dmz}", formatDate("mm"));
			FaceUtils.log(logTag, "{dmz}2", exp);
		}

		if (exp.contains("var_func1 == 1 and \"{da}\" or var_func1 == 2 and \"\" or var_func1 == 3 and \"     Low  High\"")) {
			exp = "{da}";
		}


		if (exp.contains("var_func1 == 1 and string.sub({dsz},0,1) or var_func1 == 2 and string.sub({sws},0,1) or var_func1 == 3 and \"\"")) {

			exp = "3";
		}
		if (exp.contains("var_func1 == 1 and string.sub({dsz},2,2) or var_func1 == 2 and string.sub({sws},2,2) or var_func1 == 3 and \"\"")) {

			exp = "6";
		}

		if (exp.contains("var_func1 == 1 and \"{wt}\" or var_func1 == 2 and \"{dhz}\" or var_func1 == 3 and \"{dhz}\"")) {

			exp = "{wt}";
		}
		if (exp.contains("var_func1 == 1 and \"{wm}\" or var_func1 == 2 and \"{dmz}\" or var_func1 == 3 and \"{dmz}\"")) {

			exp = "{wm}";
		}

		if (exp.contains("var_func1 == 1 and \"\" or var_func1 == 2 and \"\" or var_func1 == 3 and \"\"")) {

			exp = "";
		}
		// Lua math names are renamed to sin, cos, tan and toRadians before computeExpression sees
		// the text.
		if (exp.contains("math.sin")) {
			exp = exp.replace("math.sin", "sin");
		}
		if (exp.contains("math.cos")) {
			exp = exp.replace("math.cos", "cos");
		}

		if (exp.contains("math.rad")) {
			exp = exp.replace("math.rad", "toRadians");
		}
		if (exp.contains("math.tan")) {
			exp = exp.replace("math.tan", "tan");
		}

		// Tokens inside longer text are replaced by formatted parts of the current time; at 9:05
		// {dm} gives 5 and {dmz} gives 05.
		if (exp.contains("{dm}")) {
			exp = exp.replace("{dm}", formatDate("m"));
		}

		if (exp.contains("{dmz}")) {
			exp = exp.replace("{dmz}", formatDate("mm"));
		}

		if (exp.contains("{ds}")) {
			exp = exp.replace("{ds}", formatDate("s"));
		}

		if (exp.contains("{dsz}")) {
			exp = exp.replace("{dsz}", formatDate("ss"));
		}
		if (exp.contains("{da}")) {
			exp = exp.replace("{da}", formatDate("a"));
		}
		if (exp.contains("{dh11z")) {
			exp = exp.replace("{dh11z}", formatDate("hh"));
		}
		if (exp.contains("{ddw}")) {
			exp = exp.replace("{ddw}", formatDate("EEE"));
		}
		if (exp.contains("{dn}")) {
			exp = exp.replace("{dn}", formatDate("M"));
		}
		if (exp.contains("{ddz}")) {
			exp = exp.replace("{ddz}", formatDate("dd"));
		}
		if (exp.contains("{dd}")) {
			exp = exp.replace("{dd}", formatDate("d"));
		}
		if (exp.contains("{dhz}")) {
			exp = exp.replace("{dhz}", formatDate("hh"));
		}

		if (exp.contains("{bl}")) {
			exp = exp.replace("{bl}", FaceUtils.batteryLevelText());
		}

		if (exp.contains("{ddw0}")) {
			exp = exp.replace("{ddw0}", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
		}

		// {wt} and {wm} are replaced by 13 and C on every call, whatever else the text holds.
		exp = exp.replace("{wt}", "13");
		exp = exp.replace("{wm}", "C");


		// Exact-match tokens test the original input, not exp, and overwrite everything computed
		// above; {dh24} at 00:30 gives 24, because pattern k counts hours 1 to 24.
		if (input.equals("{dmz}")) exp = formatDate("mm");
		if (input.equals("{ds}")) exp = formatDate("s");
		if (input.equals("{dsz}")) exp = formatDate("ss");
		if (input.equals("{da}")) exp = formatDate("a");
		if (input.equals("{dh11z}")) exp = formatDate("hh");
		if (input.equals("{dh}")) exp = formatDate("h");
		if (input.equals("{dh11}")) exp = formatDate("h");
		if (input.equals("{dh24}")) exp = formatDate("k");
		if (input.equals("{dh23}")) exp = formatDate("H");
		if (input.equals("{dhz}")) exp = formatDate("hh");
		if (input.equals("{dh11z}")) exp = formatDate("hh");
		if (input.equals("{dh24z}")) exp = formatDate("kk");
		if (input.equals("{dh23z}")) exp = formatDate("HH");
		if (input.equals("{dyy}")) exp = formatDate("yyyy");
		if (input.equals("{dy}")) exp = formatDate("yy");
		if (input.equals("{dn}")) exp = formatDate("M");
		if (input.equals("{dnn}")) exp = formatDate("MM");
		if (input.equals("{dnnn}")) exp = formatDate("MMM");
		if (input.equals("{dnnnn}")) exp = formatDate("MMMM");


		if (input.equals("DW")) exp = formatDate("W");
		if (input.equals("Dw")) exp = formatDate("w");
		if (input.equals("DD")) exp = formatDate("D");
		if (input.equals("{dd}")) exp = formatDate("d");
		if (input.equals("{ddz}")) exp = formatDate("dd");
		if (input.equals("{ddw2}")) exp = formatDate("EE");
		if (input.equals("{ddw}")) exp = formatDate("EEE");
		if (input.equals("{ddww}")) exp = formatDate("EEEE");
		if (input.equals("DF")) exp = formatDate("F");
		if (input.equals("Da")) exp = formatDate("a");
		if (input.equals("Dh")) exp = formatDate("h");
		if (input.equals("Dk")) exp = formatDate("k");
		if (input.equals("DH")) exp = formatDate("H");
		if (input.equals("DK")) exp = formatDate("K");
		if (input.equals("DHZ")) exp = formatDate("HH");
		if (input.equals("DkZ")) exp = formatDate("kk");
		if (input.equals("DKZ")) exp = formatDate("H");
		if (input.equals("DhZ")) exp = formatDate("hh");


		// Angle tokens use the hours, minutes and seconds fields; hours 6 gives DhoT 6/12*360-90 =
		// 90.0 and DWFK 180.0.
		if (input.equals("DhoT")) exp = String.valueOf(this.hours / 12 * 360f - 90f);
		if (input.equals("DhoTb")) exp = String.valueOf(this.hours / 12 * 180f - 90f);
		if (input.equals("DWFK")) exp = String.valueOf(this.hours / 12 * 360f);
		if (input.equals("DWFKS")) exp = String.valueOf(this.hours / 12 * 360f);
		if (input.equals("DWFH")) exp = String.valueOf(this.hours / 12 * 180f);

		// Hours spelled out through numberToText; pattern k gives 1 to 24 and h gives 1 to 12.
		if (input.equals("{dh24t}")) exp = FaceUtils.numberToText(Integer.parseInt(formatDate("k")));
		if (input.equals("{dht}")) exp = FaceUtils.numberToText(Integer.parseInt(formatDate("h")));




		if (input.equals("Dm")) exp = formatDate("m");
		if (input.equals("DmZ")) exp = formatDate("mm");
		if (input.equals("DmoT")) exp = String.valueOf(this.minutes / 60 * 360f - 90f);
		if (input.equals("DWFM")) exp = String.valueOf(this.minutes / 60 * 360f);
		if (input.equals("DWFMS")) exp = String.valueOf(this.minutes / 60 * 360f);
		if (input.equals("DmT")) exp = FaceUtils.numberToText(Integer.parseInt(formatDate("m")));
		// Integer division keeps only the tens: minute 47 gives numberToText(40).
		if (input.equals("DmMT")) exp = FaceUtils.numberToText(Integer.parseInt(formatDate("m")) / 10 * 10);
		// Minute 47 gives ten 4 and remainder 7, hence numberToText(40); minute 40 leaves
		// remainder 0 and gives the empty string.
		if (input.equals("DmST")) {
			int ten = (Integer.parseInt(formatDate("m")) / 10);
			if (Integer.parseInt(formatDate("m")) - (ten * 10) != 0) {
				exp = FaceUtils.numberToText(ten * 10);
			} else {
				exp = "";
			}
		}

		if (input.equals("Ds")) exp = formatDate("s");
		if (input.equals("DsZ")) exp = formatDate("ss");
		if (input.equals("DseT")) exp = String.valueOf(this.seconds - 90f);
		// Seconds times 6 degrees: second 15 gives 90.0.
		if (input.equals("DWFS")) {
			Calendar calendar = Calendar.getInstance();
			exp = String.valueOf(calendar.get(Calendar.SECOND) * 6f);

		}

		// Adds the millisecond fraction so the angle moves between seconds: 15 s and 500 ms give
		// 6*(15+0.5) = 93.0.
		if (input.equals("DWFSS")) {

			Calendar calendar = Calendar.getInstance();
			int millis = calendar.get(Calendar.MILLISECOND);
			float secondFraction = (float) millis / 1000;

			exp = String.valueOf(6f * (calendar.get(Calendar.SECOND) + secondFraction));

		}

		if (input.equals("{blp}")) {

			exp = FaceUtils.getBatteryLevel(context) + "%";
		}

		if (input.equals("{bl}")) {

			exp = FaceUtils.getBatteryLevel(context);
		}

		if (input.equals("{btcd}")) {
			exp = String.valueOf(FaceUtils.getBatteryTemperatureCelsius(context)) + "°C";
		}

		if (input.equals("{btc}")) {
			exp = String.valueOf(FaceUtils.getBatteryTemperatureCelsius(context));
		}
		if (input.equals("{btfd}")) {
			exp = String.valueOf(FaceUtils.getBatteryTemperatureFahrenheit(context)) + "°F";
		}
		if (input.equals("{btf}")) {
			exp = String.valueOf(FaceUtils.getBatteryTemperatureFahrenheit(context));
		}




		if (input.equals("Dz")) {
			exp = FaceUtils.getTimeZoneShortName(context);
		}

		if (input.equals("Dzzzz")) {
			exp = FaceUtils.getTimeZoneLongName(context);

		}




		// Preference tempunits at 0 gives F; any other stored value gives C.
		if (input.equals("WM")) {
				String tempUnits = FaceUtils.getPreference(context, "tempunits", "0");
				if (tempUnits.equals("0")) {
					exp = "F";
				} else {
					exp = "C";
				}
		}

		// sample weather and sensor values for the preview
		exp = exp.replace("{wtd}","9°C");
		exp = exp.replace("{wct}","Sunny");
		exp = exp.replace("{wl}","Paris");
		exp = exp.replace("{wth}","19");
		exp = exp.replace("{wth}","7°C");

		exp = exp.replace("{sax}","0");
		exp = exp.replace("{say}","0");

		exp = exp.replace("{drh}","315");
		exp = exp.replace("{drm}","45");
		exp = exp.replace("{drss}","155");
		exp = exp.replace("tweens.sec","155");
		// {atyre} becomes 1 or -1, the true and false values that the evaluation methods work
		// with.
		if(FaceUtils.isAtyreEnabled(context)) {
			exp = exp.replace("{atyre}","1");
		}else {
			exp = exp.replace("{atyre}","-1");
		}


		// One pair of surrounding double quotes is removed, so "Stopwatch" becomes Stopwatch.
		if ((exp.startsWith("\"") & exp.endsWith("\""))) {
			exp = exp.substring(1, exp.length() - 1);
		}
		

		return exp;
	}
	/**
	 * Substitutes the evaluated value of every Expression item whose prefix occurs in the text.
	 * evaluate calls back into this method, so an Expression must not refer to its own prefix,
	 * directly or through another Expression. logTag is switched for BezelOpacity text and
	 * restored before returning.
	 */
	private String replaceExpressions(String val2) {

		String finalResult = val2;
		String oldtag = logTag;
		if (val2.contains("tweens.BezelOpacity")) {
			logTag = "replaceItemVarExpressions";
		}

		FaceUtils.log(logTag, "expression", val2);


				for (ThemeVar var : this.items) {

					if (var.type.equals("Expression")) {
						if ((finalResult).contains(var.prefix)) {
							String origin = var.prefix;

							String exp =var.getRawValue();
							String newres = evaluate(exp);
							FaceUtils.log(logTag, "newres", newres);



							finalResult = finalResult.replace(origin, newres);


						}
					}
				}
				FaceUtils.log(logTag, "replaceItemVarExpressions result", finalResult);


		logTag = oldtag;

		return finalResult;
	}

	// Evaluates "cond and value or cond and value ..." chains
	private String evaluate(String expression) {

		String result = "";
		if (expression.contains("var_face")) {
			logTag = "var_face";
		}



		if ((expression != null) && !expression.equals("") ) {

			expression = replaceExpressions(expression);
			// Alternatives are scanned left to right. The first and-chain whose terms all hold
			// stops the scan with its value; a plain alternative sets the result but does not stop
			// it, so a later one replaces it. For tweens.Scale == 0.80 and 100 or 0 the result is
			// 100 when the scale is 0.80, else 0.
			if (expression.contains(" or ")) {

				String parts[] = FaceUtils.split(expression, " or ");
				Boolean finished = false;
				for (int i = 0; (i < parts.length) & !finished; i++) {

					if (parts[i].contains(" and ")) {
						String aresult = evaluateAnd(parts[i]);

						if (!aresult.equals("-1")) {
							finished = true;
							result = evaluateValue(aresult);

						}

					} else {
						result = evaluateValue(parts[i]);
					}
				}

			} else {

				// A lone and-chain that fails leaves the result as the empty string.
				if (expression.contains(" and ")) {
					String aresult = evaluateAnd(expression);
					if (!aresult.equals("-1")) {
						result = evaluateValue(aresult);
					}

				} else {

					result = evaluateValue(expression);
				}
			}
		}

		return result;
	}

	/**
	 * Returns -1 when the evaluated text is not an integer string, so 12.5 gives -1 just as a
	 * failure does.
	 */
	private int evaluateInt(String expression) {

		expression = evaluate(expression);
		int result = -1;
		try {
			result = Integer.parseInt(expression);

		} catch (Exception e) {
			FaceUtils.log(logTag, "Exception", e.toString());
		}

		return result;
	}


	/**
	 * Terms are checked in order: a term giving -1 stops with -1, a comparison that holds gives 1
	 * and leaves the result alone, and any other term sets the result to its value. For var_x == 2
	 * and 100 with var_x at 2 the result is 100; when every term is a comparison that holds, the
	 * result is empty. A term whose own value is -1 counts as failed.
	 */
	private String evaluateAnd(String expression) {

		String result = "";

		String parts[] = FaceUtils.split(expression, " and ");

		Boolean condition = true;

		for (int i = 0; (i < parts.length) & condition; i++) {

			String partresult = evaluateTerm(parts[i]);

			if (partresult.equals("-1")) {

				condition = false;
				result = "-1";
			} else {
				if (!partresult.equals("1")) {
					result = evaluateValue(partresult);
				}
			}
		}

		return result;

	}

	// Returns "1" when a comparison holds, "-1" when it fails, otherwise the term's value
	private String evaluateTerm(String expression) {
		// One pair of enclosing parentheses is removed before the operator is looked for.
		if (expression.startsWith("(") & expression.endsWith(")")) {
			expression = expression.substring(1, expression.length() - 1);
		}
		String result = "1";

		// Operators are tested in the order ==, <=, <, >=, >, so a <= 3 is not read as a plain <.
		if (expression.contains("==")) {
			String left = leftOperand(expression);
			String right = rightOperand(expression);

			FaceUtils.log(logTag, "ExpressionValue2 left", left);
			FaceUtils.log(logTag, "ExpressionValue2 right", right);

			FaceUtils.logValue(logTag, "ExpressionValue2 getVarVal(left) $$$$$$$$$", getVarFloat(left).floatValue());

			// == compares the left item's value with a literal float on the right; a right side
			// that is not a number makes the test fail.
			try {
				FaceUtils.logValue(logTag, "ExpressionValue2 parseFloat", Float.parseFloat(right));

				if (getVarFloat(left) != Float.parseFloat(right)) {
					result = "-1";
				}
			} catch (Exception e) {

				result = "-1";
				FaceUtils.log(logTag, "ExpressionValue2 Exception", e.toString());
			}

		} else if (expression.contains("<=")) {
			String left = leftOperand(expression);
			String right = rightOperand(expression);

			FaceUtils.log(logTag, "ExpressionValue left", left);
			FaceUtils.log(logTag, "ExpressionValue right", right);

			// Relational tests compare against evaluateColorOrInt, which resolves a literal or an
			// item value and gives -1 when neither matches.
			if (!(getVarFloat(left) <= this.evaluateColorOrInt(right, false))) {
				result = "-1";
			}
		} else if (expression.contains("<")) {
			String left = leftOperand(expression);
			String right = rightOperand(expression);

			FaceUtils.log(logTag, "ExpressionValue left", left);
			FaceUtils.log(logTag, "ExpressionValue right", right);

			if (!(getVarFloat(left) < this.evaluateColorOrInt(right, false))) {
				result = "-1";
			}

		} else if (expression.contains(">=")) {
			String left = leftOperand(expression);
			String right = rightOperand(expression);

			if (!(getVarFloat(left) >= this.evaluateColorOrInt(right, false))) {
				result = "-1";
			}

		} else if (expression.contains(">")) {
			String left = leftOperand(expression);
			String right = rightOperand(expression);

			if (!(getVarFloat(left) > this.evaluateColorOrInt(right, false))) {
				result = "-1";
			}

		} else {
			result = evaluateValue(expression);
		}

		FaceUtils.log(logTag, "ExpressionValue *********************** result " + expression, result);
		return result;
	}

	/**
	 * Empty string when no item has this prefix.
	 */
	private String getVarText(String expression) {

		String varval = "";
		ThemeVar varitem = findItem(expression);

		if (varitem!= null) {

			varval = varitem.getSelectedValue();


		}

		return varval;
	}

	/**
	 * Returns -11 when no item matches or its value is not a float, so comparisons still run; an
	 * unknown name with < 0 holds.
	 */
	private Float getVarFloat(String expression) {

		Float varval = -11f;
		ThemeVar varitem = findItem(expression);

		if (varitem != null) {
			try {
				String text = varitem.getSelectedValue();
				FaceUtils.log(logTag, "getVarVal " + expression, text);

				varval = Float.parseFloat(text);
			} catch (Exception e) {
				varval = -11f;
			}

		}

		return varval;
	}

	/**
	 * Text before the first <, else before >, else before =; var_a >= 3 gives var_a, and var_a ==
	 * 1 gives var_a.
	 */
	private String leftOperand(String expression) {

		int pos = expression.indexOf("<");
		if (pos == -1) {
			pos = expression.indexOf(">");
		}
		if (pos == -1) {
			pos = expression.indexOf("=");
		}

		return expression.substring(0, pos).trim();
	}

	/**
	 * Text after the last =, else after > or <; var_a >= 3 gives 3, and var_a < 5 gives 5.
	 */
	private String rightOperand(String expression) {

		int pos = expression.lastIndexOf("=");
		if (pos == -1) {
			pos = expression.indexOf(">");
		}
		if (pos == -1) {
			pos = expression.indexOf("<");
		}
		return expression.substring(pos + 1).trim();
	}

	// Computes arithmetic expressions with the numeric item values; returns the input unchanged on failure
	private String computeExpression(String expression) {
		ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();

		// DoubleVal, MultiVal and ConstVal items become variables named by their prefix; their
		// selected values must parse as floats.
		for (ThemeVar var : this.items) {

			if ((var.type.equals("DoubleVal")) | (var.type.equals("MultiVal")) | (var.type.equals("ConstVal"))) {
				expressionEvaluator.setVariable(var.prefix, Float.parseFloat(var.getSelectedValue()));
			}
		}

		Double result = 0.0;
		// Spaces are removed, and a leading minus or a *- becomes one negation applied after
		// evaluation: -3*2.5 is computed as 3*2.5 = 7.5, truncated to 7 and returned as -7, and
		// 10*-2 gives -20.
		String sum = expression.replace(" ", "");

		boolean negative = sum.startsWith("-");

		if (negative) {
			sum = sum.substring(1);
		}

		if (sum.contains("*-")) {
			sum = sum.replace("*-", "*");
			negative = true;
		}
		FaceUtils.log(logTag, "exp", sum);

		try {

			// The result is truncated to an int, so 12.6 becomes 12.
			result = Double.valueOf(expressionEvaluator.evaluate(sum));
			int val = result.intValue();
			if (negative) {
				val = -val;
			}
			expression = String.valueOf(val);
		} catch (ArithmeticException ex) {
		}

		return expression;

	}



	/**
	 * Theme name read once from the AnonoStyle item by getCurrentTheme; nothing in this class
	 * clears it, so a later change to that item is not seen by this object.
	 */
	String currentTheme = "";

	private String getCurrentTheme() {
		if (currentTheme.equals("")) {
			currentTheme = this.getVarText("var_CurrTheme[\"brightday\"]");
		}

		return currentTheme;
	}


	/**
	 * Reads the script once and keeps it; an empty read is retried on the next call.
	 */
	public String getFileContent() {
		if (cachedFile.equals("")) {
			cachedFile = FaceUtils.readScript(this.code);
		}

		return cachedFile;
	}

	/**
	 * Reads the value assigned to var_Theme[name][theme] for the current theme, accepting = right
	 * after the closing bracket or after one space. The rest of that line is trimmed and loses one
	 * pair of double and then single quotes, so = 'aa11bb' gives aa11bb; getAnonoColorIfModified
	 * then swaps in any colour the user changed.
	 */
	private String getAnnonoVarVal(String varname) {
		String oldTag = logTag;
		logTag = "getAnnonoVarVal";

		FaceUtils.log(logTag, "getAnnonoVarVal", varname);

		String currtheme = getCurrentTheme();

		FaceUtils.log(logTag, "currenttheme", currtheme);


			String watchText = getFileContent();
			String incomplete = "var_Theme[\"" + varname + "\"][\"" + currtheme + "\"]=";
			int ini = incomplete.length();
			int indexini = watchText.indexOf(incomplete);

			if (indexini == -1) {
				incomplete = "var_Theme[\"" + varname + "\"][\"" + currtheme + "\"] =";
				ini = incomplete.length();
				indexini = watchText.indexOf(incomplete);
			}



			String data = watchText.substring(indexini + ini);

			int index = data.indexOf("\n");

			String value;

			if (index != -1) {
				value = data.substring(0, index);

			} else {
				value = data;
			}
			value = value.trim();

			if ((value.startsWith("\"") & value.endsWith("\""))) {
				value = value.substring(1, value.length() - 1);
			}

			if ((value.startsWith("'") & value.endsWith("'"))) {
				value = value.substring(1, value.length() - 1);
			}

			FaceUtils.log(logTag, "getAnnonoVarVal data2", value);
			String result = getAnonoColorIfModified(currtheme, value);
			logTag = oldTag;
			return result;

	}

	/**
	 * Only colour values are mapped: when the AnonoColors item's value for the theme mentions the
	 * colour, getValueByPrefix supplies its replacement, and an empty replacement keeps the
	 * original.
	 */
	private String getAnonoColorIfModified(String currtheme, String color) {
		FaceUtils.logValue(logTag, "getAnonoColorifModified H.isColor(color)", FaceUtils.isColor(color));

		if (FaceUtils.isColor(color)) {
			ThemeVar itemVar = this.findItem("AnonoColors");
			FaceUtils.logValue(logTag, "getAnonoColorifModified itemVar!= null", itemVar != null);
			FaceUtils.log(logTag, "getAnonoColorifModified color", color);
			if (itemVar != null) {

				String itemExp = itemVar.getThemeValue(currtheme);
				if (itemExp.contains(color)) {

					String realColor = itemVar.getValueByPrefix(color);

					if (!realColor.equals("")) {
						color = realColor;
					}
				}
			}
		}
		return color;
	}

	/**
	 * Takes the text between the first and last double quote, so var_getsetting("x") gives x, and
	 * reads that theme variable; the text must hold two double quotes.
	 */
	private String readQuotedThemeVar(String theme) {

		theme = theme.substring(theme.indexOf("\"") + 1, theme.lastIndexOf("\""));
		theme = getAnnonoVarVal(theme);

		return theme;
	}

	/**
	 * Empty input yields -1, the false value. Otherwise tokens are resolved, var_getsetting calls
	 * read a theme variable, and any other text is tried as arithmetic; if that leaves it
	 * unchanged, numbers and colours come back as they are and other text is matched against the
	 * items.
	 */
	private String evaluateValue(String expression) {

		String result = "";

		FaceUtils.log(logTag, "getExpressionValueString expressionini", expression);

		String rawValue = "";

		if ((expression != null) && !expression.equals("")) {
			expression = resolveTokens(expression);

			if (expression.startsWith("var_getsetting")) {
				result = readQuotedThemeVar(expression);

			} else {

				result = computeExpression(expression);

				if (result.equals(expression)) {

					if (FaceUtils.isNumeric(expression)) {

						result = expression;
					} else {

						if (!FaceUtils.isColor(expression)) {



								// The first item whose prefix occurs anywhere in the text decides,
								// so item order matters when one prefix contains another; value
								// items return their raw value, and boolean items return 1 or -1,
								// flipped when the text holds "not ".
								for (ThemeVar var : this.items) {
									if (var.type.equals("ScriptVar")|var.type.equals("DoubleVal")|var.type.equals("MultiVal")|var.type.equals("MultiStates")) {
										if ((expression).contains(var.prefix)) {

											if (!usedVars.contains(var.prefix)) {
												usedVars += var.prefix;
											}

											rawValue = var.getRawValue().trim();

											return rawValue;

										}
									} else if (var.type.equals("StyleBoolean")|(var.type.equals("ConstBoolean")) ) {
										if ((expression).contains(var.prefix)) {

											Boolean status = (var.getRawValue()).trim().equals("1");

											if (expression.contains("not ")) {

												status = !status;

											}
											if (!status) {
												result = "-1";
											} else {
												result = "1";
											}

											return result;

										}
									}
								}
								FaceUtils.log(logTag, "getExpressionValueString expression final", expression);
								// With no matching item, the text is returned after a second token
								// pass.
								expression = resolveTokens(expression);

								result = expression;

							}
						}
					}
				}
		} else {
			result = "-1";
		}

		return result;
	}

	/**
	 * Prefixes looked up during evaluation, joined without separators; a prefix is appended only
	 * when the string does not already contain it.
	 */
	String usedVars = "";

	/**
	 * Resolves a literal number or an item's value, with no conditional evaluation.
	 */
	private int evaluateNumber(String val) {
		return this.evaluateColorOrInt(val, false);
	}

	/**
	 * Takes the expression literally: a colour becomes an ARGB int when color is true, an integer
	 * literal is parsed, and otherwise the first value or boolean item whose prefix occurs
	 * decides. -1 means no match, which as a colour is opaque white; for var_clr1 holding ff0000
	 * with color true the result is 0xFFFF0000.
	 */
	private int evaluateColorOrInt(String expression, Boolean color) {

		int result = -1;

		if ((expression != null) && !expression.equals("")) {

			if ((color) && FaceUtils.isColor(expression)) {

				if (!expression.startsWith("#")) {
					expression = "#" + expression;
				}

				result = Color.parseColor(expression);
			} else if (FaceUtils.isNumeric(expression)) {

				result = Integer.parseInt(expression);

			} else {

				for (ThemeVar var : this.items) {
					if (var.type.equals("ScriptVar")|var.type.equals("MultiVal")|var.type.equals("DoubleVal")) {
						if ((expression).contains(var.prefix)) {

							if (!usedVars.contains(var.prefix)) {
								usedVars += var.prefix;
							}

							String rawValue = var.getRawValue().trim();

							if (color && FaceUtils.isColor(rawValue)) {

								if (!rawValue.startsWith("#")) {
									rawValue = "#" + rawValue;
								}

								result = Color.parseColor(rawValue);
								return result;

							} else if (FaceUtils.isNumeric(rawValue)) {

								result = Integer.parseInt(rawValue);
								return result;

							}

						}

					} else if (var.type.equals("StyleBoolean") |var.type.equals("ConstBoolean")) {
						if ((expression).contains(var.prefix)) {

							Boolean status = (var.getRawValue()).trim().equals("1");

							if (expression.contains(" not ")) {

								status = !status;

							}
							if (!status) {

								result = -1;
							} else {
								result = 1;
							}
							return result;

						}
					}
				}
			}

		}
		return result;
	}

	/**
	 * Returns null for empty text, which renderPreview treats as nothing to draw. Otherwise it
	 * measures the text with the element's colour, font, skew and size, and draws it at the bottom
	 * of a bitmap bounds.width()+bounds.left wide and bounds.bottom+bounds.height() high.
	 */
	public Bitmap drawText(FaceElement el, String text) {

		Bitmap bmp = null;
		if (text.equals("")) {
			return bmp;
		}

		Rect bounds = new Rect();
		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mTextPaint.setColor(this.getColorValue(el.color));

		if (!el.skew.equals("0")) {
			// Skew 20 on a 512 canvas gives -20/512*10, about -0.39.
			mTextPaint.setTextSkewX(-Float.valueOf((Float.parseFloat(el.skew)) / this.canvasSize * 10));
		}
		Typeface face = FaceUtils.getTypeface(el.font);

		mTextPaint.setTypeface(face);
		// Size 20 becomes 25 after the 1.25 factor and the int cast.
		float fontsize = (int) (this.getFontSize(el.textSize) * 1.25f);

		mTextPaint.setTextSize(fontsize);

		mTextPaint.getTextBounds(text, 0, text.length(), bounds);

		float w = mTextPaint.measureText(text);
		int h = bounds.bottom + bounds.height();
		int offy = bounds.left;

		bmp = Bitmap.createBitmap(bounds.width() + offy, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);

		canvas.drawText(text, 0, h, mTextPaint);

		return bmp;
	}

	public Bitmap drawTextElement(FaceElement el) {

		String text = this.getElementText(el);

		return drawText(el, text);
	}

	/**
	 * uc upper-cases with the default locale; every other case mode keeps the text as evaluated.
	 */
	public String getElementText(FaceElement el) {
		String text = this.evaluate(el.text);
		if (el.caseMode.equals("uc")) {
			return text.toUpperCase();
		} else {
			return text;
		}
	}

	/**
	 * Rotates about the bitmap origin; Bitmap.createBitmap sizes the result to the rotated bounds,
	 * so a 45-degree turn gives a larger bitmap.
	 */
	public Bitmap rotateBitmap(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

	}

	public Bitmap drawTextRing(FaceElement el) {
		Bitmap textring = null;

		// ringType has the form start-end, and only the number after the dash is used.
		String currentType = el.ringType;
		int pos = currentType.indexOf("-");
		// A ring of names, such as "I-XII", draws nothing here.
		if (pos == -1 || !FaceUtils.isNumeric(currentType.substring(pos + 1).trim())) {
			return textring;
		}
		// Labels listed in hideText are skipped by exact string match, so 15,45 hides 15 and 45,
		// while 15, 45 leaves 45 shown.
		String skips[] = el.hideText.split(",");

		int range = Integer.parseInt(currentType.substring(pos + 1).trim());

		int showevery = this.evaluateNumber(el.showEvery);
		// With ringType 1-60 and showEvery 5 there are 12 labels, 5 to 60, 30 degrees apart;
		// showEvery must resolve to a non-zero number, or the integer division throws.
		range = range / showevery;
		float angledivide = 360f / range;

		int radius = this.evaluateColorOrInt(el.radius, false);

		textring = Bitmap.createBitmap(this.canvasSize, this.canvasSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(textring);

		for (int i = 1; i < range + 1; i++) {
			String labelText = String.valueOf(i * showevery);
			Boolean omit = false;
			for (int s = 0; s < skips.length; s++) {

				if (skips[s].equals(labelText))
					omit = true;
			}

			if (!omit) {

				Bitmap labelBitmap = drawText(el, labelText);
				int labelAngle;
				switch (el.rotateMode) {

					case "ru":
						// With 12 labels, label 6 gets 180 degrees, which the check below turns
						// into 360.
						labelAngle = (((int) angledivide) * i);
						// keep labels on the lower half readable
						if ((labelAngle < 270) & (labelAngle > 90)) {
							labelAngle = labelAngle + 180;
						}

						labelBitmap = rotateBitmap(labelBitmap, labelAngle);

						break;

					default:

						break;
				}




				int height = labelBitmap.getHeight();
				int width = labelBitmap.getWidth();
				float halfText = 0;

				// halfText is 0, so each label's centre sits on the radius.
				float postranslatey = (radius - halfText);

				// Subtracting 90 degrees puts the last label, i = range, at the top and label 3 of
				// 12 at the right.
				float unitX = (float) Math.cos(Math.toRadians(angledivide * i - 90));
				float unitY = (float) Math.sin(Math.toRadians(angledivide * i - 90));

				// The label's centre lands at the canvas centre plus radius times the unit vector.
				int xnew = (int) (unitX * postranslatey) - width / 2;
				int ynew = (int) (postranslatey * unitY) - height / 2;
				Paint paint = new Paint();

				canvas.drawBitmap(labelBitmap, (this.canvasSize / 2) + xnew, ((this.canvasSize / 2)) + ynew, paint);
			}
		}

		return textring;
	}

	/**
	 * Draws text along a circle around the canvas centre, first from the circle's start point,
	 * then turned so the text is centred at the top, or at the bottom for Down.
	 */
	public Bitmap drawTextCurved(FaceElement el) {

		Bitmap textcurved = null;

		String curvedText = this.evaluate(el.text);
		int radius = this.evaluateColorOrInt(el.radius, false);

		int percentageCurved = this.evaluateColorOrInt(el.curveAmount, false);
		// curveAmount below 100 shrinks the radius in proportion: radius 200 at 75 gives 150.
		if (percentageCurved < 100) {
			radius = (int) (radius * ((float) percentageCurved / 100));
		}

		textcurved = Bitmap.createBitmap(this.canvasSize, this.canvasSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(textcurved);
		Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int contrastColor = this.getColorValue(el.color);
		mTextPaint.setColor(contrastColor);

		if (!el.skew.equals("0")) {
			mTextPaint.setTextSkewX(-Float.valueOf((Float.parseFloat(el.skew)) / this.canvasSize * 10));
		}
		Typeface face = FaceUtils.getTypeface(el.font);

		mTextPaint.setTypeface(face);
		float fontsize = (int) (this.getFontSize(el.textSize) * 1.25f);

		mTextPaint.setTextSize(fontsize);

		Path path = new Path();

		// Down runs the path counter-clockwise and any other direction clockwise.
		if (el.curveDirection.equals("Down")) {

			path.addCircle(this.canvasSize / 2, this.canvasSize / 2, radius, Path.Direction.CCW);
		} else {
			path.addCircle(this.canvasSize / 2, this.canvasSize / 2, radius, Path.Direction.CW);
		}

		float text_width = mTextPaint.measureText(curvedText, 0, curvedText.length());
		// Arc length over radius gives the angle the text spans: width 157 on radius 150 is about
		// 60 degrees.
		float measureDegrees = Float.parseFloat(String.valueOf(Math.toDegrees(text_width / radius)));
		canvas.drawTextOnPath(curvedText, path, 0, 0, mTextPaint);

		Bitmap rotatedCurved = Bitmap.createBitmap(this.canvasSize, this.canvasSize, Bitmap.Config.ARGB_8888);
		Canvas canvasCurved = new Canvas(rotatedCurved);

		Paint paint = new Paint();

		Matrix matrix = new Matrix();

		// center the text on the top or bottom of the circle
		if (el.curveDirection.equals("Down")) {

			// The circle path starts at its rightmost point, so Up text spans 0 to 60 degrees and
			// the -90-30 turn moves it to -120 to -60, centred on the top; Down text spans 0 to
			// -60 and the 90+30 turn centres it on the bottom.
			matrix.postRotate(90 + (measureDegrees / 2), this.canvasSize / 2, this.canvasSize / 2);
		} else {
			matrix.postRotate(-90 - (measureDegrees / 2), this.canvasSize / 2, this.canvasSize / 2);
		}
		canvasCurved.drawBitmap(textcurved, matrix, paint);

		return rotatedCurved;
	}

	/**
	 * The bitmap is radius*2 square. The first marker is drawn centred at the top, then the shared
	 * matrix is turned by 360/marks around the centre before each further draw, so the marks+1
	 * draws end back at the start when 360 divides evenly, as with 12 marks at 30 degrees. marks
	 * must resolve to a non-zero number and radius to a positive one.
	 */
	public Bitmap drawMarkers(FaceElement el) {

		Bitmap bitmap = null;

		int radius = this.evaluateColorOrInt(el.radius, false);
		int marks = this.evaluateColorOrInt(el.markerCount, false);
		// Integer division: 7 marks step 51 degrees.
		int angledivide = 360 / marks;

		bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		Matrix matrix;
		Paint paint;
		paint = new Paint();
		int markerh = this.evaluateColorOrInt(el.markerHeight, false);
		int markerw = this.evaluateColorOrInt(el.markerWidth, false);

		matrix = new Matrix();
		matrix.postTranslate(radius - markerw / 2, 0);

		int color = this.getColorValue(el.color);
		Bitmap shape = this.createShape(el.shape, color, markerh, markerw);
		canvas.drawBitmap(shape, matrix, paint);

		for (int i = 0; i < marks; i++) {
			matrix.postRotate(angledivide, radius, radius);
			canvas.drawBitmap(shape, matrix, paint);
		}
		return bitmap;
	}

	public int getElementHeight(FaceElement el) {

		return this.evaluateInt(el.height);
	}

	/**
	 * Height goes through full evaluation while width is read literally by evaluateColorOrInt, so
	 * only the height may be a conditional expression.
	 */
	public Bitmap drawShape(FaceElement el) {
		Bitmap bitmap = null;

		int height = this.getElementHeight(el);
		int width = this.evaluateColorOrInt(el.width, false);

		int color = this.getColorValue(el.color);
		bitmap = this.createShape(el.shape, color, height, width);
		return bitmap;
	}

	/**
	 * Returns null when either size is -1, the unresolved value. Circle uses radius height/2 from
	 * the top-left corner, Triangle a three-sided PolygonPath with the same centre and radius, and
	 * Square fills the whole width by height; any other shape leaves the bitmap transparent.
	 */
	public Bitmap createShape(String shape, int color, int height, int width) {

		Bitmap shapeBitmap = null;
		if ((width == -1) | (height == -1)) {
			return shapeBitmap;
		}

		shapeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(shapeBitmap);
		Paint paint = new Paint();

		int num;
		switch (shape) {
			case "Circle":
				num = 0;
				break;
			case "Triangle":
				num = 1;
				break;
			case "Square":
				num = 2;
				break;
			default:
				num = -1;
				break;
		}

		switch (num) {
			case 0:


				// height/2 is integer division, so height 21 gives radius 10.
				float radiusm = height / 2;
				paint.setColor(color);

				paint.setStyle(Paint.Style.FILL);

				canvas.drawCircle(radiusm, radiusm, radiusm, paint);

				break;
			case 1:

				PolygonPath ppath = new PolygonPath();

				float radiust = height / 2;
				ppath.createPolygon(radiust, radiust, radiust, 3);
				paint.setColor(color);

				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawPath(ppath.getPath(), paint);

				break;
			case 2:
				paint.setColor(color);

				paint.setAlpha(255);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawRect(0, 0, width, height, paint);
				break;
			default:

				break;
		}
		return shapeBitmap;
	}

	public Bitmap getPreviewBitmap() {
		// Passing 9999 draws every visible element unless the face has 9999 or more of them.
		return this.renderPreview(9999);
	}

	// Draws the first visible elements, up to nummax, onto a canvasSize square bitmap
	public Bitmap renderPreview(int nummax) {
		Bitmap bmp = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		int index = 0;
		// Elements are drawn in list order, later ones over earlier ones, and only visible ones
		// count toward nummax.
		for (FaceElement el : this.getElements()) {
			if ((index < nummax) && isElementVisibleNow(el)) {
				index += 1;
				// Only selects the log tag; the element numbered nummax logs under testwatch.
				if (index < nummax) {
					logTag = "";
				}else {
					logTag = "testwatch";
				}

				FaceUtils.log(logTag, "!!!!!!!!!  index" + String.valueOf(index), el.getDescription());
				// text2 elements are drawn straight onto the canvas rather than through a layer
				// bitmap.
				if (el.type.equals("text2")) {

					String thetext = "";
					thetext = this.evaluate(el.text);

					FaceUtils.log(logTag, "thetext", thetext);
					if (!thetext.equals("")) {

						Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

						float textAngle = 0;

						if (!el.rotation.equals("")) {

							textAngle = this.evaluateInt(el.rotation);
							FaceUtils.logValue(logTag, "angle", textAngle);
						}

						// canvas.rotate turns about the canvas origin, and save/restore keeps the
						// rotation from reaching later elements.
						canvas.save();
						if (textAngle != 0) {

							canvas.rotate(textAngle);

						}

						int alpha = 255;

						try {
							// Alpha stays at 255 if the opacity expression throws.
							alpha = parsePercentAlpha(el.opacity);
						} catch (Exception e) {

						}
						FaceUtils.logValue(logTag, "opacit", alpha);

						FaceUtils.logValue(logTag, "getColor(el.color)", this.getColorValue(el.color));
						// setColor also sets alpha from the colour, so setAlpha has to follow it.
						mTextPaint.setColor(this.getColorValue(el.color));
						mTextPaint.setAlpha(alpha);
						if (!el.skew.equals("")) {
							// Here the skew is divided by canvasSize only.
							mTextPaint.setTextSkewX(-Float.parseFloat(el.skew) / canvasSize);
						}
						Typeface face = FaceUtils.getTypeface(el.font);

						mTextPaint.setTypeface(face);
						float fontsize = (int) (this.getFontSize(el.textSize) * 1.25f);

						mTextPaint.setTextSize(fontsize);

						Rect bounds = new Rect();

						mTextPaint.getTextBounds(thetext, 0, thetext.length(), bounds);

						int x = 0;
						int y = 0;
						FaceUtils.log(logTag, "el.alignment", el.alignment);
						// Positions are relative to the centre plus offset: cc with offsets 0 and
						// a 100×30 text gives x 206 and baseline 271. Alignments not listed keep x
						// and y at 0.
						switch (el.alignment) {

							case "cc":
								x = this.evalCenterOffset(this.canvasSize, el.x) - bounds.width() / 2;
								y = this.evalCenterOffset(this.canvasSize, el.y) + bounds.height() / 2;
								break;
							case "cr":
								x = this.evalCenterOffset(this.canvasSize, el.x) - bounds.right;
								y = this.evalCenterOffset(this.canvasSize, el.y) + (bounds.height() / 2);
								break;
							case "cl":
								x = this.evalCenterOffset(this.canvasSize, el.x);
								y = this.evalCenterOffset(this.canvasSize, el.y) + (bounds.height() / 2);
								break;
							case "tr":
								x = this.evalCenterOffset(this.canvasSize, el.x) - bounds.right;
								y = this.evalCenterOffset(this.canvasSize, el.y) + bounds.height();
								break;
							case "br":
								x = this.evalCenterOffset(this.canvasSize, el.x) - bounds.right;
								y = this.evalCenterOffset(this.canvasSize, el.y);
								break;

						}

						canvas.drawText(thetext, x, y, mTextPaint);

						canvas.restore();

					}

				} else if ((el.imagePath != null & el.type.equals("image") && !el.imagePath.equals(""))
						| el.type.equals("shape") | el.type.equals("text") | el.type.equals("text_curved")
						| el.type.equals("markers") | el.type.equals("text_ring")) {

					int alpha = 255;
					try {
						alpha = parsePercentAlpha(el.opacity);
					} catch (Exception e) {
						FaceUtils.log(logTag, "Exception", e.toString());
					}

					FaceUtils.logValue(logTag, "opacit", alpha);

					// Fully transparent elements are not rendered.
					if (alpha > 0) {

						Paint paint = new Paint();

						paint.setAlpha(alpha);

						Bitmap layerBitmap = null;

						// Each element type has its own renderer; a null result, such as empty
						// text, draws nothing.
						switch (el.type) {

							case "image":

								layerBitmap = FaceUtils.loadBitmap(el.imagePath);
								break;
							case "text":
								layerBitmap = drawTextElement(el);
								break;
							case "text_curved":
								layerBitmap = drawTextCurved(el);
								break;
							case "markers":
								layerBitmap = drawMarkers(el);
								break;
							case "shape":
								layerBitmap = drawShape(el);
								break;
							case "text_ring":
								layerBitmap = drawTextRing(el);
								break;

						}

						if (layerBitmap != null) {

							// LightingColorFilter multiplies each channel, so white areas take on
							// el.color. Text, markers, rings, shapes and curved text are skipped
							// because they were already drawn in el.color.
							if ((!el.color.equals("ffffff") & (!el.type.equals("text")) & (!el.type.equals("markers"))
									& (!el.type.equals("text_ring")) & (!el.type.equals("shape")) & (!el.type.equals("text_curved")))) {
								int tint = this.getColorValue(el.color);

								ColorFilter filter = new LightingColorFilter(tint, 1);
								paint.setColorFilter(filter);
							}

							float wItem = (float) layerBitmap.getWidth();
							float hItem = (float) layerBitmap.getHeight();
							float angle = 0;
							float x = 0;
							float y = 0;

							float ajustey = 0;
							// Rotation is evaluated unless the rotation text is exactly 0.
							if (!el.rotation.equals("0")) {

								angle = this.evaluateInt(el.rotation);

							}
							float sx = 1;
							float sy = 1;
							Matrix transformation = new Matrix();
							// Non-text layers are scaled to the element's evaluated width and
							// height.
							if (!el.type.equals("text")) {

								sx = this.getScaleX(wItem, el);
								sy = this.getScaleY(hItem, el);
								transformation.postScale(sx, sy);
							}

							int offsetX = this.evaluateInt(el.x);

							int offsetY = this.evaluateInt(el.y);

							// With both offsets at 0 the layer is centred whatever its alignment.
							if ((offsetY == 0) & (offsetX == 0)) {
								x = this.centerOffset(canvasSize, offsetX) - wItem / 2 * sx;
								y = this.centerOffset(canvasSize, offsetY) - hItem / 2 * sy;

							} else {
								if (el.alignment == null) {
									el.alignment = "";
								}
								// The target point is the centre plus offset: cc centres the layer
								// on it, cl and cr put its left or right edge there at mid-height,
								// tr puts its top-right corner there and br its bottom-right
								// corner. With offsets 40 and -20 and a 100×50 layer, cc gives x
								// 246 and y 211.
								switch (el.alignment) {

									case "cr":
										x = this.centerOffset(this.canvasSize, offsetX) - wItem * sx;
										y = this.centerOffset(this.canvasSize, offsetY) - hItem / 2 * sy;
										break;
									case "cl":
										x = this.centerOffset(this.canvasSize, offsetX);
										y = this.centerOffset(this.canvasSize, offsetY) - hItem / 2 * sy;
										break;
									case "tr":
										x = this.centerOffset(this.canvasSize, offsetX) - wItem * sx;
										y = this.centerOffset(this.canvasSize, offsetY) - hItem * sy * ajustey;
										break;
									case "br":
										x = this.centerOffset(this.canvasSize, offsetX) - wItem / 2 * sx * 2;
										y = this.centerOffset(this.canvasSize, offsetY) - hItem / 2 * sy * 2;
										break;
									case "cc":
									default:
										x = this.centerOffset(this.canvasSize, offsetX) - wItem / 2 * sx;
										y = this.centerOffset(this.canvasSize, offsetY) - hItem / 2 * sy;
										break;

								}
							}

							// The matrix scales first, then translates, and rotates last about the
							// scaled layer's centre in canvas coordinates, so the layer turns in
							// place.
							transformation.postTranslate(x, y);

							if (angle != 0) {

								float centrox = x + ((sx * wItem) / 2f);

								float centroy = y + ((sy * hItem) / 2f);

								transformation.postRotate(angle, centrox, centroy);

							}

							canvas.drawBitmap(layerBitmap, transformation, paint);

						}

					}
				}
			}

		}
		return bmp;


	}
	
}
