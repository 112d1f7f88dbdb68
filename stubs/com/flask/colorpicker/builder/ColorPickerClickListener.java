// Part of the colour picker dialog stand-in (com.flask.colorpicker; not served by any registry):
// told the colour chosen when the dialog's positive button is pressed.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int color, Integer[] allColors);
}
