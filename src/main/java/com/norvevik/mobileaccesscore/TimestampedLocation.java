/*
 * Copies a Location and stamps the copy time, which staleness checks use instead of the fix time.
 */
package com.norvevik.mobileaccesscore;

import android.location.Location;

class TimestampedLocation extends Location {
  private long creationTimeMillis = System.currentTimeMillis();

  public TimestampedLocation(Location source) {
    super(source);
  }

  public long getCreationTime() {
    return creationTimeMillis;
  }
}
