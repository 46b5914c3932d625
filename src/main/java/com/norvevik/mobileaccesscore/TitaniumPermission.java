/*
 * Maps lowercase permission names to constants through a table built once when the class loads; a
 * null or unknown name maps to UNSUPPORTED.
 */
package com.norvevik.mobileaccesscore;

import java.util.HashMap;
import java.util.Map;

enum TitaniumPermission
{
    LOCATION ("location"),
    BACKGROUND_LOCATION ("background_location"),
    MICROPHONE ("microphone"),
    BLUETOOTH ("bluetooth"),
    NOTIFICATION ("notification"),
    UNSUPPORTED ("unsupported");

    private static final Map<String, TitaniumPermission> ENUM_MAP;
    private String permission;
    TitaniumPermission (String str){ this.permission = str; }

    static
    {
        Map<String, TitaniumPermission> map = new HashMap<>();
        for (TitaniumPermission instance : values()) map.put(instance.permission, instance);
        ENUM_MAP = map;
    }

    static TitaniumPermission stringToPermission (String permission)
    {
        // Matching is exact and case-sensitive, so Location yields UNSUPPORTED.
        if(permission != null && ENUM_MAP.containsKey(permission)) { return ENUM_MAP.get(permission); }
        return UNSUPPORTED;
    }
}
