/*
 * Holds three text lines, title, subtitle and footer, each assigned only through its own setter.
 */
package com.velvenex.face.link.model;

public class TextBlock {

    String title;
    String subtitle;
    String footer;

    public void setTitle(final String line) {
        title = line;
    }

    public void setSubtitle(final String line) {
        subtitle = line;
    }

    public void setFooter(final String line) {
        footer = line;
    }

}
