/*
 * Stand-in for Google Play services' location listener (Play services is a host app that is not
 * here).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
