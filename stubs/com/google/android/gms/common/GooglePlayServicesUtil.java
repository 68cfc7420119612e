// Stand-in for Google Play services' availability check (an outside service): it reports the
// services present, so that the map screens open.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
