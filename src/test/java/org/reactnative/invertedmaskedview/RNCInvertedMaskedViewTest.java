/*
 * Draws an RNCInvertedMaskedView, made through the view managers MainActivity registers, into a
 * 100 by 100 bitmap. It checks that the first child cuts a hole in the second: pixels under the
 * mask come out transparent and the rest keep the content's red.
 */
package org.reactnative.invertedmaskedview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.fenbezo.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw paint real pixels that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RNCInvertedMaskedViewTest {

    @Test
    public void drawsTheContentWithTheMaskCutOut() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View view = activity.createView("RNCInvertedMaskedView");
        assertTrue(view instanceof RNCInvertedMaskedView);

        ViewGroup masked = (ViewGroup) view;
        View mask = new View(activity);
        mask.setBackgroundColor(Color.BLACK);
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        masked.addView(mask);
        masked.addView(content);
        // React Native places every view itself.
        masked.layout(0, 0, 100, 100);
        content.layout(0, 0, 100, 100);
        // The mask spans 25 to 75 on both axes, so (50, 50) lies inside it and (10, 10) outside.
        mask.layout(25, 25, 75, 75);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        masked.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
