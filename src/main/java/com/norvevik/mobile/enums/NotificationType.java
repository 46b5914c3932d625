/*
 * Enumerates intercom notification kinds, each carrying a lowercase wire string returned by
 * getTypeString. getTypeFromString turns such a string back into a constant, and
 * isSupportedNotificationType separates the five concrete kinds from the OP_INTERCOM_UNKNOWN
 * fallback.
 */
package com.norvevik.mobile.enums;

public enum NotificationType {
    OP_INTERCOM_INCOMING_CALL("op_intercom_incoming_call"),
    OP_INTERCOM_ONGOING_CALL("op_intercom_ongoing_call"),
    OP_INTERCOM_MISSED_CALL("op_intercom_missed_call"),
    OP_INTERCOM_SOMEONE_ELSE_ANSWERED_CALL("op_intercom_someone_else_answered_call"),
    OP_INTERCOM_VOICE_MESSAGE("op_intercom_voice_message"),
    OP_INTERCOM_UNKNOWN("op_intercom_unknown")
    ;

    private String type;

    NotificationType(String type) {
        this.type = type;
    }

    public String getTypeString() {
        return this.type;
    }

    /**
     * Exact, case-sensitive reverse lookup; null, empty and unrecognised strings all yield
     * OP_INTERCOM_UNKNOWN, so the result is never null. Example: "op_intercom_missed_call" gives
     * OP_INTERCOM_MISSED_CALL, while "OP_INTERCOM_MISSED_CALL" falls to the default.
     */
    static public NotificationType getTypeFromString(String type) {
        if (type == null || type.isEmpty()) {
            return OP_INTERCOM_UNKNOWN;
        }

        switch(type) {
            case "op_intercom_incoming_call":
                return OP_INTERCOM_INCOMING_CALL;
            case "op_intercom_ongoing_call":
                return OP_INTERCOM_ONGOING_CALL;
            case "op_intercom_missed_call":
                return OP_INTERCOM_MISSED_CALL;
            case "op_intercom_someone_else_answered_call":
                return OP_INTERCOM_SOMEONE_ELSE_ANSWERED_CALL;
            case "op_intercom_voice_message":
                return OP_INTERCOM_VOICE_MESSAGE;
            default:
                return OP_INTERCOM_UNKNOWN;
        }
    }

    /**
     * True for every constant except OP_INTERCOM_UNKNOWN; a null argument makes the switch throw
     * NullPointerException.
     */
    static public boolean isSupportedNotificationType(NotificationType notificationType) {
        switch (notificationType) {
            case OP_INTERCOM_INCOMING_CALL:
            case OP_INTERCOM_ONGOING_CALL:
            case OP_INTERCOM_MISSED_CALL:
            case OP_INTERCOM_SOMEONE_ELSE_ANSWERED_CALL:
            case OP_INTERCOM_VOICE_MESSAGE:
                return true;
            default:
                return false;
        }
    }
}
