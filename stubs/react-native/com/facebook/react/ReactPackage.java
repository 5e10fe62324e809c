/*
 * Supplies view managers only; React Native's also declares createNativeModules.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/**
 * Stand-in for React Native's ReactPackage: what a native module hands the host.
 */
public interface ReactPackage {
    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
