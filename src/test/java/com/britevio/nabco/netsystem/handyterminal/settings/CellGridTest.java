/*
 * Builds CellGrid instances from fake item rows and checks where each item's value lands in the
 * cell array and how one written value spreads across a model's column group. The record and
 * records helpers are public because the view tests build their grids with them too.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellGridTest {

    /** A master-database item row (25 columns) with the given type code and current value. */
    public static MeasurementRecord record(int typeCode, long value) {
        String[] cols = new String[25];
        Object[] row = new Object[25];
        for (int i = 0; i < 25; i++) {
            cols[i] = "c" + i;
            row[i] = (i >= 2 && i <= 4) || (i >= 12 && i <= 23 && i != 15 && i != 20) ? "-" : 0;
        }
        row[1] = typeCode;
        row[8] = 2;
        MatrixCursor c = new MatrixCursor(cols);
        c.addRow(row);
        c.moveToFirst();
        MeasurementRecord r = new MeasurementRecord();
        r.loadFromCursor(c);
        c.close();
        // The value is set after loading, as the end time, and the grid tests expect it back as
        // the cell's code.
        r.setEndTime(value);
        return r;
    }

    public static SparseArray<MeasurementRecord> records(MeasurementRecord... rs) {
        SparseArray<MeasurementRecord> a = new SparseArray<MeasurementRecord>();
        for (MeasurementRecord r : rs) {
            // Keyed by type code, so two records with the same code keep only the last one.
            a.put(r.getTypeCode(), r);
        }
        return a;
    }

    @Test
    public void typeCodesPlaceValuesByUnitRowAndOffset() {
        // The grid has 3 rows of 7 columns, so the middle column is 3.
        CellGrid grid = new CellGrid(0, 0, 0, 3, 7, false, null,
                records(record(213, 4), record(112, 5), record(30, 6), record(1234, 9)));
        CellDisplay[][] cells = grid.getCells();
        // unit 2 counts right from the middle column, unit 1 left, unit 0 is the middle
        assertEquals(213, cells[0][6].getSequence());
        assertEquals(4L, cells[0][6].getCode());
        assertEquals(112, cells[0][1].getSequence());
        assertEquals(5L, cells[0][1].getCode());
        assertEquals(30, cells[2][3].getSequence());
        assertEquals(6L, cells[2][3].getCode());
        assertEquals("13", cells[0][6].getLabel());
    }

    @Test
    public void aValueReachesEveryCellOfTheSameUnitGroup() {
        // this model reads its data in units of two columns
        CellGrid grid = new CellGrid(120836010, 0, 0, 1, 4, false, null, records());
        // Row 0 column 2 is written; with two-column groups its partner column 3 takes 7 as well,
        // while column 1 keeps 0.
        grid.setCellValue(0, 2, 7L);
        CellDisplay[] row = grid.getCells()[0];
        assertEquals(7L, row[2].getCode());
        assertEquals(7L, row[3].getCode());
        assertEquals(0L, row[1].getCode());

        // With model code 0, the same write leaves column 3 at 0.
        CellGrid single = new CellGrid(0, 0, 0, 1, 4, false, null, records());
        single.setCellValue(0, 2, 7L);
        assertEquals(0L, single.getCells()[0][3].getCode());
    }
}
