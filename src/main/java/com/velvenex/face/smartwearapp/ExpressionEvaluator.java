/*
 * Wraps one SettingsStore per instance. The constructor adds the trig functions and setVariable
 * fills in names. evaluate rejects colours before the store computes the text, so every failure
 * reaches callers as ArithmeticException.
 */
package com.velvenex.face.smartwearapp;

import com.velvenex.face.link.settings.SettingsStore;

/**
 * Arithmetic on expression text, computed by the face engine's parser (SettingsStore): numbers,
 * variables (names may hold dots, e.g. "tweens.Scale"), + - * / % ^, parentheses and the functions
 * sin, cos, tan (radians) and toRadians. Any text it cannot compute to a finite number, such as
 * "Paris" or a colour ("#ff0000", "10e020"), an unknown name or a division by zero, throws
 * ArithmeticException.
 */
public class ExpressionEvaluator {

    private final SettingsStore store = new SettingsStore();

    public ExpressionEvaluator() {
        // The four functions are defined once per instance in the store's script syntax; toRadians
        // maps to math.rad, so 180 gives pi.
        store.runScript("function sin(x) return math.sin(x) end function cos(x) return math.cos(x) end"
                + " function tan(x) return math.tan(x) end function toRadians(x) return math.rad(x) end");
    }

    public void setVariable(String name, float value) {
        store.setVariable(name, value);
    }

    public double evaluate(String expression) {
        // Checked first because a hex colour such as "10e020" would otherwise read as a number in
        // exponent form.
        if (FaceUtils.isColor(expression)) {
            throw new ArithmeticException("A colour is no sum: " + expression);
        }
        try {
            return store.evalDouble(expression);
        } catch (IllegalArgumentException e) {
            throw new ArithmeticException(e.getMessage());
        }
    }
}
