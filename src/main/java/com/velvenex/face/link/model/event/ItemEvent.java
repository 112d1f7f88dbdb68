/*
 * Carries values from a sender to one named receiver over EventBus. The getters read straight from
 * the PairList given at construction, so what a missing key returns is whatever PairList gives for
 * it.
 */
package com.velvenex.face.link.model.event;

import com.velvenex.face.link.model.PairList;

/**
 * EventBus event addressed to one receiver by its target name, carrying tagged values such as
 * "ItemIcon", "Action" and "Visible" ("1" is true).
 */
public class ItemEvent {

    private final String target;
    private final PairList values;

    public ItemEvent(String target, PairList values) {
        this.target = target;
        this.values = values;
    }

    public String getTarget() {
        return target;
    }

    public String getString(String key) {
        return values.getValueFor(key);
    }

    public Boolean getBoolean(String key) {
        return values.getBoolean(key);
    }
}
