package se.wellerel.workout.lite;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Play services, which the host provides: SUCCESS unless a test sets another status.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServices {
    static int status = 0;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
