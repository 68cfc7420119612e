// Stand-in for Google Play services' connection result codes (an outside service): only the code
// the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
