// Part of the colour picker dialog stand-in (the code names it com.c.a…; not served by any
// registry): told each colour the user selects on the wheel.
package com.c.a;

public interface d {
    void a(int color);
}
