// Stand-in for Capacitor's JSObject: Capacitor, the host of the web app, is not part of this
// repository (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the web app and a plugin. */
public class JSObject extends JSONObject {

    /** Unlike JSONObject's, throws no checked exception: a boolean under a key is always valid. */
    @Override
    public JSObject put(String name, boolean value) {
        // Other value types keep JSONObject's throwing put, unlike Capacitor's JSObject.
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
