/*
 * Lists two notification kinds; the constants carry no data.
 */
package com.norvevik.mobileaccesscore;

enum TitaniumNotificationType {
    BLE_ERROR,
    READER_NEARBY
}
