/*
 * Builds a location token. The constructor splits each coordinate into a rounded integer part and
 * a floating remainder. buildToken joins a bcrypt hash of the id and both integer parts with the
 * id, both remainders and the accuracy, all separated by colons.
 */
package com.norvevik.mobileaccesscore;

import at.favre.lib.crypto.bcrypt.BCrypt;

class PpvTokenBuilder {
    private int scaledLatitude;
    private int scaledLongitude;
    private double latitudeOffset;
    private double longitudeOffset;
    private double accuracy;

    PpvTokenBuilder(double latitude, double longitude, double accuracy, double encodingPrecision) {
        // With precision 1000, latitude 37.77493 gives 37775 and a remainder near -0.00007.
        this.scaledLatitude = (int)Math.round(latitude * encodingPrecision);
        this.scaledLongitude = (int)Math.round(longitude * encodingPrecision);
        this.latitudeOffset = latitude - scaledLatitude / encodingPrecision;
        this.longitudeOffset = longitude - scaledLongitude / encodingPrecision;
        this.accuracy = accuracy;
    }

    String buildToken(String ppvId) {
        return "ppv1:" + bcryptHash(ppvId, 8) + ":" + ppvId + ":" + this.latitudeOffset + ":" + this.longitudeOffset + ":" + this.accuracy;
    }

    private String bcryptHash(String ppvId, int rounds) {
        String input = ppvId + ":" + scaledLatitude + ":" + scaledLongitude;
        BCrypt.Hasher hasher = BCrypt.withDefaults();
        return hasher.hashToString(rounds, input.toCharArray());
    }
}
