// Part of the colour picker dialog stand-in (com.c.a…; not served by any registry): told the
// colour chosen when the dialog's positive button is pressed.
package com.c.a.a;

import android.content.DialogInterface;

public interface a_2 {
    void a(DialogInterface dialog, int color, Integer[] allColors);
}
