/*
 * Holds one process-wide map from a class to the object registered for it. getInstance() returns
 * null until init() has run, and init() creates the registry only once.
 */
package com.taldevo.locator;

import java.util.HashMap;

/** The app's registry of its running services, keyed by class. Bootstrap creates it with init(). */
public class ServiceLocator {
    private static ServiceLocator instance;
    private final HashMap<Class<?>, Object> services = new HashMap<>();

    public static synchronized ServiceLocator getInstance() {
        return instance;
    }

    public static synchronized ServiceLocator init() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public synchronized <T> T get(Class<T> clazz) {
        // Gives null when nothing is registered under the class; registering again under the same
        // class replaces the earlier object.
        return clazz.cast(services.get(clazz));
    }

    public synchronized <T> void register(Class<T> clazz, T service) {
        services.put(clazz, service);
    }

    public synchronized void unregister(Class<?> clazz) {
        services.remove(clazz);
    }
}
