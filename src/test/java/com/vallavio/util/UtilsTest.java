/*
 * Unit checks for two Utils helpers. One is unique naming, which adds or advances a " (n)" counter
 * past the taken names. The other is byte-count formatting in binary or decimal units.
 */
package com.vallavio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void uniqueNameCountsUpPastTakenNames() {
        // With "a" and "a (1)" taken, the counter moves to the first free number, 2.
        assertEquals("a (2)", Utils.getUniqueName(Arrays.asList("a", "a (1)"), "a"));
        assertEquals("b", Utils.getUniqueName(Arrays.asList("a"), "b"));
        // A name that already carries a counter is not suffixed again: taking "a (3)" yields "a
        // (4)", not "a (3) (1)".
        assertEquals("a (4)", Utils.getUniqueName(Arrays.asList("a (3)"), "a (3)"));
    }

    @Test
    public void byteCountsUseBinaryOrDecimalUnits() {
        // Below the first unit step, the count is printed whole in bytes.
        assertEquals("999 B", Utils.humanReadableByteCount(999, false));
        // 1536 is 1.5 × 1024 and 1500 is 1.5 × 1000; the expected text goes through String.format
        // so its decimal separator follows the default locale.
        assertEquals(String.format("%.1f KiB", 1.5), Utils.humanReadableByteCount(1536, false));
        assertEquals(String.format("%.1f kB", 1.5), Utils.humanReadableByteCount(1500, true));
    }
}
