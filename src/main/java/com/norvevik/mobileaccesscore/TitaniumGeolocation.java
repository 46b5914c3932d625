/*
 * Wraps a copied Location with the wall-clock time it was wrapped, used for freshness checks.
 */
package com.norvevik.mobileaccesscore;

import android.location.Location;

class TitaniumGeolocation extends Location {
    private long timestamp = System.currentTimeMillis();

    public TitaniumGeolocation(Location location) {
        super(location);
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
