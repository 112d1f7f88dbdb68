/*
 * Turns an XML string into a flat list of face elements: each Layer start tag becomes one
 * FaceElement whose fields are copied from its attributes as raw strings. A Watch start tag starts
 * a fresh list, and every other tag, the text content and all end tags are ignored. The result
 * holds only what was read before the document ended or an error stopped the parse.
 */
package com.velvenex.face.smartwearapp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.velvenex.face.link.model.FaceElement;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//Parses an XML string into a layer list
public class LayerParser {
	private String lastText;
	List<FaceElement> layers = new ArrayList<FaceElement>();

	/**
	 * Walks the pull-parser events once, from the first event to END_DOCUMENT. Nesting is ignored,
	 * so a Layer tag at any depth is collected, in document order. An attribute that is missing is
	 * stored as null, and no value is checked or converted.
	 */
	public List<FaceElement> parseLayers(String xmlText) {
		FaceElement layer = null;
		List<FaceElement> layerList = new ArrayList<FaceElement>();
		try {
			// create a parser factory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// The string is encoded to UTF-8 bytes and a null encoding is passed, so the parser
			// works out the encoding from the stream itself.
			parser.setInput(
					new ByteArrayInputStream(xmlText.getBytes("UTF-8")), null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for TEXT events, but it is only dereferenced in the START_TAG
				// branch, where it always holds the tag name.
				String tagname = parser.getName();

				switch (eventType) {
				case XmlPullParser.TEXT:
					lastText = parser.getText();
					break;

				// attributes are read at the start tag, the only event that carries them
				case XmlPullParser.START_TAG:

					if (tagname.equalsIgnoreCase("Watch")) {
						// Each Watch tag throws away the layers gathered so far. With two Watch
						// elements in one document, only the Layers after the second are returned.
						layerList = new ArrayList<FaceElement>();
					} else if (tagname.equalsIgnoreCase("Layer")) {
						layer = new FaceElement();
						layer.name = parser.getAttributeValue(null, "name");
						layer.opacity = parser.getAttributeValue(null,
								"opacity");
						layer.color = parser.getAttributeValue(null, "color");
						layer.imagePath = parser.getAttributeValue(null,
								"path");
						layer.rotation = parser.getAttributeValue(null,
								"rotation");
						layer.type = parser.getAttributeValue(null, "type");
						layer.text = parser.getAttributeValue(null, "text");
						layer.x = parser.getAttributeValue(null, "x");
						layer.y = parser.getAttributeValue(null, "y");
						layer.width = parser.getAttributeValue(null, "width");
						layer.height = parser.getAttributeValue(null, "height");
						layer.textSize = parser.getAttributeValue(null,
								"text_size");
						layer.font = parser.getAttributeValue(null, "font");
						layer.alignment = parser.getAttributeValue(null,
								"alignment");
						layer.shape = parser.getAttributeValue(null, "shape");
						layer.skewY = parser.getAttributeValue(null, "skew_y");
						layer.skew = parser.getAttributeValue(null, "skew_x");
						layer.display = parser.getAttributeValue(null, "display");
						layer.markerHeight = parser.getAttributeValue(null,
								"m_height");
						layer.markerWidth = parser.getAttributeValue(null,
								"m_width");
						layer.radius = parser.getAttributeValue(null,
								"radius");
						layer.markerCount = parser.getAttributeValue(null,
								"m_count");
						layer.curveDirection = parser.getAttributeValue(null,
								"curve_dir");
						layer.curveAmount = parser.getAttributeValue(null,
								"anim_scale_x");
						layer.animScaleY = parser.getAttributeValue(null,
								"anim_scale_y");
						layer.caseMode = parser.getAttributeValue(null,
								"transform");
						layer.ringType = parser.getAttributeValue(null,
								"ring_type");
						layer.showEvery = parser.getAttributeValue(null,
								"show_every");
						layer.hideText = parser.getAttributeValue(null,
								"hide_text");
						layer.rotateMode = parser.getAttributeValue(null,
								"rotated_text");
						layer.angleStart = parser.getAttributeValue(null,
								"angle_start");
						layer.angleEnd = parser.getAttributeValue(null,
								"angle_end");
						layer.tapAction = parser.getAttributeValue(null,
								"tap_action");
						layer.shader = parser.getAttributeValue(null,
								"shader");
						layer.angle1 = parser.getAttributeValue(null,
								"u_1");
						layer.angle2 = parser.getAttributeValue(null,
								"u_2");
						layer.maxValue = parser.getAttributeValue(null,
								"u_3");
						layer.minValue = parser.getAttributeValue(null,
								"u_4");
						// Every Layer tag adds a new object, even when an identical Layer appeared
						// earlier, so duplicates stay in the list.
						layerList.add(layer);
					}

					break;

				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse and I/O errors are only printed, and the method returns the layers read before
			// the failure. For example, malformed XML after three complete Layer tags gives a list
			// of three. A null xmlText throws NullPointerException out of the method, because no
			// catch covers it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return layerList;
	}

}
