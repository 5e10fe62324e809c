/*
 * Registers each view manager from the host's packages under getName(), a later one replacing an
 * earlier one of the same name. createView makes views by that name, a method React Native's
 * ReactActivity does not have.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for React Native's ReactActivity: react-android is not served here, and React Native's
 * JS engine and native bridge do not load under Robolectric. It does the host's part only: it
 * takes the view managers from the packages of the application's ReactNativeHost and shows an
 * empty root view where the JS screen named by getMainComponentName() would render.
 */
public abstract class ReactActivity extends Activity {

    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private ThemedReactContext mThemedContext;
    private FrameLayout mRootView;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        ReactApplicationContext reactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : host.getPackages()) {
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                mViewManagers.put(manager.getName(), manager);
            }
        }
        mThemedContext = new ThemedReactContext(reactContext, this);
        mRootView = new FrameLayout(this);
        // Names the JS screen that would render here.
        mRootView.setContentDescription(getMainComponentName());
        setContentView(mRootView);
    }

    /**
     * The root view that the JS screen renders into.
     */
    public ViewGroup getReactRootView() {
        return mRootView;
    }

    /**
     * What JS rendering asks of the host: the view of a component, made by the manager
     * registered under that component's name.
     */
    public View createView(String className) {
        ViewManager manager = mViewManagers.get(className);
        if (manager == null) {
            throw new IllegalArgumentException("No ViewManager found for class " + className);
        }
        return manager.createView(mThemedContext);
    }
}
