/*
 * Holds one detail row read from a database cursor: record number, type code, a priority, and a
 * label and a count for each display index 0 to 2. CsvExporter reads the label for its display
 * index when a record's rank selects a detail map.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

public class DetailRecord extends RecordBase {

    private int recordNumber = 0;        // レコード番号
    private int typeCode = 0;
    private SparseArray<String> labels = null;
    private SparseIntArray counts = null;
    private int priority = 0;

    public DetailRecord() {
        super();
        // nothing to do here
    }

    /**
     * Labels and counts stay null until this runs; cursor columns 2 to 4 fill the labels and 5 to
     * 7 the counts, in display order.
     */
    public void loadFromCursor(Cursor cursor) {

        recordNumber = cursor.getInt(0);
        typeCode = cursor.getInt(1);

        labels = new SparseArray<String>(3);
        labels.append(0, cursor.getString(2));
        labels.append(1, cursor.getString(3));
        labels.append(2, cursor.getString(4));

        counts = new SparseIntArray(3);
        counts.append(0, cursor.getInt(5));
        counts.append(1, cursor.getInt(6));
        counts.append(2, cursor.getInt(7));

        priority = cursor.getInt(9);
    }

    public int getRecordNumber() {

        return recordNumber;
    }

    public int getTypeCode() {

        return typeCode;
    }

    public SparseArray<String> getLabels() {

        return labels;
    }

    public SparseIntArray getCounts() {

        return counts;
    }

    public int getPriority() {

        return priority;
    }
}
