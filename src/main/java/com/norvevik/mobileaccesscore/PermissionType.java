/*
 * Maps permission name strings to enum constants, with UNSUPPORTED as the fallback.
 */
package com.norvevik.mobileaccesscore;

import java.util.HashMap;
import java.util.Map;

enum PermissionType {
    LOCATION("location"),
    BACKGROUND_LOCATION("background_location"),
    MICROPHONE("microphone"),
    BLUETOOTH("bluetooth"),
    NOTIFICATION("notification"),
    UNSUPPORTED("unsupported");

    private String permission;

    private PermissionType(String permission) {
        this.permission = permission;
    }

    /**
     * Built once at class load from each constant's string; lookups are exact and case-sensitive,
     * so "Location" does not match.
     */
    private static final Map<String,PermissionType> ENUM_MAP;

    static {
        Map<String,PermissionType> map = new HashMap<>();
        for (PermissionType instance : PermissionType.values()) {
            map.put(instance.permission,instance);
        }
        ENUM_MAP = map;
    }

    /**
     * Null or unknown input, such as "camera", gives UNSUPPORTED, and "unsupported" itself also
     * maps to it.
     */
    static PermissionType stringToPermission (String permission) {
        if (permission != null && ENUM_MAP.containsKey(permission)) {
            return ENUM_MAP.get(permission);
        }
        return UNSUPPORTED;
    }
}
