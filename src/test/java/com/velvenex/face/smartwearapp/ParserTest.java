/*
 * Checks the theme and layer XML readers, ring textures, the preset preview renderer, script
 * values and size arithmetic, all under Robolectric. Each test builds its input inline, passes it
 * to one parser, element or preset, and checks the resulting fields, pixels or sent texts. The
 * layer helper gives a FaceElement neutral numeric strings so the drawing code has a value for
 * every field it reads. The file-based tests write their script through WatchFacesTest.writeFace,
 * and the launch test captures outgoing messages through WatchMessagesTest.Sent, so it clears them
 * before launching.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.ThemeSettings;
import com.velvenex.face.link.model.ThemeVar;
import com.velvenex.face.link.model.WatchFacePreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void themeParserFillsFontsAndColoursLastEntryWinning() throws Exception {
        // Two icon entries share the target clock: the later one must win, so the lookup gives
        // clock2.png, and a target with no entry gives the empty string rather than null.
        String xml = "<theme><name>Day</name>"
                + "<icon target=\"clock\" filename=\"clock1.png\"/>"
                + "<icon target=\"clock\" filename=\"clock2.png\"/>"
                + "<font target=\"title\" font=\"regular\" color=\"#112233\" colornight=\"#445566\"/>"
                + "</theme>";
        ThemeSettings theme = new ThemeParser().parseTheme(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        assertEquals("clock2.png", theme.fontFor("clock"));
        assertEquals("", theme.fontFor("battery"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Color.parseColor("#112233"), theme.colorFor(context, "title"));
        // The night flag lives in the default shared preferences and colorFor reads it on each
        // call, so the same theme object switches to colornight; commit() is synchronous, so the
        // next read already sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("nighttheme", true).commit();
        assertEquals(Color.parseColor("#445566"), theme.colorFor(context, "title"));
    }

    @Test
    public void layerParserBuildsOneElementPerLayerInOrder() {
        // Attribute values stay strings, and text_size lands in textSize; the image layer has no
        // text attribute, so its text stays null.
        String xml = "<Watch><Layer name=\"hour\" type=\"text\" x=\"10\" y=\"20\" text_size=\"30\" text=\"{h}\"/>"
                + "<Layer name=\"dial\" type=\"image\" path=\"dial.png\" opacity=\"50\"/></Watch>";
        List<FaceElement> layers = new LayerParser().parseLayers(xml);

        assertEquals(2, layers.size());
        assertEquals("hour", layers.get(0).name);
        assertEquals("10", layers.get(0).x);
        assertEquals("30", layers.get(0).textSize);
        assertEquals("{h}", layers.get(0).text);
        assertEquals("dial.png", layers.get(1).imagePath);
        assertEquals("50", layers.get(1).opacity);
        assertEquals(null, layers.get(1).text);
    }

    @Test
    public void parsersReadTheAttributesOfElementsWithAClosingTag() throws Exception {
        // Same checks as above, but with an explicit closing tag instead of a self-closing
        // element, for both parsers.
        List<FaceElement> layers = new LayerParser().parseLayers("<Watch><Layer name=\"hour\" text=\"{h}\"></Layer></Watch>");
        assertEquals("hour", layers.get(0).name);
        assertEquals("{h}", layers.get(0).text);

        String xml = "<theme><font target=\"title\" font=\"regular\" color=\"#112233\" colornight=\"#445566\"></font></theme>";
        ThemeSettings theme = new ThemeParser().parseTheme(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(Color.parseColor("#112233"), theme.colorFor(RuntimeEnvironment.getApplication(), "title"));
    }

    /**
     * Every numeric field is a string the drawing code parses: rotation, offsets and skew are
     * neutral zeros, while radius and showEvery give text rings a size and a step.
     */
    static FaceElement layer(String type, String color, String opacity) {
        FaceElement layer = new FaceElement();
        layer.type = type;
        layer.color = color;
        layer.opacity = opacity;
        layer.rotation = "0";
        layer.x = "0";
        layer.y = "0";
        layer.skew = "0";
        layer.textSize = "20";
        layer.radius = "200";
        layer.showEvery = "5";
        return layer;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ringOfNamesOrOfARangeWithASpaceIsDrawnWithoutThrowing() {
        FaceElement names = layer("text_ring", "ffffff", "100");
        // One ring lists names, the other gives a numeric range with a space after the dash; both
        // must still produce a texture.
        names.ringType = "I-XII";
        FaceElement range = layer("text_ring", "ffffff", "100");
        range.ringType = "0- 60";
        assertNotNull(names.createRingTexture(names));
        assertNotNull(range.createRingTexture(range));

        WatchFacePreset preset = new WatchFacePreset();
        preset.addElement(names);
        preset.addElement(range);
        // The preview is compared with an empty 512x512 ARGB bitmap, so any drawn ring makes them
        // differ.
        assertFalse(preset.getPreviewBitmap().sameAs(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDrawsAShapeInItsColourAndTextAtItsOpacity() {
        WatchFacePreset preset = new WatchFacePreset();
        FaceElement shape = layer("shape", "808080", "100");
        // A 100x100 grey square at x=0, y=0 must cover the preview's centre pixel (256,256) fully
        // opaque, so offsets count from the centre.
        shape.shape = "Square";
        shape.width = "100";
        shape.height = "100";
        preset.addElement(shape);
        FaceElement text = layer("text2", "ffffff", "50");
        text.text = "8888";
        text.textSize = "60";
        text.alignment = "cc";
        // y=150 puts the text around row 256+150=406; the loop scans that row and keeps the
        // strongest alpha, which opacity 50 must bring to 127 (255*50/100=127.5, truncated).
        text.y = "150";
        preset.addElement(text);

        Bitmap preview = preset.getPreviewBitmap();
        assertEquals(0xff808080, preview.getPixel(256, 256));
        int alpha = 0;
        for (int x = 0; x < 512; x++) {
            alpha = Math.max(alpha, Color.alpha(preview.getPixel(x, 406)));
        }
        assertEquals(127, alpha);
    }

    @Test
    public void styleValueIsReadFromAScriptWithoutFunctionsWrittenWithSpaces() throws IOException {
        // The script has no function blocks and puts spaces around the equals sign; the raw value
        // must still come out as 2.
        WatchFacesTest.writeFace("p16.txt", "var_s = 2\n");
        assertEquals("2", new ThemeVar("var_s", "AnonoStyle", "", "Style", "p16.xml").getRawValue());
    }

    @Test
    @Config(shadows = WatchMessagesTest.Sent.class, instrumentedPackages = "com.velvenex.face.link.Receivers")
    public void expressionsOnTheFirstLineAndAfterTheLastFunctionAreSentWithTheirValues() throws IOException {
        // var_a is on the very first line and var_e follows the last end, the two places an
        // assignment must still be found and replaced.
        WatchFacesTest.writeFace("p17.txt", "var_a = 0\nfunction f()\nend\nvar_e = 1\n");
        WatchFacePreset preset = new WatchFacePreset();
        preset.code = "p17.xml";
        preset.items.add(new ThemeVar("var_a", "Expression", "4", "p17.xml", true));
        preset.items.add(new ThemeVar("var_e", "Expression", "5", "p17.xml", true));
        // Clearing first makes get(0) below the script sent by this launch.
        WatchMessagesTest.Sent.messages.clear();
        preset.applyAndLaunch();
        String script = WatchMessagesTest.Sent.texts("modfaceScript").get(0);
        assertTrue(script.contains("var_a = 4") && script.contains("var_e = 5"));
    }

    @Test
    public void presetComputesSumsWithItsValuesAndLeavesWhatFailsAlone() {
        WatchFacePreset preset = new WatchFacePreset();
        preset.items.add(new ThemeVar("var_w", "ConstVal", "64", "", false));
        FaceElement element = new FaceElement();
        // sin(toRadians(90)) is 1, so the width is 1*64*2=128, and against a base of 64 the scale
        // is 128/64=2.
        element.width = "sin(toRadians(90)) * var_w * 2";
        assertEquals(2f, preset.getScaleX(64, element), 0.0001f);
        // A division by zero must leave the scale at the neutral 1.
        element.width = "var_w / 0";
        assertEquals(1f, preset.getScaleX(64, element), 0f);
    }
}
