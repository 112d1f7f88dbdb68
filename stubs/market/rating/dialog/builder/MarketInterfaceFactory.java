// Plain stand-in for the app store rating dialog (a store service, not served by any registry):
// create().show() shows nothing.
package market.rating.dialog.builder;

import android.content.Context;

public class MarketInterfaceFactory {
    public MarketInterfaceFactory(Context context) {
    }

    public MarketInterfaceFactory create() {
        return this;
    }

    public void show() {
    }
}
