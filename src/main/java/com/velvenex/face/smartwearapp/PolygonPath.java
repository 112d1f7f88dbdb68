/*
 * Fills one reusable android.graphics.Path with a closed regular polygon; setPolygon and its alias
 * createPolygon rebuild it in place, and getPath returns that same object.
 */
package com.velvenex.face.smartwearapp;

import android.graphics.Path;

/**
 * A closed regular polygon. The first corner points straight up from the centre, so three sides
 * give a triangle standing on its base.
 */
public class PolygonPath {

    private final Path path = new Path();

    public PolygonPath() {
    }

    public void setPolygon(float cx, float cy, float radius, int sides) {
        path.reset();
        for (int i = 0; i < sides; i++) {
            // Four sides of radius 10 round (0,0) give (0,-10), (10,0), (0,10), (-10,0); y grows
            // downward, so corner 0 is on top.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / sides;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    public void createPolygon(float cx, float cy, float radius, int sides) {
        setPolygon(cx, cy, radius, sides);
    }

    public Path getPath() {
        return path;
    }
}
