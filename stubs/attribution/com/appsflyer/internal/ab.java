// A stand-in for the attribution SDK's core, written from the calls of ab$5$3 only: it holds a
// Context, answers the check with checkPasses, and keeps the holder it is handed in passedOn.
package com.appsflyer.internal;

import android.content.Context;

public class ab {
    final Context context;
    boolean checkPasses = true;
    h passedOn;

    public ab(Context context) {
        this.context = context;
    }

    static Context access$5500(ab owner) {
        return owner.context;
    }

    static String values(Context context) {
        return context == null ? null : context.getPackageName();
    }

    static boolean access$5100(ab owner, h holder, String packageName) {
        return owner.checkPasses;
    }

    static void access$5800(ab owner, h holder) {
        owner.passedOn = holder;
    }
}
