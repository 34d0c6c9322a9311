/*
 * Reads an option-set row from a cursor: record number, site code, and the list of option ids
 * whose columns are non-zero.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;

import java.util.Arrays;

public class OptionSetRecord extends RecordBase {

    private int recordNumber = 0;
    private int siteCode = 0;
    private int[] optionIds = null;

    public int getSiteCode() {
		return siteCode;
	}

	public OptionSetRecord() {
        super();
        // nothing to do here
    }

    public void loadFromCursor(Cursor cursor) {
        recordNumber = cursor.getInt(0);
        siteCode = cursor.getInt(2);

        // 有効な列ごとにオプション番号を格納
        int[] tempIds = new int[12];
        // Columns 3 to 12 map to ids 2 to 11 (column minus one) and column 13 to 21, in column
        // order, so at most 11 of the 12 slots fill before trimming; non-zero columns 3, 5 and 13
        // give {2, 4, 21}.
        int n = 0;

        if (cursor.getInt(3) != 0) {
            tempIds[n++] = 2;
        }

        if (cursor.getInt(4) != 0) {
            tempIds[n++] = 3;
        }

        if (cursor.getInt(5) != 0) {
            tempIds[n++] = 4;
        }

        if (cursor.getInt(6) != 0) {
            tempIds[n++] = 5;
        }

        if (cursor.getInt(7) != 0) {
            tempIds[n++] = 6;
        }

        if (cursor.getInt(8) != 0) {
            tempIds[n++] = 7;
        }

        if (cursor.getInt(9) != 0) {
            tempIds[n++] = 8;
        }

        if (cursor.getInt(10) != 0) {
            tempIds[n++] = 9;
        }

        if (cursor.getInt(11) != 0) {
            tempIds[n++] = 10;
        }

        if (cursor.getInt(12) != 0) {
            tempIds[n++] = 11;
        }

        if (cursor.getInt(13) != 0) {
            tempIds[n++] = 21;
        }

        optionIds = Arrays.copyOf(tempIds, n);
    }

    public int getRecordNumber() {

        return recordNumber;
    }

    public int[] getOptionIds() {

        // Call only after loadFromCursor, since the array is null before it.
        return Arrays.copyOf(optionIds, optionIds.length);
    }
}
