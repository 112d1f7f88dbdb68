// Plain stand-in for Fabric, the crash reporting service's starter (not served by any registry):
// it starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Ignores the kits and starts nothing, unlike Fabric, which starts the kits it is given.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
