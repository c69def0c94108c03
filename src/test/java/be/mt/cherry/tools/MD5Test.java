/*
 * Checks that MD5.md5 returns the digest as 32 lowercase hex digits.
 */
package be.mt.cherry.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {
    @Test
    public void md5IsLowercaseHexOfThirtyTwoDigits() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
    }
}
