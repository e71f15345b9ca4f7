package com.callator.mobile.utils.version;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An APK versionCode has seven digits; a version matches it with every part after the first padded
 * to two digits.
 */
public class VersionCodeTest {

    @Test
    public void versionMatchesWithPaddedParts() {
        VersionCode code = VersionCode.create("3003004");
        assertTrue(code.matchesPrefix(new DigitSequence(3, 0, 30)));
        assertFalse(code.matchesPrefix(new DigitSequence(3, 3)));
        assertFalse(code.matchesPrefix(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void leadingZeroIsRejected() {
        VersionCode.create("0300300");
    }

    @Test(expected = IllegalArgumentException.class)
    public void wrongLengthIsRejected() {
        VersionCode.create("300300");
    }
}
