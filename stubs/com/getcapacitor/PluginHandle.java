// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here): creates and
// loads one plugin, and brings the web layer's calls to its plugin methods.
package com.getcapacitor;

import java.lang.reflect.Method;

public class PluginHandle {
    private final Plugin instance;

    public PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.bridge = bridge;
        instance.load();
    }

    public Plugin getInstance() {
        return instance;
    }

    public void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " is no plugin method");
        }
        method.invoke(instance, call);
    }
}
