// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here): the name
// under which the bridge registers a plugin and the web layer reaches it.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Capacitor's also declares permissions.
     */
    String name();
}
