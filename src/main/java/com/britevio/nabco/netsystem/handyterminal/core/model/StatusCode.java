/*
 * Holds a level and a code read from one cursor row, with a clone that returns null if the
 * superclass refuses cloning.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;

public class StatusCode extends RecordBase implements Cloneable {

    private int level;
    private int code;

    public StatusCode() {
        super();
    }



    public void loadFromCursor(Cursor c) {
        // Columns are read by position: column 0 is read but not kept, level is column 1 and code
        // is column 2, so the query must return them in that order.
        int idx = 0;
        final int ID = idx++;
        final int LEVEL = idx++;
        final int CODE = idx++;
        // load fields
        c.getInt(ID);
        this.level = c.getInt(LEVEL);
        this.code = c.getInt(CODE);
    }


    /**
     * Get the value of code
     *
     */
    public int getCode() {
        return this.code;
    }
    /**
     * Get the value of level
     *
     */
    public int getLevel() {
        return this.level;
    }

    @Override
    public StatusCode clone() {
        try {
            return (StatusCode) super.clone();
        } catch (CloneNotSupportedException e) { return null; }
    }
}
