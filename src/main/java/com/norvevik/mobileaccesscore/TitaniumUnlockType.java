/*
 * Maps three unlock kinds to lowercase wire strings and back. isLoggable returns true for in_app,
 * touch or auto, and false for null or any other text, including differently cased forms such as
 * TOUCH.
 */
package com.norvevik.mobileaccesscore;

import java.util.HashMap;
import java.util.Map;

enum TitaniumUnlockType {
	IN_APP("in_app"),
	TOUCH("touch"),
	AUTO("auto");

	private String type;

	TitaniumUnlockType(String type) {
		this.type = type;
	}

	String type() {
		return type;
	}

	static private final Map<String, TitaniumUnlockType> ENUM_MAP;

	static {
		// Built once in the static block, after all constants exist.
		Map<String, TitaniumUnlockType> map = new HashMap<>();
		for (TitaniumUnlockType type : TitaniumUnlockType.values()) {
			map.put(type.type, type);
		}

		ENUM_MAP = map;
	}

	static boolean isLoggable(String type) {
		boolean isLoggable = false;
		if (type != null) {
			try {
				if (!ENUM_MAP.containsKey(type)) {
					return isLoggable;
				}
				switch(ENUM_MAP.get(type)) {
					case IN_APP:
					case TOUCH:
					case AUTO:
						isLoggable = true;
						break;

					default:
						return false;
				}
			} catch (Exception e) {
				OpenpathLogging.e("error checking if loggable", e);
			}

			OpenpathLogging.d("type " + type + " isLoggable " + isLoggable);
		}

		return isLoggable;
	}
}
