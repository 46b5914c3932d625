/*
 * Lists the actions a tap can trigger, each with a lowercase wire string, and parses such strings
 * back into constants.
 */
package com.norvevik.mobile.enums;

public enum TappedActionType {
    LEARN_MORE("learn_more"),
    DISABLE_SERVICE("disable_service"),
    OPEN_APP("open_app"),
    ANSWER("answer"),
    HANG_UP("hang_up"),
    DISMISS("dismiss"),
    PLAY_VOICEMAIL("play_voicemail"),
    INCOMING_CALL_FULL_SCREEN_INTENT("incoming_call_full_screen_intent");

    private String type;

    TappedActionType(String type) {
        this.type = type;
    }

    public String getTypeString() {
        return this.type;
    };

    /**
     * Exact-match lookup over all eight strings; null, empty or unknown input falls back to
     * OPEN_APP instead of failing, so "Answer" with a capital yields OPEN_APP, not ANSWER.
     */
    static public TappedActionType getTypeFromString(String type) {
        if (type == null || type.isEmpty()) {
            return OPEN_APP;
        }

        switch(type) {
            case "open_app":
                return OPEN_APP;
            case "answer":
                return ANSWER;
            case "hang_up":
                return HANG_UP;
            case "dismiss":
                return DISMISS;
            case "play_voicemail":
                return PLAY_VOICEMAIL;
            case "learn_more":
                return LEARN_MORE;
            case "disable_service":
                return DISABLE_SERVICE;
            case "incoming_call_full_screen_intent":
                return INCOMING_CALL_FULL_SCREEN_INTENT;
            default:
                return OPEN_APP;
        }
    }
}
