// Stand-in for Capacitor's Plugin: Capacitor, the host of the web app, is not part of this
// repository (see README).
package com.getcapacitor;

import android.content.Context;

/** Base of a native plugin; BridgeActivity creates it and gives it its context. */
public class Plugin {

    Context context;

    public Context getContext() {
        return context;
    }
}
