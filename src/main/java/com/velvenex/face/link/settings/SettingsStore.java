/*
 * Evaluates face expressions and runs face scripts in one LuaJ global environment, so variables
 * set by runScript or setVariable are what later expressions read. Expressions are compiled once
 * as "return <text>" chunks and cached by their exact text. Each eval method then converts the Lua
 * result; evalColor first tries the text as hex itself. update drives the script's per-frame
 * handler with the time since the previous call.
 */
package com.velvenex.face.link.settings;

import android.util.Log;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The face engine: it keeps the face's script variables and evaluates the layer expressions of a
 * face. The faces' language is Lua, run by LuaJ, with one set of globals per store. A name never
 * assigned reads as nil.
 */
public class SettingsStore {

    private static final String TAG = "SettingsStore";

    /**
     * Shared by every compile, script run and handler call of this store; nothing here resets it.
     */
    private final Globals globals = JsePlatform.standardGlobals();
    private long lastUpdate = 0;

    // compiled expressions, most recently used last; texts that do not compile map to NIL
    private final Map<String, LuaValue> parsed = new LinkedHashMap<String, LuaValue>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, LuaValue> eldest) {
            // With access order, this keeps the 256 most recently used texts: adding the 257th
            // drops the one unused longest.
            return size() > 256;
        }
    };

    public SettingsStore() {
    }

    /**
     * Throws IllegalArgumentException when the text does not compute to a finite number. Text
     * that reads as a number counts as that number.
     */
    public float evalFloat(String expression) {
        return (float) evalDouble(expression);
    }

    public double evalDouble(String expression) {
        LuaValue value = evaluate(expression).tonumber();
        // Lua gives NaN for 0/0 and infinity for 1/0; both throw here, like a value that is no
        // number at all.
        if (value.isnil() || Double.isNaN(value.todouble()) || Double.isInfinite(value.todouble())) {
            throw new IllegalArgumentException("No number from " + expression);
        }
        return value.todouble();
    }

    /**
     * The number is truncated toward zero: "12.7" gives 12.
     */
    public int evalInt(String expression) {
        return (int) evalFloat(expression);
    }

    /**
     * An ARGB colour from hex text ("ff0000", "#ff0000", "0x80ff0000"; six digits are opaque) or
     * from an expression giving such text or a number. Throws IllegalArgumentException otherwise.
     */
    public int evalColor(String expression) {
        // Hex text is tried before Lua, so "ff0000", which Lua would read as a variable name,
        // still gives a colour.
        Integer color = parseColor(expression);
        if (color != null) {
            return color;
        }
        LuaValue value = evaluate(expression);
        if (value.type() == LuaValue.TSTRING) {
            color = parseColor(value.tojstring());
        } else if (value.type() == LuaValue.TNUMBER) {
            long number = (long) value.todouble();
            // Numbers up to 0xFFFFFF get full alpha: 255 gives 0xFF0000FF. Larger or negative
            // numbers keep their own top byte.
            color = number >= 0 && number <= 0xFFFFFF ? (int) (number | 0xFF000000L) : (int) number;
        }
        if (color == null) {
            throw new IllegalArgumentException("No colour from " + expression);
        }
        return color;
    }

    /**
     * The value of an expression as text, or "nil" when the expression gives no value. Text that
     * is not an expression (plain words, "10:05", a lone unknown word, a number as written such
     * as "05") comes back unchanged.
     */
    public String evalString(String expression) {
        String text = expression.trim();
        // Text that does not compile, or that parses as a number, is returned untouched, which
        // keeps "05" from turning into "5".
        if (compile(text).isnil() || !LuaValue.valueOf(text).tonumber().isnil()) {
            return expression;
        }
        try {
            LuaValue value = evaluate(text);
            // A lone name or dotted path that is nil, such as "hello" or "tweens.Size", is taken
            // as plain text; any other nil result reads "nil".
            if (value.isnil() && text.matches("[A-Za-z_][\\w.]*")) {
                return expression;
            }
            return value.isnil() ? "nil" : value.tojstring();
        } catch (IllegalArgumentException e) {
            // A runtime error, such as arithmetic on an unset variable, is logged and the text is
            // returned as it came.
            Log.w(TAG, "evalString " + text + ": " + e.getMessage());
            return expression;
        }
    }

    /**
     * Runs script statements, e.g. a tap action "var_mode = var_mode + 1 if var_mode > 3 then
     * var_mode = 1 end". A script error is logged and ends the script.
     */
    public void runScript(String code) {
        try {
            // Statements are compiled on every call and not cached; an error ends the script but
            // keeps assignments made before it.
            globals.load(code, "=script").call();
        } catch (LuaError e) {
            Log.w(TAG, "runScript: " + e.getMessage());
        }
    }

    /** Sets a global script variable; a dotted name ("tweens.Scale") sets a field of a table. */
    public void setVariable(String name, double value) {
        String[] parts = name.split("\\.");
        LuaValue table = globals;
        // Each part but the last must be a table: a missing or non-table value is replaced by a
        // new table, so "a.b.c" builds a.b as needed.
        for (int i = 0; i < parts.length - 1; i++) {
            if (!table.get(parts[i]).istable()) {
                table.set(parts[i], new LuaTable());
            }
            table = table.get(parts[i]);
        }
        table.set(parts[parts.length - 1], value);
    }

    /**
     * Called on every frame: runs the script's on_millisecond(dt) function, if one was defined,
     * with the milliseconds since the previous frame.
     */
    public void update() {
        long now = System.currentTimeMillis();
        // The first call passes 0; frames at 1000 and 1016 ms pass 16.
        double dt = lastUpdate == 0 ? 0 : now - lastUpdate;
        lastUpdate = now;
        LuaValue handler = globals.get("on_millisecond");
        if (handler.isfunction()) {
            try {
                handler.call(LuaValue.valueOf(dt));
            } catch (LuaError e) {
                Log.w(TAG, "on_millisecond: " + e.getMessage());
            }
        }
    }

    private LuaValue evaluate(String expression) {
        LuaValue chunk = compile(expression);
        if (chunk.isnil()) {
            throw new IllegalArgumentException("Not an expression: " + expression);
        }
        try {
            return chunk.call();
        } catch (LuaError e) {
            // Lua runtime errors become IllegalArgumentException, the one exception the eval
            // methods throw.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private LuaValue compile(String expression) {
        LuaValue chunk = parsed.get(expression);
        if (chunk == null) {
            try {
                // The "return " prefix means only expressions compile; a statement such as "x = 1"
                // fails and is cached as NIL.
                chunk = globals.load("return " + expression, "=expression");
            } catch (LuaError e) {
                chunk = LuaValue.NIL;
            }
            parsed.put(expression, chunk);
        }
        return chunk;
    }

    private static Integer parseColor(String text) {
        String hex = text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        // Only exactly six or eight hex digits pass: "#fff" and "ff00001" give null.
        if (!hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            return null;
        }
        long value = Long.parseLong(hex, 16);
        // "#ff0000" gets alpha added and gives 0xFFFF0000; "0x80ff0000" keeps its own alpha 0x80
        // and becomes a negative int.
        return hex.length() == 6 ? (int) (value | 0xFF000000L) : (int) value;
    }
}
