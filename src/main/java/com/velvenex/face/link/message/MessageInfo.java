/*
 * Holds one message made of a device id, a timestamp, a text and a data payload, and converts it
 * to and from text. It reads two formats: a marker form in which each value sits between a pair of
 * "::Key::" tags, and a JSON object with the same keys. serialize always writes the marker form,
 * so its output is read back through the marker branch.
 */
package com.velvenex.face.link.message;

import android.content.Context;

import com.velvenex.face.smartwearapp.FaceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfo {
    private String id;
    private String time;
    private String text;
    private String data;

    /**
     * The id and time are filled in from the device and the clock when the message is created.
     */
    public MessageInfo(Context context, String text, String data) {
        this.id = FaceUtils.getDeviceId(context);
        this.text = text;
        this.data = data;
        this.time = FaceUtils.getCurrentTime();
     }

    public MessageInfo(Context context, String message) {
        // The "::MessageTime::" tag is the only test for the marker form; any other text is parsed
        // as JSON.
        if (message.contains("::MessageTime::")) {
            this.id = FaceUtils.extractValue(message, "id");
            this.time = FaceUtils.extractValue(message, "MessageTime");
            this.text = FaceUtils.extractValue(message, "MessageText");
            // The payload goes through extractData, and the other fields through extractValue.
            this.data = FaceUtils.extractData(message, "MessageData");

        } else {
            try {
                JSONObject info = new JSONObject(message);
                this.id = info.getString("id");
                this.time = info.getString("MessageTime");
                this.text = info.getString("MessageText");
                this.data = info.getString("MessageData");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getData() {
        return data;
    }

    /**
     * Each value is wrapped in a pair of its own tags, so id "a" starts the output as
     * "::id::a::id::". A null field is written as the text "null".
     */
    public String serialize() {
        return "::id::" + this.id + "::id::" +
                "::MessageTime::" + this.time + "::MessageTime::" +
                "::MessageText::" + this.text + "::MessageText::" +
                "::MessageData::" + this.data + "::MessageData::";
    }
}
