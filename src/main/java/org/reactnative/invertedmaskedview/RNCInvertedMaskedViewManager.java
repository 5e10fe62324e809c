/*
 * Exposes RNCInvertedMaskedView to React Native under the name "RNCInvertedMaskedView" and creates
 * each instance with the themed context the framework passes in; as a ViewGroupManager it manages
 * views that can hold children.
 */
package org.reactnative.invertedmaskedview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class RNCInvertedMaskedViewManager extends ViewGroupManager<RNCInvertedMaskedView> {

    private static final String REACT_CLASS = "RNCInvertedMaskedView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNCInvertedMaskedView createViewInstance(ThemedReactContext reactContext) {
        return new RNCInvertedMaskedView(reactContext);
    }

}
