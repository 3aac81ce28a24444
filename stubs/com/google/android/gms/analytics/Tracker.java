// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, a service that is not
// rebuilt): the type only, as the app declares a field of it and never uses it.
package com.google.android.gms.analytics;

public class Tracker {
}
