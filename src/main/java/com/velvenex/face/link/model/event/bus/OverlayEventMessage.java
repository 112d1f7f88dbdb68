/*
 * Bundles an overlay command for EventBus. The constructor packs the command and its argument into
 * a fresh two-entry PairList read through getValue, and keeps the payload apart.
 */
package com.velvenex.face.link.model.event.bus;

import com.velvenex.face.link.model.PairList;

/**
 * EventBus event for the overlay services: a target name, the command in "Message", an optional
 * argument in "Message2", and a payload describing the overlay.
 */
public class OverlayEventMessage {

    private final String target;
    private final PairList values;
    private final PairList payload;

    /**
     * message2 and payload may be null; they then read as "" and as an empty list.
     */
    public OverlayEventMessage(String target, String message, String message2, PairList payload) {
        this.target = target;
        this.values = new PairList("Message", message, "Message2", message2 == null ? "" : message2);
        // A null payload becomes a new empty list, so getPayload never returns null.
        this.payload = payload == null ? new PairList() : payload;
    }

    public String getTarget() {
        return target;
    }

    public String getValue(String key) {
        return values.getValueFor(key);
    }

    public PairList getPayload() {
        return payload;
    }
}
