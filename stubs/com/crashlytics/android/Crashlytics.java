// Plain stand-in for the Crashlytics crash reporting kit (a service, not served by any registry):
// it reports nothing.
package com.crashlytics.android;

/**
 * Empty, unlike the real kit and its static logException.
 */
public class Crashlytics {
}
