// Stand-in for Fabric's crash reporting start-up, which no registry here serves: it takes the kits and does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
