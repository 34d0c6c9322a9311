/*
 * Holds one row read from a database Cursor: three labels, three codes and a second label set,
 * each keyed by a state index 0-2, plus the element and bit position that place this row in flag
 * arrays. loadFromCursor must run before any getter, and updateFlags recomputes the two booleans
 * from caller-supplied flag arrays at that position.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

// カーソル情報(SQLから)
public class CursorRecord extends RecordBase {

    private SparseArray<String> labels = null;
    private SparseIntArray codes = null;
    private int flagIndex = 0;
    private int flagBit = 0;
    private boolean activeFlag = false;
    private boolean otherFlag = false;
    private SparseArray<String> extraLabels = null;

    public void loadFromCursor(Cursor cursor) {
        // Columns 0 and 9 are read but not kept, and the column order 1-12 below must match the
        // query that produced the cursor.
        cursor.getInt(0);

        labels = new SparseArray<>(3);
        labels.append(0, cursor.getString(1));
        labels.append(1, cursor.getString(2));
        labels.append(2, cursor.getString(3));
        codes = new SparseIntArray(3);
        codes.append(0, cursor.getInt(4));
        codes.append(1, cursor.getInt(5));
        codes.append(2, cursor.getInt(6));

        // フラグ配列上の位置(要素番号とビット位置)
        flagIndex = cursor.getInt(7);
        flagBit = cursor.getInt(8);

        cursor.getInt(9);
        extraLabels = new SparseArray<>(3);
        extraLabels.append(0, cursor.getString(10));
        extraLabels.append(1, cursor.getString(11));
        extraLabels.append(2, cursor.getString(12));
    }

    /**
     * Both arrays are tested at the same position, e.g. flagIndex 1 and flagBit 2 with
     * activeFlags[1] = 0x0004 make isActive true.
     */
    public void updateFlags(int[] activeFlags, int[] otherFlags) {
        activeFlag = isBitSet(activeFlags, flagIndex, flagBit);
        otherFlag = isBitSet(otherFlags, flagIndex, flagBit);
    }

    private static boolean isBitSet(int[] flags, int idx, int bitPos) {
        // A null array or an index past its end gives false instead of throwing.
        return flags != null && idx < flags.length && ((flags[idx] >> bitPos) & 0x0001) == 0x0001;
    }

    public int getCode(int stateIndex) {
        // SparseIntArray.get returns 0 for a state index other than 0-2, while the label getters
        // return null in that case.
        return codes.get(stateIndex);
    }

    public String getLabel(int stateIndex) {
        return labels.get(stateIndex);
    }

    public String getExtraLabel(int stateIndex) {
        return extraLabels.get(stateIndex);
    }

    public boolean isActive() {
        return activeFlag;
    }

    public boolean isOtherActive() {
        return otherFlag;
    }
}
