/*
 * Wraps the activity's context; unlike React Native's, it drops the ReactApplicationContext
 * argument.
 */
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Stand-in for React Native's ThemedReactContext: the activity's context that views are made
 * with.
 */
public class ThemedReactContext extends ContextWrapper {

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
    }
}
