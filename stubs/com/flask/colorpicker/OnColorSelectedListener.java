// Part of the colour picker dialog stand-in (com.flask.colorpicker; not served by any registry):
// told each colour the user selects on the wheel.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
