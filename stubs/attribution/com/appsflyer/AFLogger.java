// A stand-in for the attribution SDK's logger, written from the calls of ab$5$3 only: it is not the SDK.
package com.appsflyer;

import android.util.Log;

public final class AFLogger {
    private AFLogger() {
    }

    public static void afErrorLog(String message, Throwable throwable) {
        Log.e("AFLogger", message, throwable);
    }
}
