/*
 * Serves as the app's Application and gives React Native one host, built once with this
 * Application and returned by every getReactNativeHost call. The host's package list holds only
 * the inverted masked view package.
 */
package com.fenbezo.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import org.reactnative.invertedmaskedview.RNCInvertedMaskedViewPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    // The packages whose native views the JS side can render.
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // singletonList can't be changed, so adding a package means returning a new list here
            // rather than adding to this one.
            return Collections.<ReactPackage>singletonList(new RNCInvertedMaskedViewPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
