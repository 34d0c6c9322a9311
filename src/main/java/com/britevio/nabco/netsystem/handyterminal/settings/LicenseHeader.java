/*
 * Decodes four header bytes, taken from elements 1 to 4 of an int array, into a 12-bit count and
 * two flag bits, kept together with a slot and type given by the caller.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import java.util.Arrays;

public class LicenseHeader {

    private int[] 	data = new int[4];
    private int		slot = 0;
    private int		type = 0;
    private int		count = 0;
    private boolean	enabled = false;
    private boolean expired = false;


    public LicenseHeader(int[] array, int slot, int type){

        if((array == null) || (array.length < data.length)){
            throw new IllegalArgumentException();
        }

        // Elements 1 to 4 are copied, so the array needs at least five elements; with fewer,
        // arraycopy throws an IndexOutOfBoundsException.
        System.arraycopy(array, 1, data, 0, data.length);

        // The low nibble of data[1] sits above the byte in data[0], so 0x12 and 0x34 give 0x234,
        // which is 564.
        count = ((data[1] & 0xF) << 8) | data[0];
        expired = ((data[3] & 0x10) == 0x10);
        enabled = ((data[3] & 0x20) == 0x20);
        this.slot = slot;
        this.type = type;
    }

    /**
     * @return slot
     */
    public int getSlot(){ return slot; }

    /**
     * @return copy of data with the upper nibble of data[3] replaced
     */
    public int[] withShift(int nibble) {
        int[] copy = Arrays.copyOf(data, data.length);
        // Bits 0 and 1 of nibble land on the two flag bits the constructor read. Only the copy
        // changes, not this object's fields.
        copy[3] = (((nibble & 0xF) << 4) + (copy[3] & 0xF));
        return  copy;
    }

    /**
     * @return type
     */
    public int getId(){ return type; }
    public int getCode(){ return count; }
    public boolean isSent(){ return expired; }
    public boolean isPending() { return enabled; }

}
