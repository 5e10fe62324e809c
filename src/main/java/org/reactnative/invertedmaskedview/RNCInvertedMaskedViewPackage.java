/*
 * Gives React Native a single view manager, a new RNCInvertedMaskedViewManager on each call;
 * MainApplication's host lists this package as its only one.
 */
package org.reactnative.invertedmaskedview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RNCInvertedMaskedViewPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RNCInvertedMaskedViewManager());
    }
}
