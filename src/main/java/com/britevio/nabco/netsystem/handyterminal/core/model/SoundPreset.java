package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;

/**
 * One row of the master database's SoundPreset table: the preset id, the model id and the nine
 * bytes AppState writes after the preset id into the unit data.
 */
public class SoundPreset extends RecordBase {

    private int id = 0;
    private int[] bytes = new int[9];

    public SoundPreset() {
        super();
    }

    /**
     * Columns are read by position as id, model id, then byte 1 to byte 9. The model id is the
     * query's filter and is not kept.
     */
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = cursor.getInt(2 + i);
        }
    }

    public int getId() {
        return id;
    }

    public int getByte1() {
        return bytes[0];
    }

    public int getByte2() {
        return bytes[1];
    }

    public int getByte3() {
        return bytes[2];
    }

    public int getByte4() {
        return bytes[3];
    }

    public int getByte5() {
        return bytes[4];
    }

    public int getByte6() {
        return bytes[5];
    }

    public int getByte7() {
        return bytes[6];
    }

    public int getByte8() {
        return bytes[7];
    }

    public int getByte9() {
        return bytes[8];
    }
}
