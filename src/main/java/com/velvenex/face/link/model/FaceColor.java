/*
 * Loads a named color and its coverage from integer preferences and measures how far its hue lies
 * from another hue.
 */
package com.velvenex.face.link.model;

import com.velvenex.face.smartwearapp.FaceUtils;

public class FaceColor {

    int hue;
    int coverage;
    int colorValue;
    String name;

    public FaceColor(String name) {
        this.name=name;
        colorValue= FaceUtils.getIntPreference("TheFaceColor" + name, 0);
        hue = (int) FaceUtils.getHue(FaceUtils.getIntPreference("TheFaceColor"+name, 0));
        coverage = FaceUtils.getIntPreference("TheFaceColorCoverage" + name, 0);
    }

    /**
     * Returns the circular hue distance, from 0 to 180. For example, hues 350 and 10 differ by
     * 340, which folds to 20. Colors below 0.1 saturation report 180.
     */
    public int hueDistance(int otherHue) {
        int distance = 180;

        if (getSaturation() < 0.1)
            distance = 180;
        else {
            distance = Math.abs(hue - otherHue);
            if (distance > 180)
                distance = 360 - distance;
        }

        return distance;
    }

    public float getSaturation() {
        return FaceUtils.getSaturation(colorValue);
    }

    public int getCoverage() {
        return coverage;
    }

    public String getName() {
        return name;
    }
}
