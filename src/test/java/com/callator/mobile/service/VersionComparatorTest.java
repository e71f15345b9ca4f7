package com.callator.mobile.service;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Client upgrade offers: a version is newer by its numeric parts, not by text order.
 */
public class VersionComparatorTest {

    private final VersionComparator comparator = new VersionComparator();

    @Test
    public void comparesPartsAsNumbers() {
        assertTrue(comparator.isNewerVersion("3.0.9", "3.0.10"));
        assertFalse(comparator.isNewerVersion("3.0.10", "3.0.9"));
        assertFalse(comparator.isNewerVersion("3.0.30", "3.0.30"));
    }

    @Test
    public void longerAvailableVersionIsNewerAndMissingValuesDecide() {
        assertTrue(comparator.isNewerVersion("3.0", "3.0.1"));
        assertTrue(comparator.isNewerVersion(null, "1.0"));
        assertFalse(comparator.isNewerVersion("1.0", null));
        assertTrue(comparator.isNewerVersion("3.0b", "3.1"));
    }
}
