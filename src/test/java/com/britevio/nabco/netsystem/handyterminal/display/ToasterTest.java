package com.britevio.nabco.netsystem.handyterminal.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Rules the link frames, snapshot files and labels rest on: CRC and checksum, byte order, the
 * date and time encoding, bit arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ToasterTest {

    @Test
    public void crcAndChecksumOverKnownBytes() {
        int[] data = new int[11];
        for (int i = 0; i < 9; i++) {
            data[i] = '1' + i; // "123456789", the standard check string
        }
        assertEquals(0x29B1, Toaster.calcCrc(data, 9));
        data[9] = 0x29;  // high byte first, as CommandSession stores it
        data[10] = 0xB1;
        assertTrue(Toaster.checkCrc(data, 11));
        data[4] ^= 1;
        assertFalse(Toaster.checkCrc(data, 11));
        // NswMessage's example: 01 02 FF sums to 0x102, checksum 0x02
        assertTrue(Toaster.isChecksumValid(false, 0, 3, new int[]{0x01, 0x02, 0xFF, 0x02}, 0x02));
        assertFalse(Toaster.isChecksumValid(true, 0, 3, new int[]{0x01, 0x02, 0xFE, 0x02}, 0x02));
    }

    @Test
    public void packingInBothByteOrders() {
        assertEquals(0x12345678L, Toaster.toLong(true, 0x78, 0x56, 0x34, 0x12));
        assertEquals(0x12345678L, Toaster.toLong(false, 0x12, 0x34, 0x56, 0x78));
        assertEquals(0xFFFFFFFFL, Toaster.toLong(true, 0xFF, 0xFF, 0xFF, 0xFF));
        assertEquals(0x0102, Toaster.toInt(true, 0x02, 0x01));
        assertEquals(0x0102, Toaster.toInt(false, 0x01, 0x02));
        assertArrayEquals(new int[]{0x78, 0x56, 0x34, 0x12}, Toaster.toIntArray(true, 0x12345678L));
        assertArrayEquals(new int[]{0x12, 0x34, 0x56, 0x78}, Toaster.toIntArray(false, 0x12345678L));
        assertEquals(0x12345678L, Toaster.toUnsigned(true, Toaster.toIntArray(true, 0x12345678L)));
        assertArrayEquals(new int[]{1, 255}, Toaster.bytesToInts(Toaster.toBytes(new int[]{1, 255})));
    }

    @Test
    public void dateEncodingThereAndBack() throws Exception {
        // CommandSession sends year-2000, month, day, hour as one little-endian value
        int value = (int) Toaster.toLong(true, 26, 12, 16, 23);
        assertArrayEquals(new int[]{26, 12, 16, 23}, Toaster.toIntArray(true, value));
        // times are seconds; the display text parses back to the same second
        long seconds = 1800000000L;
        String text = Toaster.formatDate(Toaster.toDate(seconds));
        assertEquals(seconds * 1000,
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(text).getTime());
        // month / MAC ID letters 1-9, X, Y, Z
        for (int m = 1; m <= 12; m++) {
            assertEquals(m, Toaster.textToMacId(Toaster.monthText(m)));
        }
        assertEquals("X", Toaster.monthText(10));
        assertEquals(12, Toaster.textToMacId("z"));
        assertEquals("", Toaster.monthText(0));
    }

    @Test
    public void bitArrays() {
        boolean[] flags = Toaster.toBits(0x01, 0x80);
        assertEquals(16, flags.length);
        for (int i = 0; i < 16; i++) {
            assertEquals(i == 0 || i == 15, flags[i]);
        }
        assertEquals(72, Toaster.toBits(new int[9]).length);
        assertEquals(0x07, Toaster.lowBitsMask(3));
        assertTrue(Toaster.isEmptyRow(new int[]{0, 0}));
        assertFalse(Toaster.isEmptyRow(new int[]{0, 1}));
    }
}
