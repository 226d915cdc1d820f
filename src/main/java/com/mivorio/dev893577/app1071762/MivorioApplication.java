/*
 * Keeps the running Application in a static field from onCreate on, so code without a Context,
 * such as ConnectivityCheck, can reach one; before onCreate getInstance returns null.
 */
package com.mivorio.dev893577.app1071762;

import android.app.Application;

public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
