/*
 * Decodes a counter snapshot from a fully reassembled PacketFrame. The base constructor first
 * checks the frame and the length of its payload, then loadValues walks the payload in a fixed
 * order and keeps seven of its values. The three totals and the three levels are exposed through
 * sums or single getters, and describe always yields the same resource text.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

public class CounterSnapshot extends SnapshotBase {

    private long baseValue = 0;
    private long firstTotal = 0;
    private long secondTotal = 0;
    private long thirdTotal = 0;
    private long firstLevel = 0;
    private long secondLevel = 0;
    private long thirdLevel = 0;

    public CounterSnapshot(PacketFrame frame) {
        // With forced false, the base accepts only type-zero frames (ID 0 with 101 values) and
        // type-two frames (IDs 1, 2 and 4-7); anything else throws IllegalArgumentException before
        // loadValues runs.
        super(frame, false);
        loadValues(frame.getPayload());
    }

    /**
     * Consumes exactly 101 values: twenty-one four-value fields, six two-value fields and five
     * single values. The payload must hold at least that many or an ArrayIndexOutOfBoundsException
     * is thrown; 101 is the length the base accepts for snapshot ID 0.
     */
    private void loadValues(final int[] values) {
        int idx = 0;
        // 先頭から順に読み出す(4バイト値が基本、一部1バイト/2バイト)
        baseValue = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        // The results of these calls are discarded and only move idx past fields this class does
        // not keep, so removing one would shift every later field.
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        // Single values at offsets 24, 25 and 26, kept in locals only so that idx moves on.
        final int reserved1 = values[idx++];
        final int reserved2 = values[idx++];
        final int reserved3 = values[idx++];
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        // Offsets 31-42 hold the three totals that getTotalSum adds together.
        firstTotal = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        secondTotal = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        thirdTotal = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        // Six two-value fields at offsets 59-70 are read and discarded.
        Toaster.toInt(true, values[idx++], values[idx++]);
        Toaster.toInt(true, values[idx++], values[idx++]);
        Toaster.toInt(true, values[idx++], values[idx++]);
        Toaster.toInt(true, values[idx++], values[idx++]);
        Toaster.toInt(true, values[idx++], values[idx++]);
        Toaster.toInt(true, values[idx++], values[idx++]);
        // The levels at offsets 71-82 are summed by getLevelSum.
        firstLevel = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        secondLevel = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        thirdLevel = Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        Toaster.toLong(true, values[idx++], values[idx++], values[idx++], values[idx++]);
        // The last two single values, at offsets 99 and 100, bring the count to 101.
        final int reserved4 = values[idx++];
        final int reserved5 = values[idx++];
    }

    @Override
    public String describe(Context ctx, int index) {
        // The index argument is ignored, so every counter snapshot describes itself with the same
        // resource string.
        return ctx.getString(R.string.snapshot_customersuggest_errStr);
    }

    public long getBaseValue() {
        return baseValue;
    }

    public long getLevelSum() {
        // Plain long addition with no overflow check, e.g. levels 10, 20 and 5 give 35.
        return firstLevel + secondLevel + thirdLevel;
    }

    public long getFirstLevel() {
        return firstLevel;
    }

    public long getSecondLevel() {
        return secondLevel;
    }

    public long getTotalSum() {
        return firstTotal + secondTotal + thirdTotal;
    }
}
