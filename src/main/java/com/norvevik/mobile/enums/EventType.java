/*
 * Two event kinds, each paired with the lowercase string that getTypeString returns.
 */
package com.norvevik.mobile.enums;

public enum EventType {
    APPEARED("appeared"),
    TAPPED("tapped");

    private String type;

    EventType(String type) {
        this.type = type;
    }

    public String getTypeString() {
        return this.type;
    };
}
