// Stand-in for Capacitor's PluginCall: Capacitor, the host of the web app, is not part of this
// repository (see README).
package com.getcapacitor;

/** One call of a plugin method by the web app: its data, then its result or its rejection. */
public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.optString(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
        return data.has(name) ? data.optLong(name) : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        return data.has(name) ? data.optInt(name) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return data.has(name) ? data.optBoolean(name) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // Only stores the result for getResult, unlike Capacitor, whose resolve sends it back to
        // the web app.
        this.result = result;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /** What the call resolved with; null unless it resolved. */
    public JSObject getResult() {
        return result;
    }

    /** Why the call was rejected; null unless it was. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
