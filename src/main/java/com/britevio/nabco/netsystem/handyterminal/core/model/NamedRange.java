package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;

public class NamedRange extends RecordBase {
    private int start = 0;
    private int end = 0;
    private int count = 0;
    private SparseArray<String> names = null;
    /**
     * names stays null until loadFromCursor runs. altNames stays null until setAltNames runs.
     */
    private SparseArray<String> altNames = null;

    /**
     * Get the value of alt names
     *
     */
    public SparseArray<String> getAltNames() {
        return this.altNames;
    }
    /**
     * Column order is id, start, end, three names, count. count comes after the names. The id is
     * discarded.
     */
    public void loadFromCursor(Cursor c) {
        int idx = 0;
        final int ID = idx++;
        final int START = idx++;
        final int END = idx++;
        final int NAME_A = idx++;
        final int NAME_B = idx++;
        final int NAME_C = idx++;
        final int COUNT = idx++;

        // load fields
        c.getInt(ID);
        this.start = c.getInt(START);
        this.end = c.getInt(END);


        // load names
        this.names = new SparseArray<>(3);
        this.names.append(0, c.getString(NAME_A));
        this.names.append(1, c.getString(NAME_B));
        this.names.append(2, c.getString(NAME_C));

        // load count
        this.count = c.getInt(COUNT);
    }

    // construct alt names array
    public void setAltNames(String a, String b, String c) {
        // Each call replaces the whole array. Keys 0 to 2 follow argument order.
        this.altNames = new SparseArray<String>(3);
        this.altNames.append(0, a);
        this.altNames.append(1, b);
        this.altNames.append(2, c);
    }

    /**
     * Get the value of count
     *
     */
    public int getCount() {
        return this.count;
    }
    /**
     * Get the value of start
     *
     */
    public int getStart() {
        return this.start;
    }
    /**
     * Get the value of end
     *
     */
    public int getEnd() {
        return this.end;
    }
    /**
     * Get the value of names
     *
     */
    public SparseArray<String> getNames() {
        return this.names;
    }


}
