/*
 * Pairs each notification action with two fixed strings: an intent filter name and a shorter
 * action type, both read back through the getters unchanged.
 */
package com.norvevik.mobileaccesscore;

enum NotificationAction {

    DISABLE_SERVICE("op_foreground_service_disable_service_intent", "disable_service"),
    LEARN_MORE("op_foreground_service_learn_more_intent", "learn_more");

    private String intentFilter;
    private String actionType;

    NotificationAction(String intentFilter, String actionType) {
        this.intentFilter = intentFilter;
        this.actionType = actionType;
    }

    String getActionType() {
        return actionType;
    }

    public String getIntentFilter() {
        return intentFilter;
    }

}
