/*
 * Lists three unprovision reasons, each with a numeric code and a description.
 */
package com.norvevik.mobileaccesscore;

enum TitaniumUnprovision {
	USER_INITIATED_LOGOUT(0, "user initiated logout"),
	CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE(1, "credential was provisioned on another device"),
	FATAL_ERROR(2, "fatal error occurred");

	private int code;
	private String description;

	TitaniumUnprovision(int code, String description) {
		this.code = code;
		this.description = description;
	}

	int code() {
		return code;
	}

	String description() {
		return description;
	}

	static String getDescription(int code) {
		// Indexes values() by code, so codes must match declaration order; a code of 3 or -1
		// throws ArrayIndexOutOfBoundsException.
		switch(values()[code]) {
			case USER_INITIATED_LOGOUT:
				return USER_INITIATED_LOGOUT.description();

			case CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE:
				return CREDENTIAL_PROVISIONED_ON_ANOTHER_DEVICE.description();

			case FATAL_ERROR:
				return FATAL_ERROR.description();

			default:
				return "unknown reason";
		}
	}
}
