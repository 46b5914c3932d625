package com.norvevik.mobileaccesscore;

import java.util.zip.CRC32;

/**
 * The DESFire CRC32: IEEE 802.3 polynomial, reflected, preset 0xFFFFFFFF, no final complement.
 */
class TitaniumCrc32 {
    static long crc_32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return ~crc.getValue() & 0xFFFFFFFFL;
    }
}
