/*
 * Reads, writes and copies bit fields held in int arrays with one byte per element. Bit offsets
 * count from the low bit of the first element, and later elements hold higher bits. copyBits moves
 * a field between arrays, aligning bits with shiftMask and readShifted and keeping the surrounding
 * bits with edgeMask and mergeBits. remapBits reads a field with readBits, swaps its value through
 * a status code table and writes it back with writeBits. Both change the arrays passed in and
 * return them, and a shared instance also holds the setting entries filled by loadEntries.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.model.ExtendedRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.util.ArrayList;

/**
 * Bit field read/write/copy helpers and the loaded setting entries.
 */
public class BitFieldCodec {

    /**
     * loadEntries clears and refills this same list, and getEntries returns it directly, so a list
     * obtained earlier reflects later reloads.
     */
    private ArrayList<ExtendedRecord> entries = new ArrayList<ExtendedRecord> ();
    private static final BitFieldCodec instance = new BitFieldCodec();
    private String label;

    /**
     * Builds the mask that readShifted applies: a positive distance d keeps the low d bits (0xFF
     * >> (8 - d)), and a negative one keeps the high |d| bits. Source 5 and target 2 give 0x07,
     * while source 2 and target 5 give 0xE0. A zero distance yields 0x00, and copyBits calls this
     * only when the offsets differ.
     */
    private byte shiftMask(int source, int target) {
        int distance = (source - target);
        return (byte)((distance > 0) ? 0xFF >> (Byte.SIZE-Math.abs(distance))
                : 0xFF << (Byte.SIZE-Math.abs(distance)));
    }

    /**
     * Returns the bits of destination byte index that belong to a field starting at bit start,
     * length bits long, spread over limit bytes. The first byte gets bit start and up, the last
     * gets the bits below the field end (all 8 when the end is on a byte boundary), and a middle
     * byte gets -1. In the single-byte case, start 2 and length 3 give head 0xFC and tail 0x1F;
     * their XOR, 0xE3, inverts to 0x1C, which is bits 2 to 4.
     */
    private byte edgeMask(int index, int start, int length, int limit) {

        byte result = -1;

        if (limit < 2){

            // Masking of both ends (within 1 byte).
            byte head = (byte)(0xFF << start);
            byte tail = (byte)~(0xFF << (start + length));
            result = (byte)(head ^ tail);
            result = (byte)~result;

        }else if (index == 0) {

            // Two-byte or more, it masks the head of the source specified.
            result = (byte)(0xFF << start);

        }else if (index == (limit - 1)) {

            // Two-byte or more, it masks the end of the source specified.
            result = (byte)~(0xFF << ((start + length) % Byte.SIZE != 0 ? (start + length) % Byte.SIZE : Byte.SIZE));
        }

        return result;
    }

    /**
     * Returns byte number offset of number, counting from the least significant, so offset 1 of
     * 0x1234 is 0x12.
     */
    private byte extractByte(long number, int offset) {
        return (byte)(number >> (Byte.SIZE * offset) & 0x00000000000000FF);
    }

    /**
     * Takes source bits where smask is set and destination bits where dmask is set. copyBits
     * passes the field mask as smask and its inverse as dmask, so only the field bits of the
     * destination change.
     */
    private int mergeBits(int source, int destination, byte smask, byte dmask) {
        return (destination & dmask) | (source & smask);
    }

    /**
     * Lines up a source element for copying between different offsets. For a positive distance it
     * shifts the element right by the distance and fills the high bits from the next element,
     * shifted left by 8 minus the distance. For a negative distance it shifts left, truncates to a
     * byte and takes the spilled bits from the previous element. Only the shifted element is
     * masked, and the first or last element of source gets 0 from its missing neighbour.
     */
    private int readShifted(int[] source, int srcIndex, int srcOffset, int dstOffset, byte dmask) {
        int distance = (srcOffset - dstOffset);
        return (distance > 0) ? ((source[srcIndex] >> Math.abs(distance)) & dmask)
                | ((srcIndex < source.length - 1) ? source[srcIndex + 1] << (Byte.SIZE - Math.abs(distance)) : 0)
                : (((byte)(source[srcIndex] << Math.abs(distance))) & dmask)
                | ((srcIndex > 0) ? source[srcIndex - 1] >> (Byte.SIZE - Math.abs(distance)) : 0);
    }

    /**
     * Returns the size-bit value starting srcOffset bits into source[offset], with the lowest
     * field bit as bit 0 of the result; size 0 gives 0.
     */
    private long readBits(int[] source, int offset, int srcOffset, int size) {

        // Initialization of the return value
        long value = 0;

        if (size != 0) {

            int length = size + srcOffset;
            byte dmask = 0;

            // A field ending inside the first element is masked and shifted in one step. With
            // srcOffset 2 and size 3, dmask is 0x1C, so an element of 0xB4 yields 0x14 >> 2 = 5.
            if ((8 - srcOffset - size) >= 0) {
                // Since within 1B
                byte head = lowMask(srcOffset);
                byte tail = lowMask(srcOffset + size);
                dmask = (byte)(head & ~tail);

                long part = source[offset] & dmask;
                value = part >> srcOffset;

            } else {

                // To read the datas more than 1B
                int steps = (length % Byte.SIZE == 0) ? (length / Byte.SIZE) : (length / Byte.SIZE + 1);

                // One byte per step
                for (int index = 0; index < steps; index++) {
                    // Each element's bits at or above srcOffset go to the low end of its output
                    // byte, and its bits below srcOffset go to the top of the previous output
                    // byte. With srcOffset 2 and size 10, steps is 2: bits 2 to 7 of the first
                    // element become value bits 0 to 5, and the last element, cut to its low 4
                    // bits, supplies bits 6 to 9.
                    long part = 0;

                    // Head Bit
                    byte head = lowMask(srcOffset);

                    // End bit
                    int lastBits = (length % Byte.SIZE == 0) ? Byte.SIZE : length % Byte.SIZE;
                    // tail keeps only the low bits of the last element that belong to the field,
                    // or all 8 when the field ends on a byte boundary.
                    byte tail = (byte)~lowMask(lastBits);

                    if (index == 0) {
                        part = source[offset + index] & head;
                        part = part >> srcOffset;

                    }else if (index == (steps - 1)) {

                        // 最終ループの場合は終端ビットのマスキングを行う
                        long tmp = source[offset + index] & tail;
                        part += (tmp & ~head) << (Byte.SIZE - srcOffset) << (Byte.SIZE * (index - 1));
                        part += (tmp & head) >> srcOffset << (Byte.SIZE * index);

                    } else {
                        part += (source[offset + index] & ~head) << (Byte.SIZE - srcOffset) << (Byte.SIZE * (index - 1));
                        part += (source[offset + index] & head) >> srcOffset << (Byte.SIZE * index);
                    }

                    // Merge data
                    value += part;
                }
            }

        }

        return value;
    }

    /**
     * Writes value into the field readBits reads, changing source in place. In the one-element
     * case only the low size bits of value are kept.
     */
    private int[] writeBits(int[] source, int offset, int srcOffset, int size, long value) {

        if (size != 0) {
            if ((8 - srcOffset - size) >= 0) {

                byte head = (byte)~lowMask(srcOffset);
                byte tail = lowMask(srcOffset + size);
                // With srcOffset 2 and size 3, head 0x03 and tail 0xE0 combine to 0xE3. Bits 2 to
                // 4 of the element are cleared, and only those bits of the shifted value are ORed
                // in.
                tail |= head;
                source[offset] = source[offset] & tail;
                int[] part = { ((int)value << srcOffset) & ~tail };
                source[offset] |= part[0];

            } else {

                int length = size + srcOffset;
                int steps = (length % Byte.SIZE == 0) ? (length / Byte.SIZE) : (length / Byte.SIZE + 1);

                // Head Bit
                byte head = lowMask(srcOffset);

                // End bit
                byte tail = lowMask((length % Byte.SIZE == 0) ? Byte.SIZE : length % Byte.SIZE);

                int[] part = new int[steps];
                // Shifting value by srcOffset makes byte index of tmp line up with element offset
                // + index.
                long tmp = value << srcOffset;

                for (int index = 0; index < steps; index++) {
                    part[index] += extractByte(tmp, index);

                    // The first element keeps its bits below srcOffset, the last keeps its bits
                    // from the field end upward, and a middle element is cleared whole before its
                    // shifted byte is ORed in.
                    if (index == 0) {
                        source[offset + index] = source[offset + index] & ~head;

                    }else if (index == (steps - 1)) {
                        source[offset + index] = source[offset + index] & tail;

                    } else {
                        source[offset + index] = 0x00;
                    }

                    source[offset + index] = source[offset + index] | part[index];
                }
            }
        }

        return source;
    }

    /**
     * Returns a byte with the low bits count cleared and the rest set, so 3 gives 0xF8. Zero,
     * negative values and anything above 8 fall to the default 0xFF.
     */
    private byte lowMask(int bits) {
        switch (bits) {
            case 1: return (byte)0xFE;
            case 2: return (byte)0xFC;
            case 3: return (byte)0xF8;
            case 4: return (byte)0xF0;
            case 5: return (byte)0xE0;
            case 6: return (byte)0xC0;
            case 7: return (byte)0x80;
            case 8: return (byte)0x00;
            default: break;
        }
        return (byte)0xFF;
    }

    public static BitFieldCodec getInstance() {
        return instance;
    }

    public ArrayList<ExtendedRecord> getEntries() {
        return entries;
    }

    /**
     * Loads the migration settings for model, attaches to each record with a non-zero mode the
     * status codes loaded for that mode, then refills entries in order. SparseArray.get looks up
     * by key, so both loops expect the records under keys 0 to size minus 1.
     */
    public void loadEntries(int model) {

        HtLogger.logMethod();
        SparseArray<ExtendedRecord> extendedRecords =
                MasterDatabase.getInstance().loadMigrationSettings(model);

        for (int index = 0; index < extendedRecords.size(); index++) {
            int itemId = extendedRecords.get(index).getMode();

            if (itemId != 0) {
                SparseArray<StatusCode> statusCodes =
                        MasterDatabase.getInstance().loadMigrationInflated(itemId);

                extendedRecords.get(index).setItems(statusCodes);
            }
        }

        // entries is cleared only after all loading is done, so a database call that throws leaves
        // the previous records in place.
        entries.clear();
        for (int index = 0; index < extendedRecords.size(); index++) {
            entries.add(index, extendedRecords.get(index));
        }

    }

    public void setLabel(int model, String label) {
        this.label = label;
    }

    /**
     * Reads the field, finds its value among statusCodes by level and writes the matching code
     * back in place. A value with no match is written back unchanged, and when several entries
     * match the last one wins. statusCodes is also read by keys 0 to size minus 1.
     */
    public int[] remapBits(int[] source, int offset, int srcOffset, int size, SparseArray<StatusCode> statusCodes) {

        long value = readBits(source, offset, srcOffset, size);
        long tmp = value;

        for (int index = 0; index < statusCodes.size(); index++) {
            if (value == statusCodes.get(index).getLevel()){
                tmp = statusCodes.get(index).getCode();
            }
        }

        writeBits(source, offset, srcOffset, size, tmp);

        return source;
    }

    /**
     * Copies size bits starting srcOffset bits into source[srcIndex] to dstOffset bits into
     * destination[dstIndex]. Destination bits outside the field in the first and last bytes keep
     * their values. steps counts destination bytes: dstOffset 3 and size 10 give length 13 and
     * steps 2.
     */
    public int[] copyBits(int[] source, int[] destination, int srcIndex, int srcOffset, int dstIndex, int dstOffset, int size) {

        int length = dstOffset + size;
        int remainder = length % Byte.SIZE;
        int steps = (length / Byte.SIZE);
        steps = (remainder != 0) ? (steps + 1) : steps;

        // Equal offsets need no shifting: the edge bytes are merged and the middle bytes are
        // copied whole.
        if (srcOffset == dstOffset) {

            for (int index = 0; index < steps; index++) {

                byte dmask = edgeMask(index, dstOffset, size, steps);
                byte smask = (byte)~dmask;

                if (index == 0 || index == steps - 1) {
                    destination[dstIndex + index] = mergeBits(source[srcIndex + index], destination[dstIndex + index], dmask, smask);

                } else {
                    destination[dstIndex + index] = source[srcIndex + index];
                }
            }

        } else {

            // Define the mask for aligning the shifted bits
            byte shift = shiftMask(srcOffset, dstOffset);

            for (int index = 0; index < steps; index++) {

                byte dmask = edgeMask(index, dstOffset, size, steps);
                byte smask = (byte)~dmask;
                // Each destination byte is built from the source element at the same index and one
                // neighbour, then merged at the edges as in the aligned case.
                int shifted = readShifted(source, srcIndex + index, srcOffset, dstOffset, shift);

                if (index == 0 || index == steps - 1) {
                    destination[dstIndex + index] = mergeBits(shifted, destination[dstIndex + index], dmask, smask);

                } else {
                    destination[dstIndex + index] = shifted;
                }
            }
        }

        return destination;
    }

    public String getLabel() {
        return label;
    }

}
