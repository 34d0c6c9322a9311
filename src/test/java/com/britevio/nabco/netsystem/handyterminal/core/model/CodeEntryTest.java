/*
 * Checks that CodeEntry.loadFromCursor reads its fields from a one-row cursor and that formatMajor
 * zero-pads the major code.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeEntryTest {
    @Test
    public void loadsColumnsInOrderAndPadsTheMajorCode() {
        // The values follow the column order given here; the ID column is not checked.
        MatrixCursor c = new MatrixCursor(new String[] {"ID", "Entry", "Lower", "Status"});
        c.addRow(new Object[] {1, 7, 3, 2});
        c.moveToFirst();
        CodeEntry e = new CodeEntry();
        e.loadFromCursor(c);
        assertEquals(7, e.getMajor());
        assertEquals(3, e.getMinor());
        assertEquals(2, e.getStatus());
        // A major code of 7 comes out padded to four digits.
        assertEquals("0007", e.formatMajor());
    }
}
