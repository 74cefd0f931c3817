/*
 * Runs one guarded step: it fills a new holder with the application context when there is one, and
 * hands the holder on only if a check on the holder and context passes; any Throwable is logged,
 * not thrown.
 */
package com.appsflyer.internal;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AFLogger;

final class ab$5$3 implements Runnable {
    private ab$5 configTask;

    ab$5$3(ab$5 configTask) {
        this.configTask = configTask;
    }

    @Override
    public final void run() {
        try {
            h appHolder = new cp();
            Context context = ab.access$5500(this.configTask.this$0);
            // A null context leaves the holder's field unset, but the check below still runs.
            if (context != null) {
                appHolder.values = (Application) context.getApplicationContext();
            }
            if (ab.access$5100(this.configTask.this$0, appHolder, ab.values(ab.access$5500(this.configTask.this$0)))) {
                ab.access$5800(this.configTask.this$0, appHolder);
            }
        } catch (Throwable th) {
            AFLogger.afErrorLog(th.getMessage(), th);
        }
    }
}
