/*
 * Drives CellGridView with touches in paint and erase mode over a 2 by 7 grid and checks the
 * values written into the cells, which keep their items' type codes. It also checks that
 * VecAreaView widens its column division and sets both offsets when the door offset is set, and
 * drops the column offset when it is cleared.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGridTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AreaEditorViewsTest {

    private static void touch(CellGridView view, int action, float x, float y) {
        // The final 0 is the meta state, and the event is recycled because obtain takes it from a
        // shared pool.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void paintingAndErasingCellsSetsTheValuesOfTheTouchedItems() {
        CellGrid grid = new CellGrid(0, 0, 0, 2, 7, false, null,
                CellGridTest.records(CellGridTest.record(213, 0), CellGridTest.record(222, 0)));
        CellGridView view = new CellGridView(RuntimeEnvironment.getApplication(), grid, new Handler(Looper.getMainLooper()));
        // 700 by 200 pixels over 7 columns and 2 rows gives 100-pixel cells, so x 650 y 50 is row
        // 0 column 6, and x 550 y 150 is row 1 column 5.
        view.layout(0, 0, 700, 200);

        view.setPaintMode(CellGridView.PaintMode.CELL_PAINT, 2L);
        touch(view, MotionEvent.ACTION_DOWN, 650, 50);
        // The move ends in a second cell, which is painted as well as the cell the touch started
        // in.
        touch(view, MotionEvent.ACTION_MOVE, 550, 150);
        CellDisplay[][] cells = grid.getCells();
        // the cell keeps its item's type code, which the screen uses as the key to write back
        assertEquals(213, cells[0][6].getSequence());
        assertEquals(2L, cells[0][6].getCode());
        assertEquals(222, cells[1][5].getSequence());
        assertEquals(2L, cells[1][5].getCode());

        view.setPaintMode(CellGridView.PaintMode.ERASE, 0L);
        touch(view, MotionEvent.ACTION_DOWN, 650, 50);
        // Erasing leaves 15 in the cell, even though the mode was set with 0.
        assertEquals(15L, cells[0][6].getCode());
    }

    @Test
    public void doorOffsetWidensTheVectorGridOnBothSides() {
        VecAreaView view = new VecAreaView(RuntimeEnvironment.getApplication());
        // A 2 in the sixth parameter gives 12 columns and offsets of 2 on both columns and rows.
        view.updateFromSettings(0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0);
        assertEquals(12, view.getColDivideNum());
        assertEquals(2, view.getColDivideOffsetNum());
        assertEquals(2, view.getRowDivideOffsetNum());
        view.updateFromSettings(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0, view.getColDivideOffsetNum());
    }
}
