// Stand-in for Firebase's FirebaseApp: named apps registered once per process (one Application each).
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseApp {

    /**
     * Names are kept per application context here, so another context can reuse a name, unlike
     * Firebase, which keeps one process-wide map keyed by name.
     */
    private static final Map<Context, Map<String, FirebaseApp>> apps = new WeakHashMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.options = options;
    }

    /**
     * As in Firebase, a name can be registered only once.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Map<String, FirebaseApp> named = apps.computeIfAbsent(context.getApplicationContext(), c -> new HashMap<>());
        if (named.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), name, options);
        named.put(name, app);
        return app;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
