/*
 * Parses one received packet segment and reassembles packets that arrive in several segments. The
 * constructor checks the checksum and length, decodes the header fields and stores this segment's
 * payload in its slot, and forwardTo copies the matching segment of another frame into this one.
 * Once every slot is filled the frame becomes valid and getPayload joins the slots in slot order;
 * until then both payload getters return null. The donor frame is only marked forwarded.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.Arrays;

// 通信パケット
public class PacketFrame {

    private boolean valid = false; // 全分割の受信完了
    private int type = 0;          // スナップショット種別(byte1の上位3ビット)
    private int subType = 0;       // スナップショットID(byte1の下位5ビット)
    private long timestamp = 0;
    private int flags = 0;
    private long serial = 0;
    private int slotIndex = 0;     // 分割番号
    private int count = 0;         // 分割数
    private int[] header = null;       // ヘッダ部分(先頭14バイト)
    private int[][] slots = null;     // 分割ごとのペイロード部分

    private boolean forwarded = false; // 転送済み

    /**
     * Throws IllegalArgumentException for fewer than 14 values, a failed checksum from offset 3, a
     * length byte that differs from the total minus 4, or a slot number outside 1..count. A
     * 20-value packet, for example, needs 16 in byte 3.
     */
    public PacketFrame(final int[] packet) {
        // パケットの最短は14バイト
        if (packet != null && packet.length >= 14) {
            final int checksum = packet[2] & 0xff;
            // byte2 の検証値と byte3 のデータ長を検証する
            if (Toaster.isChecksumValid(true, 3, packet.length, packet, checksum)
                    && (packet[3] & 0xff) == packet.length - 4) {
                // Byte 13 packs a 1-based slot number in its high nibble and the slot count in its
                // low nibble: 0x23 gives slotIndex 1 of 3, while 0x03 gives -1 and is rejected, as
                // is any count of 0.
                slotIndex = ((packet[13] >> 4) & 0xF) - 1;
                count = packet[13] & 0xF;
                if (slotIndex >= 0 && slotIndex < count) {
                    type = (packet[1] >> 5) & 0x07;
                    subType = packet[1] & 0x1F;

                    timestamp = Toaster.toLong(true, packet[4], packet[5], packet[6], packet[7]);
                    // Only the low two bits of byte 8 are kept, so flags is always 0-3.
                    flags = packet[8] & 0x03;
                    serial = Toaster.toLong(true, packet[9], packet[10], packet[11], packet[12]);

                    // ヘッダと残りのデータをペイロードとして保持する
                    header = new int[14];
                    System.arraycopy(packet, 0, header, 0, header.length);

                    // With a count of 1 the only slot is filled here, so a single-segment frame is
                    // valid at once.
                    slots = new int[count][];
                    setSlot(slotIndex, Arrays.copyOfRange(packet, 14, packet.length));
                    return;
                }
            }
        }
        throw new IllegalArgumentException();
    }

    private boolean setSlot(final int slot, final int[] payload) {
        // Refuses a slot out of range or already filled, so a repeated segment never overwrites a
        // stored payload.
        if (!(slot < count && slots[slot] == null)) {
            return false;
        }
        slots[slot] = payload;
        boolean complete = true;
        for (final int[] s : slots) {
            if (s == null) {
                complete = false;
                break;
            }
        }
        // valid becomes true only when no slot is null.
        valid = complete;
        return true;
    }

    /**
     * Segments belong together when every identifying header field and the count match but the
     * slot index differs, so two copies of the same segment never match.
     */
    private static boolean isDuplicate(PacketFrame a, PacketFrame b) {
        return a.getType() == b.getType() && a.getSubType() == b.getSubType()
                && a.getTimestamp() == b.getTimestamp() && a.getFlags() == b.getFlags()
                && a.getSerial() == b.getSerial() && a.getSlotIndex() != b.getSlotIndex()
                && a.getCount() == b.getCount();
    }

    private int[] getCurrentSlot() {
        return slots[slotIndex];
    }

    public int getType() {
        return type;
    }

    // 同じパケットの別分割を取り込み、取り込めた相手を転送済みにする
    public void forwardTo(PacketFrame target) {
        if (target != null) {
            if (isDuplicate(this, target)) {
                // target is marked forwarded only when its payload was actually stored here.
                if (setSlot(target.getSlotIndex(), target.getCurrentSlot())) {
                    target.setForwarded(true);
                }
            }
        }
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public int getCount() {
        return count;
    }

    public int getSubType() {
        return subType;
    }

    public int[] getPayload() {
        return this.valid ? Toaster.concat(slots) : null;
    }

    public int[] getFullPayload() {
        // Prepends the 14-byte header of the segment this frame was constructed from.
        return this.valid ? Toaster.concat(new int[][]{header, Toaster.concat(slots)}) : null;
    }

    public long getSerial() {
        return serial;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isTypeFour() {
        return type == 4;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isTypeZero() {
        return type == 0;
    }

    public boolean isTypeTwo() {
        return type == 2;
    }

    public boolean isForwarded() {
        return forwarded;
    }
}
