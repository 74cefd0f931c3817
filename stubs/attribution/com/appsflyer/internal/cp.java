// A stand-in for the attribution SDK's holder subclass, written from the calls of ab$5$3 only.
package com.appsflyer.internal;

public class cp extends h {
}
