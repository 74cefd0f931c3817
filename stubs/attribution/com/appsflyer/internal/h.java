// A stand-in for the attribution SDK's application holder, written from the calls of ab$5$3 only.
package com.appsflyer.internal;

import android.app.Application;

public class h {
    public Application values;
}
