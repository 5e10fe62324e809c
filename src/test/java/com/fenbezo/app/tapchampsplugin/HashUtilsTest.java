/*
 * Pins the exact output of base64Sha256String for one input, trailing newline included, so any
 * change to the digest or its encoding fails here.
 */
package com.fenbezo.app.tapchampsplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {

    @Test
    public void hashesToBase64WithTheTrailingNewline() {
        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=\n",
                HashUtils.base64Sha256String("hello"));
    }
}
