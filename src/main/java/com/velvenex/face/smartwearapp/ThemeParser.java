/*
 * Reads a theme XML stream with a pull parser into a ThemeSettings. Opening "icon", "color" and
 * "font" tags each create one model object from their attributes and append it to a list. Closing
 * "name", "author" and "sample" tags copy the most recent text event into the theme's name, author
 * and version. Parse, I/O and out-of-memory errors are printed and swallowed, so the lists built
 * up to that point are still attached and returned.
 */
package com.velvenex.face.smartwearapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.velvenex.face.link.model.FontEntry;
import com.velvenex.face.link.model.TextBlock;
import com.velvenex.face.link.model.ThemeColor;
import com.velvenex.face.link.model.ThemeSettings;

public class ThemeParser {
    /**
     * Kept across calls: a new ThemeSettings replaces it only when a "theme" start tag is read, so
     * a stream without one reuses the previous object.
     */
    private ThemeSettings theme;
    /**
     * Holds the latest TEXT event. A closing tag reads whatever text came last, so an empty
     * element such as <name></name> takes the text seen before it.
     */
    private String currentText;

    public ThemeParser() {
        this.theme = new ThemeSettings();
    }

    public ThemeSettings parseTheme(InputStream input) {
        FontEntry fontEntry = null;
        // Fresh lists on each call, so entries from an earlier parse never carry over even when
        // the theme object does.
        List<FontEntry> fontsList = new ArrayList();
        List<TextBlock> itemsList = new ArrayList();
        List<ThemeColor> colorsList = new ArrayList();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser work out the encoding from the stream.
            xpp.setInput(input, null);
            int eventType = xpp.getEventType();
            ThemeColor themeColor = null;
            TextBlock textBlock = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName gives null for TEXT events, so tagName is used only inside the tag
                // cases.
                String tagName = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("theme")) {
                            this.theme = new ThemeSettings();
                        }
                        // Objects are filled and added at their opening tag, the only event
                        // that carries the attributes.
                        if (tagName.equalsIgnoreCase("icon")) {
                            fontEntry = new FontEntry();
                            // An "icon" tag maps "target" to the key and "filename" to the value.
                            fontEntry.setKey(xpp.getAttributeValue(null, "target"));
                            fontEntry.setValue(xpp.getAttributeValue(null, "filename"));
                            fontsList.add(fontEntry);
                        }
                        if (tagName.equalsIgnoreCase("color")) {
                            // A "color" tag becomes a TextBlock with target, color and colornight
                            // as title, subtitle and footer.
                            textBlock = new TextBlock();
                            textBlock.setTitle(xpp.getAttributeValue(null, "target"));
                            textBlock.setSubtitle(xpp.getAttributeValue(null, "color"));
                            textBlock.setFooter(xpp.getAttributeValue(null, "colornight"));
                            itemsList.add(textBlock);
                        }
                        if (tagName.equalsIgnoreCase("font")) {
                            themeColor = new ThemeColor();
                            themeColor.setName(xpp.getAttributeValue(null, "target"));
                            themeColor.setFontName(xpp.getAttributeValue(null, "font"));
                            themeColor.setDayColor(xpp.getAttributeValue(null, "color"));
                            themeColor.setNightColor(xpp.getAttributeValue(null, "colornight"));
                            colorsList.add(themeColor);
                            break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase("name")) {
                            // Text comes from the TEXT event just before this end tag; for
                            // <name>Foo</name> that is "Foo".
                            this.theme.setThemeName(this.currentText);
                        }
                        if (tagName.equalsIgnoreCase("author")) {
                            this.theme.setThemeAuthor(this.currentText);
                        }
                        if (tagName.equalsIgnoreCase("sample")) {
                            this.theme.setThemeVersion(this.currentText);
                            break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        this.currentText = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Runs even after a caught error, so a truncated stream still returns a theme holding
        // whatever was parsed.
        this.theme.setFonts(fontsList);
        this.theme.setItems(itemsList);
        this.theme.setColors(colorsList);
        return this.theme;
    }
}
