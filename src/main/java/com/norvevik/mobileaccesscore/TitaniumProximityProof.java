/*
 * Builds a location proof string by splitting each coordinate into a coarse integer grid value,
 * which is bcrypt-hashed together with a serial, and a fine remainder, which is appended in plain
 * text with the horizontal accuracy.
 */
package com.norvevik.mobileaccesscore;

import at.favre.lib.crypto.bcrypt.BCrypt;

class TitaniumProximityProof {
    private int scaledLat;
    private int scaledLon;
    private double relativeLat;
    private double relativeLon;
    private double horizontalAccuracy;

    TitaniumProximityProof(
            double lat,
            double lon,
            double horizontalAccuracy,
            double metersScaler
    ) {
        // Example: lat 37.1234 with a scaler of 1000 gives scaledLat 37123 and relativeLat of
        // about 0.0004.
        this.scaledLat = (int)Math.round(lat * metersScaler);
        this.scaledLon = (int)Math.round(lon * metersScaler);
        this.relativeLat = lat  - ((double)this.scaledLat / metersScaler);
        this.relativeLon = lon  - ((double)this.scaledLon / metersScaler);
        this.horizontalAccuracy = horizontalAccuracy;
    }

    String generateHash(String serial) {
        return "ppv1:" + this.generateHashScaled(serial,  8) + ":" + serial + ":" + this.relativeLat + ":" + this.relativeLon + ":" + this.horizontalAccuracy;
    }

    private String generateHashScaled(String serial, int complexity) {
        // Only the serial and the scaled coordinates feed the bcrypt hash, at cost factor 8.
        String salt = serial + ":" + this.scaledLat + ":" + this.scaledLon;
        return BCrypt.withDefaults().hashToString(complexity, salt.toCharArray());
    }
}
