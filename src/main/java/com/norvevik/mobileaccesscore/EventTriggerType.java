/*
 * Maps trigger type strings such as "touch" to enum constants and decides whether an event name is
 * loggable.
 */
package com.norvevik.mobileaccesscore;

import java.util.HashMap;
import java.util.Map;

enum EventTriggerType {
    IN_APP("in_app"),
    TOUCH("touch"),
    AUTO("auto");

    private String type;

    /**
     * Built once in the static block from each constant's type string, so lookups use the
     * lower-case string and not the constant name.
     */
    private static final Map<String, EventTriggerType> ENUM_MAP;

    static {
        Map<String, EventTriggerType> map = new HashMap<String, EventTriggerType>();
        for (EventTriggerType value: EventTriggerType.values()) {
            map.put(value.type, value);
        }
        ENUM_MAP = map;
    }

    EventTriggerType(String type) {
        this.type = type;
    }

    String type() {
        return this.type;
    }

    /**
     * Returns true only when eventName exactly equals one of the three type strings. For example,
     * "touch" gives true, while "TOUCH" and null give false. Null and unknown names return early
     * without the debug log. Each of the three constants is listed in the switch, so any mapped
     * name is loggable.
     */
    static boolean isLoggable(String eventName) {

        boolean isLoggableEvent = false;
        if (eventName == null) {
            return isLoggableEvent;
        }

        try {
            if (!ENUM_MAP.containsKey(eventName)) {
                return isLoggableEvent;
            }

            switch(ENUM_MAP.get(eventName)) {
                case IN_APP:
                case TOUCH:
                case AUTO:
                    isLoggableEvent = true;
                    break;
                default:
                    isLoggableEvent = false;
                    break;
            }

        } catch (Exception e) {
            OpenpathLogging.e("error checking if loggable", e);
        }

        OpenpathLogging.d("type " + eventName + " isLoggable " + isLoggableEvent);
        return isLoggableEvent;
    }
}
