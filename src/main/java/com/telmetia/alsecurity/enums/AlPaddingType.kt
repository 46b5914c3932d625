/*
 * Lists two padding modes as bare constants with no attached string.
 */
package com.telmetia.alsecurity.enums

enum class AlPaddingType {
    NO_PADDING,
    PKCS7_PADDING
}
