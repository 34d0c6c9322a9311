package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.database.Cursor;
import android.util.SparseArray;

public class ExtendedRecord extends RecordBase implements Cloneable {

    private int mode;
    private int weight;
    private int extra;
    private int kind;
    private int size;
    private int limit;
    private SparseArray<String> names;
    /**
     * Null until setItems is called. It is not loaded from the cursor.
     */
    private SparseArray<StatusCode> items;

    public ExtendedRecord() {
        super();
    }


    /**
     * Column order is id, three names, type, size, extra, weight, limit, mode. The id is
     * discarded. The type column fills kind.
     */
    public void loadFromCursor(Cursor c) {
        int idx = 0;

        final int ID = idx++;
        final int NAME_A = idx++;
        final int NAME_B = idx++;
        final int NAME_C = idx++;
        final int TYPE = idx++;
        final int SIZE = idx++;
        final int EXTRA = idx++;
        final int WEIGHT = idx++;
        final int LIMIT = idx++;
        final int MODE = idx++;
        // load fields
        c.getInt(ID);
        this.names = new SparseArray<>(3);
        this.names.append(0, c.getString(NAME_A));
        this.names.append(1, c.getString(NAME_B));
        this.names.append(2, c.getString(NAME_C));
        this.kind = c.getInt(TYPE);
        this.size = c.getInt(SIZE);
        this.extra = c.getInt(EXTRA);
        this.weight = c.getInt(WEIGHT);
        this.limit = c.getInt(LIMIT);
        this.mode = c.getInt(MODE);
    }

    /**
     * Set the list of items
     *
     * @param list list of status code values
     */
    public void setItems(SparseArray<StatusCode> list) {
        // Stored by reference, so later changes to the list are visible here.
        this.items = list;
    }

    /**
     * Get the value of weight
     *
     */
    public int getWeight() {
        return this.weight;
    }
    /**
     * Get the value of extra
     *
     */
    public int getExtra() {
        return this.extra;
    }

    @Override
    public ExtendedRecord clone() {
        try {
            // The copy shares names and items with the original, so changing their contents
            // affects both.
            return (ExtendedRecord) super.clone();
        } catch (CloneNotSupportedException e) { return null; }
    }

    /**
     * Get the value of names
     *
     */
    public SparseArray<String> getNames() {
        return this.names;
    }
    /**
     * Get the value of mode
     *
     */
    public int getMode() {
        return this.mode;
    }
    /**
     * Get the value of list
     *
     */
    public SparseArray<StatusCode> getItems() {
        return this.items;
    }
    /**
     * Get the value of size
     *
     */
    public int getSize() {
        return this.size;
    }
    /**
     * Get the value of type
     *
     */
    public int getKind() {
        return this.kind;
    }
    /**
     * Get the value of limit
     *
     */
    public int getLimit() {
        return this.limit;
    }
}
