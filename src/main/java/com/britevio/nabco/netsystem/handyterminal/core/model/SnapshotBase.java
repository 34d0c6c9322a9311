/*
 * Base for decoded snapshots. The frame constructor checks a reassembled PacketFrame against
 * per-type tables of allowed {ID, payload length} pairs and copies its header fields, while the
 * other constructors take the fields directly or build an empty placeholder. The subclasses shown
 * parse the stored payload after the base constructor returns. formatSummary and formatDetail
 * choose a time text by the stored type, which is the frame's two-bit flags value, and use the
 * value from setExtra when one was supplied.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import android.content.Context;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.Arrays;

// スナップショット情報
public abstract class SnapshotBase {

    // {スナップショットID, データ長}
    private static final int[][] fallbackMap = {
            {0, 101}
    };
    /**
     * Used for frames of type two that are not forced; subtype 5, for example, is accepted only
     * with a 109-value payload.
     */
    private static final int[][] primaryMap = {
            {1, 46},
            {2, 91},
            {4, 45},
            {5, 109},
            {6, 51},
            {7, 103}
    };

    /**
     * Used only for forced frames of type four.
     */
    private static final int[][] altMap = {
            {0, 18}
    };

    /**
     * Shared with subclasses; the frame constructor stores the array returned by getPayload here.
     */
    protected int[] data = null; // 保存データ列

    private int snapshotId = 0;
    private long timestamp = 0;
    private int type = 0;
    /**
     * Taken from the frame's serial field; formatSummary shows it in whole hours.
     */
    private long duration = 0;
    private long extra = 0;
    private boolean hasExtra = false;
    private boolean placeholder = false; // プレースホルダ要素
    private boolean forced = false;
    private String label = "";          // 表示上のラベル
    private int index = 0;

    protected SnapshotBase(final int snapshotId, final long timestamp,
                           final int type, final long duration, final int[] data, boolean forced) {
        this.snapshotId = snapshotId;
        this.timestamp = timestamp;
        this.type = type;
        this.duration = duration;
        this.data = data;
        this.forced = forced;
    }

    protected SnapshotBase(final PacketFrame frame, boolean forced) {
        // The frame must be complete, because getPayload stays null until all segments have
        // arrived.
        if (!(frame != null
                && frame.isValid()
                && frame.getPayload() != null
                && frame.getTimestamp() >= 0
                && frame.getFlags() >= 0
                && frame.getSerial() >= 0)) {
            throw new IllegalArgumentException();
        }
        // A table is chosen for forced type four, or for type two or type zero when not forced;
        // any other combination leaves vals null and throws below.
        int[][] vals = null;
        if (forced && frame.isTypeFour()) {
            vals = altMap;
        } else {
            if (!forced && frame.isTypeTwo()) {
                vals = primaryMap;
            } else {
                if (!forced && frame.isTypeZero()) {
                    vals = fallbackMap;
                }
            }
        }
        if (vals != null) {
            // IDとデータ長が一致するものだけを受け付ける
            for (final int[] val : vals) {
                if (val[0] == frame.getSubType() && val[1] == frame.getPayload().length) {
                    snapshotId = frame.getSubType();
                    timestamp = frame.getTimestamp();
                    // The snapshot type is the frame's flags value (0-3), and it selects the text
                    // in formatSummary and formatDetail.
                    type = frame.getFlags();
                    duration = frame.getSerial();
                    data = frame.getPayload();
                    this.forced = forced;
                    return;
                }
            }
        }
        // Reached when no table applies or no entry matches both the subtype and the payload
        // length.
        throw new IllegalArgumentException();
    }

    /**
     * Every other field keeps its default, including data as null.
     */
    protected SnapshotBase(final boolean forced) {
        // プレースホルダ用
        placeholder = true;
        this.forced = forced;
    }

    public int getSnapshotId() {
        return snapshotId;
    }

    public String formatSummary(final Context ctx) {
        switch (type) {
            case 2:
                return String.format(ctx.getString(R.string.snapshot_aroundTime),
                        Toaster.formatDate(Toaster.toDate(timestamp)));
            case 1:
                return Toaster.formatDate(Toaster.toDate(timestamp));
            // Type three uses the extra time only when setExtra marked it present and it is
            // positive; otherwise it falls through to the default branch.
            case 3:
                if (hasExtra && extra > 0) {
                    return String.format(ctx.getString(R.string.snapshot_aroundTime),
                            Toaster.formatDate(Toaster.toDate(extra)));
                }
            default:
                // 稼動時間: ...時間
                return String.format(ctx.getString(R.string.snapshot_operationTime),
                        "" + duration / 3600);
        }
    }

    public abstract String describe(final Context ctx, final int snapshotId); // スナップショットを詳しく表記するテキストを返す

    public void setIndex(final int i) {
        index = i;
    }

    public void setExtra(final long extra, final boolean hasExtra) {
        this.extra = extra;
        this.hasExtra = hasExtra;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * length acts as an exclusive end index, not a count: offsets offset..length-1 are checked,
     * and false is returned when length exceeds the array size.
     */
    protected boolean hasNonZero(final int[] data, final int offset, final int length) {
        if (length <= data.length) {
            for (int i = offset; i < length; i++) {
                if (data[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getIndex() {
        return index;
    }

    public String formatDetail(final Context ctx) {
        switch (type) {
            case 2:
                return String.format(ctx.getString(R.string.snapshot_aroundTime),
                        Toaster.formatDate(Toaster.toDate(timestamp)));
            case 1:
                return Toaster.formatDate(Toaster.toDate(timestamp));
            case 3:
                if (hasExtra && extra > 0) {
                    return String.format(ctx.getString(R.string.snapshot_aroundTime),
                            Toaster.formatDate(Toaster.toDate(extra)));
                }
            default:
                // Unlike formatSummary, the default branch and type three without an extra time
                // give an empty string here.
                return "";
        }
    }

    public String getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int[] getData() {
        // Returns a copy, so callers cannot change the stored array.
        return Arrays.copyOf(data, data.length);
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isTypeThree() {
        return type == 3;
    }

    public boolean isForced() {
        return forced;
    }

}
