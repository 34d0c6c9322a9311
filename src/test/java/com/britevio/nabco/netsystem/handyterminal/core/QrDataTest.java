/*
 * Tests QrData.parse against fixed QR texts. After each parse the test checks the accepted or
 * rejected result, the box-type error flag, the extended, JIS and dashed states, and the label and
 * id getters. The tests also check how setSeparator changes the label of a mode-0 code.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The label rules the QR reader rests on: which texts are accepted, and the label of each format.
 */
@RunWith(RobolectricTestRunner.class)
public class QrDataTest {
    /**
     * 27 characters; accepted on its own as the short form.
     */
    private static final String HEAD = "013123456701052409000123045";

    /**
     * Pads HEAD plus the extension with spaces to 200 characters to form the long text; a longer
     * text is left unchanged.
     */
    private static String padded(String extension) {
        StringBuilder text = new StringBuilder(HEAD + extension);
        while (text.length() < 200) {
            text.append(' ');
        }
        return text.toString();
    }

    @Test
    public void acceptsTwentySevenDigitsOrTheLongFormWithBoxType30Or80() {
        QrData qr = new QrData();
        // 26 characters are rejected, and the box-type flag stays clear, so that flag only marks a
        // bad box type.
        assertFalse(qr.parse(HEAD.substring(1)));
        assertFalse(qr.isBoxTypeError());
        assertFalse(qr.parse("02" + HEAD.substring(2)));    // mode 2 is not supported

        assertTrue(qr.parse(padded("30 1")));
        assertTrue(qr.isExtended());
        // In the long form, getRawCode returns only the 27-character head.
        assertEquals(HEAD, qr.getRawCode());
        assertFalse(qr.parse(padded("55")));
        assertTrue(qr.isBoxTypeError());
        // A box type that is not numeric is rejected without raising the box-type flag.
        assertFalse(qr.parse(padded("3X")));
        assertFalse(qr.isBoxTypeError());
    }

    @Test
    public void labelsOfEachFormatAndTheVersion0Revision() {
        QrData qr = new QrData();
        assertTrue(qr.parse(HEAD));
        assertEquals("E249_0123AS", qr.getLabel());
        assertEquals("123456701", qr.getId());

        assertTrue(qr.parse("113123456701052409150123045"));
        assertEquals("E24915_0123AS", qr.getLabel());

        assertTrue(qr.parse("913123456701052409123456789"));
        assertTrue(qr.isJis());
        assertEquals("2491-2345-6789", qr.getLabel());

        // mode 0 (version 0): the kind text gives way to the revision, "-" until one is chosen
        assertTrue(qr.parse("00" + HEAD.substring(2)));
        assertTrue(qr.isDashed() && qr.isSeparatorDefault());
        assertEquals("-249_0123AS", qr.getLabel());
        // Once a separator is chosen, it replaces the leading "-" in the label.
        qr.setSeparator("B");
        assertFalse(qr.isSeparatorDefault());
        assertEquals("B249_0123AS", qr.getLabel());
        assertTrue(qr.parse("009" + HEAD.substring(3)));
        assertFalse(qr.isDashed());    // category 9 never asks for a revision
    }
}
