/*
 * Enumerates two sync flows, REGULAR and REFRESH_USER_SETTINGS, with no attached data.
 */
package com.norvevik.mobileaccesscore;

enum TitaniumSyncMobileFlow {
	REGULAR,
	REFRESH_USER_SETTINGS
}
