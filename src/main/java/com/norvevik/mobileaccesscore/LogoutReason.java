package com.norvevik.mobileaccesscore;

enum LogoutReason {

    USER_INITIATED_LOGOUT(0, "user initiated logout"),
    CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE(1, "credential was provisioned on another device"),
    FATAL_ERROR(2, "fatal error occurred");

    private int code;
    private String description;

    LogoutReason(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Indexes values() by position, so code must be 0–2; any other value throws. This matches
     * code() only because codes equal declaration order, so reordering the constants changes the
     * result.
     */
    static String getDescription(int code) {

        LogoutReason[] reasons = LogoutReason.values();

        switch (reasons[code]) {
            case USER_INITIATED_LOGOUT:
                return USER_INITIATED_LOGOUT.description();
            case CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE:
                return CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE.description();
            case FATAL_ERROR:
                return FATAL_ERROR.description();
            default:
                break;
        }

        return "unknown reason";
    }

    int code() {
        return code;
    }

    String description() {
        return description;
    }
}
