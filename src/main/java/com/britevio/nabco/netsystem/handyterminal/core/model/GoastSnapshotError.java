package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Snapshot GOAST ERROR.
 * Indices below refer to the payload array parsed in {@link #parseData(int[])}.
 */
public class GoastSnapshotError extends SnapshotBase {

    // ----- Parsed fields -----
    private boolean[] flagsFirst = null;   // from 4 bytes starting at index 3
    private boolean[] flagsSecond = null;  // from 4 bytes starting at index 7
    private boolean hasError = false;      // hasNonZero over index 11..50
    private int errorCode = 0;             // payload[11]
    private boolean[] detailFlags = null;  // from 9 bytes starting at index 15
    private ArrayList<LevelMap> spotItems = null;

    /**
     * Parsing runs at once, so the payload must hold at least 51 entries (indices 0..50); a
     * shorter array throws ArrayIndexOutOfBoundsException here.
     */
    public GoastSnapshotError(int request, long time, int unit, long id, int[] payload) {
        super(request, time, unit, id, payload, false);
        parseData(payload);
    }

    public GoastSnapshotError(PacketFrame frame) {
        super(frame, false);
        parseData(frame.getPayload());
    }

    // Comments describe payload positions (0-based).
    private void parseData(int[] payload) {
        // Index 0..2: reserved (unused)
        Toaster.toBits(new int[]{payload[0]});
        Toaster.toBits(new int[]{payload[1]});
        Toaster.toBits(new int[]{payload[2]});

        // Index 3..6: flags (4 bytes)
        flagsFirst = Toaster.toBits(payload[3], payload[4], payload[5], payload[6]);

        // Index 7..10: flags (4 bytes)
        flagsSecond = Toaster.toBits(payload[7], payload[8], payload[9], payload[10]);

        // Error presence: ANY non-zero byte starting at index 11 → treat as error state to show detail.
        hasError = hasNonZero(payload, 11, 51);

        // Index 11: ErrorCode
        errorCode = payload[11];

        // Index 12..13: combined value (unused); index 14: bit fields (unused)
        Toaster.toInt(true, payload[12], payload[13]);
        // Shift binds tighter than &, so each test reads as (payload[14] >> n) & 0x01; bits 0..2
        // are never examined.
        boolean minsErr2 = (payload[14] >> 7 & 0x01) != 0; // bit7
        boolean minsErr1 = (payload[14] >> 6 & 0x01) != 0; // bit6
        boolean minsErr0 = (payload[14] >> 5 & 0x01) != 0; // bit5
        boolean minsWarn = (payload[14] >> 4 & 0x01) != 0; // bit4
        boolean minsInfo = (payload[14] >> 3 & 0x01) != 0; // bit3
        int minsRaw = payload[14];

        // Index 15..23: detail flags (9 bytes)
        detailFlags = Toaster.toBits(
                payload[15], payload[16], payload[17], payload[18], payload[19],
                payload[20], payload[21], payload[22], payload[23]);

        // Index 24: reserved
        int rsv24 = payload[24];

        // Index 25..26: unused
        int minsCopy25 = payload[25];
        int minsCopy26 = payload[26];

        // Index 27..50: GOAST block → 8 entries of 3 bytes each
        spotItems = new ArrayList<>();
        // Entry k takes bytes 27 + 3k .. 29 + 3k, so the last one (bugs, k = 7) spans 48..50; list
        // order follows payload order.
        spotItems.add(new LevelMap(R.string.snapshot_spot24_goastSpot, payload[27], payload[28], payload[29]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_noise1, payload[30], payload[31], payload[32]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_noise2, payload[33], payload[34], payload[35]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_noise3, payload[36], payload[37], payload[38]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_inverter, payload[39], payload[40], payload[41]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_sunRay, payload[42], payload[43], payload[44]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_snow, payload[45], payload[46], payload[47]));
        spotItems.add(new LevelMap(R.string.snapshot_spot24_bugs, payload[48], payload[49], payload[50]));
    }

    @Override
    public String describe(Context context, int level) {
        // The level argument is not used; the text depends only on the detail flags from bytes
        // 15..23.
        String active = DisplayText.activeCellCodes(context, this.detailFlags);
        // Locale.US keeps number formatting independent of the device locale.
        return String.format(Locale.US, context.getString(R.string.snapshot_goastErr_title), active);
    }


    // --- Accessors ---
    /** Any non-zero byte within index 11..50 indicates error packet.*/
    public boolean hasError() {
        return hasError;
    }

    /**
     * Returns the internal list and arrays, not copies, so changes made by a caller show up in
     * this snapshot.
     */
    public ArrayList<LevelMap> getSpotItems() {
        return spotItems;
    }

    public boolean[] getFlagsFirst() {
        return flagsFirst;
    }

    public boolean[] getFlagsSecond() {
        return flagsSecond;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean[] getDetailFlags() {
        return detailFlags;
    }
}
