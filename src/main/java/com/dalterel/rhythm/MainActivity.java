package com.dalterel.rhythm;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// ============================================================
// Capacitor BridgeActivity — хост для WebView + JS.
// Регистрирует оба нативных плагина (DndPlugin, TimerServicePlugin)
// перед super.onCreate().
// ============================================================
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super.onCreate builds the bridge and loads the registered plugins, so plugins registered
    // after it are not visible to JS.
    registerPlugin(DndPlugin.class);
    registerPlugin(TimerServicePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
