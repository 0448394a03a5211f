// Stand-in for Capacitor's BridgeActivity: Capacitor, the host of the web app, is not part of this
// repository (see README). It hosts no WebView; the web app's calls reach the plugins through
// callPlugin.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Activity that loads the registered plugins and carries the web app's calls to them. */
public class BridgeActivity extends Activity {

    private static final String TAG = "Capacitor";

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    /** Plugins registered before onCreate are loaded by it. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(name, plugin);
                Log.i(TAG, "Loaded plugin " + name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load plugin " + name, e);
            }
        }
    }

    /**
     * The web app's call: runs the @PluginMethod methodName of the plugin pluginName with data and
     * returns the call, resolved or rejected.
     */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject(pluginName + " plugin is not implemented on android");
            return call;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Runs the plugin method at once on the calling thread, unlike Capacitor, which queues
            // plugin calls on its own background thread.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + pluginName + "." + methodName, e);
        }
        return call;
    }
}
