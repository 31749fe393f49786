// Stand-in for the Crashlytics kit, which no registry here serves: Fabric.with only takes it.
package com.crashlytics.android;

public class Crashlytics {
}
