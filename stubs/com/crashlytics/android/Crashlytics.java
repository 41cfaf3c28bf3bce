/*
 * Stand-in for Crashlytics, the crash reporting kit (not served): ProjApp hands an instance to
 * Fabric.with. It records and sends nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
