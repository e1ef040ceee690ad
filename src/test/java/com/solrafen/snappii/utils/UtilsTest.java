/*
 * Pins Utils.md5 of a string with a non-ASCII character (é) to a fixed lowercase hex digest.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Utils' text helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5HashesAllTheUtf8BytesOfTheText() {
        assertEquals("4655bd14eebfaf444e5b33d6851dbbd0", Utils.md5("Caf\u00e9"));
    }
}
