package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;

import java.util.Locale;

public class CodeEntry extends RecordBase {
    private int major = 0;
    private int minor = 0;
    private int status = 0;

    /**
     * Get the value of status
     *
     */
    public int getStatus() {
        return this.status;
    }
    /**
     * Column order is id, entry, lower, status. entry fills major and lower fills minor. The id is
     * discarded.
     */
    public void loadFromCursor(Cursor c) {
        int idx = 0;
        final int ID = idx++;
        final int ENTRY = idx++;
        final int LOWER = idx++;
        final int STATUS = idx++;

        // load fields
        c.getInt(ID);
        this.major = c.getInt(ENTRY);
        this.minor = c.getInt(LOWER);
        this.status = c.getInt(STATUS);
    }

    /**
     * Get the value of entry
     *
     */
    public int getMajor() {
        return this.major;
    }

    /**
     * Get the value of entry as four digits
     *
     */
    public String formatMajor() {
        // Zero-padded to at least four digits, so 7 gives "0007" and 12345 stays "12345".
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%1$04d", this.major);
    }

    /**
     * Get the value of lower
     *
     */
    public int getMinor() {
        return this.minor;
    }

}
