/*
 * Lists packages; unlike React Native's, the constructor keeps no application.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: it lists the packages whose view managers the
 * host registers.
 */
public abstract class ReactNativeHost {

    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
