/*
 * Feeds one catalog row at a time to UnitInfo through a MatrixCursor and checks the fields and
 * flags it derives, how its data block is fitted to the value count, and the static version and
 * code checks on each side of their edges. The helper fixes every column except code, value count,
 * revision, level mode, prefix and one extra column, so each case varies only those.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitInfoTest {

    /** One Model row as MasterDatabase reads it: 23 columns in the order load documents. */
    static UnitInfo unit(int code, int valueCount, int revision, int levelMode, String prefix, int extra) {
        String[] cols = new String[23];
        for (int i = 0; i < 23; i++) {
            cols[i] = "c" + i;
        }
        MatrixCursor c = new MatrixCursor(cols);
        // The columns are only named c0 to c22, so position decides meaning: code at index 1,
        // value count at 5, revision at 6, short name at 7, message group 12 at 9, level mode at
        // 11, label at 12, prefix at 13, extra at 19.
        c.addRow(new Object[] {1, code, "name0", "name1", "name2", valueCount, revision, "SHORT", 70, 12, 2,
                levelMode, "MODEL", prefix, 3, 1, 0, 1, 0, extra, 0, 0, 0});
        // A new cursor sits before its first row, so without this move loadFromCursor would have
        // no row to read.
        c.moveToFirst();
        UnitInfo u = new UnitInfo();
        u.loadFromCursor(c);
        // The assertions run after close, so they depend on loadFromCursor having taken every
        // value out of the row.
        c.close();
        return u;
    }

    @Test
    public void catalogRowGivesDerivedKindAndFlags() {
        // The prefix "-" is expected back as an empty string, and the value count 8 as the data
        // length.
        UnitInfo u = unit(200059010, 8, 125000, 2, "-", 5);
        assertEquals(200059010, u.getCode());
        assertEquals("name1", u.getNameTable().get(1));
        assertEquals("SHORT", u.getShortName());
        assertEquals("MODEL", u.getLabel());
        assertEquals("", u.getPrefix());
        assertEquals(12, u.getMessageGroupId());
        assertEquals(8, u.getDataLength());
        assertEquals(2, u.getKind());
        assertTrue(u.isExtended());
        assertTrue(u.isSupportedCode());
        assertTrue(u.isCurrentFlag());
        assertTrue(u.isInYList());
        assertTrue(u.isInSpecialList());
        assertTrue(u.isInExtraSet());
        assertTrue(u.hasLevelOne());
        assertTrue(u.isHasLevelTwo());
        assertFalse(u.isUseDotted());
        assertTrue(u.hasQualifierA());
        assertFalse(u.hasQualifierB());
        assertTrue(u.hasQualifierC());
        assertFalse(u.hasQualifierD());

        // A kind-1 code from an old revision: none of the code-derived flags hold.
        UnitInfo old = unit(0x1000000, 4, 9000, 3, "P", 0);
        assertEquals(1, old.getKind());
        assertFalse(old.isExtended());
        assertFalse(old.isSupportedCode());
        assertFalse(old.isCurrentFlag());
        assertFalse(old.isInExtraSet());
        assertTrue(old.isUseDotted());
    }

    @Test
    public void dataBlockIsTrimmedOrPaddedToTheValueCount() {
        UnitInfo u = unit(200059010, 4, 125000, 1, "-", 0);
        // Six values go into a block of four, so only the first four are kept.
        u.copyDataArray(new int[] {1, 2, 3, 4, 5, 6});
        assertArrayEquals(new int[] {1, 2, 3, 4}, u.getDataCopy());
        // A shorter input is padded with zeros up to the value count of 4.
        u.copyDataArray(new int[] {7});
        int[] copy = u.getDataCopy();
        assertArrayEquals(new int[] {7, 0, 0, 0}, copy);
        // Changing the returned array must not reach the unit, so each getDataCopy call has to
        // hand out a separate copy.
        copy[0] = 9;
        assertEquals(7, u.getDataCopy()[0]);
    }

    @Test
    public void versionAndCodeChecksAtTheirBoundaries() {
        // Below version 10000 only enabled low-version codes pass; from 10000 only excluded codes fail.
        assertTrue(UnitInfo.isValidForType(9999, 120647010, true));
        assertFalse(UnitInfo.isValidForType(9999, 120647010, false));
        assertFalse(UnitInfo.isValidForType(9999, 200000000, true));
        assertTrue(UnitInfo.isValidForType(10000, 200000000, false));
        assertFalse(UnitInfo.isValidForType(10000, 121007010, true));

        // The pairs sit one apart across each edge: 33488895 gives 1 and 33488896 gives 0,
        // 33554431 gives 1 and 33554432 gives 3, 67043328 gives 3 and 67043329 gives 2.
        assertEquals(0, UnitInfo.rangeKind(33488896));
        assertEquals(1, UnitInfo.rangeKind(33488895));
        assertEquals(1, UnitInfo.rangeKind(33554431));
        assertEquals(3, UnitInfo.rangeKind(33554432));
        assertEquals(3, UnitInfo.rangeKind(67043328));
        assertEquals(2, UnitInfo.rangeKind(67043329));
        assertTrue(UnitInfo.isRangeKindTwo(67043329));

        assertTrue(UnitInfo.matchesGroupPrefix(200123999));
        assertFalse(UnitInfo.matchesGroupPrefix(200124080));
        assertTrue(UnitInfo.isInGroupBelow(200123075));
        assertFalse(UnitInfo.isInGroupBelow(200123085));

        assertTrue(UnitInfo.isInListD(200250010));
        // A code in list D gets the _EX suffix on its product name, while 200030020 gets the plain
        // name.
        assertEquals("UG-A10_EX", UnitInfo.productName(200250010));
        assertEquals("UG-A10", UnitInfo.productName(200030020));
    }
}
