// Stand-in for Capacitor's annotation of the same name: Capacitor, the host of the web app, is
// not part of this repository (see README).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin as the web app calls it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here; Capacitor's annotation gives name a default.
     */
    String name();
}
