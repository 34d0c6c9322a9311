/*
 * Reads a hex-text file with the "nsw" extension through FileStore, checks its first line as a
 * header frame, then decodes each following line and packs the kept frames into outgoing packets.
 * The header check in isValidFrame fills mode, serialNumber, channel and count, and mode then
 * picks the filter applied to every decoded frame. Any header, hex or frame error ends
 * construction with an exception, so a built object always holds packets. The setters and
 * formatValue work only on the header fields and the caller-set prefix, label and flag.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class NswMessage {
    // placeholder key table: 16 schemes of 16 key bytes each
    private static final int[][] xorKeys = new int[16][16];
    private ArrayList<int[]> packets = new ArrayList<int[]>();
    private int serialNumber = 0;
    private boolean hasPrefix = false;
    private String prefix = "";
    private int channel = 0;
    private int frameType = 0;
    private int count = 0;
    private int mode = 0;
    private String label = null;
    private boolean flag = false;

    public NswMessage(String nswFileName) throws IOException {
        FileStore fs = FileStore.getInstance();
        if (fs.getExtension(nswFileName).equals("nsw")) {
            ArrayList<String> lines = fs.readLines(nswFileName);
            int[] firstFrameBytes = parseHex(lines.get(0));
            // The header's item count has to match lines.size(), which counts the header line
            // itself.
            if (isValidFrame(firstFrameBytes, lines.size()) && frameType == 0x01) {
                ArrayList<int[]> uncompressed = new ArrayList<int[]>();
                for (int i = 1; i < lines.size(); i++) {
                    String line = lines.get(i);
                    // A bad data line makes decodeFrame throw NumberFormatException, which is not
                    // caught here and escapes the constructor.
                    int[] frameBytes = decodeFrame(parseHex(line));
                    boolean keepFrame;
                    // isValidFrame only accepts mode 0 or 1.
                    switch (mode) {
                        case 0:
                            keepFrame = !hasNoPayload(frameBytes);
                            break;
                        case 1:
                            keepFrame = !hasValidPadding(frameBytes);
                            break;
                        default:
                            keepFrame = true;
                    }
                    if (keepFrame) {
                        uncompressed.add(frameBytes);
                    }
                }
                packFrames(uncompressed);
            } else {
                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }

    /**
     * Groups frames so that each packet's frames total at most 254 bytes, behind a leading 0x06
     * byte. For example, frames of 100, 100 and 60 bytes give a 201-byte packet (100+100 plus
     * 0x06) and then a 61-byte packet.
     */
    private void packFrames(ArrayList<int[]> raw) {
        packets.clear();
        int packetSize = 0;
        int message_length = 0;
        ArrayList<int[]> wk_nsws=new ArrayList<int[]>();
        for (int i=0;i<raw.size();i++) {
        	int[] frame=raw.get(i);
            // The packet is flushed before the frame that would overflow it, so that frame starts
            // the next packet.
            if (frame.length+message_length>254) {
                packetSize++;
                int[] packet=new int[packetSize];
                packet[0]=0x6;
                int wk_ptr=0;
                for (int[] bytes:wk_nsws) {
                	System.arraycopy(bytes,0,packet,wk_ptr+1,bytes.length);
                    wk_ptr+=bytes.length;
                }
                packets.add(packet);
                message_length=0;
                packetSize=0;
                wk_nsws.clear();
            }
            packetSize+=frame.length;
            message_length+=frame.length;
            wk_nsws.add(frame);
        }
        // Flushes the last partial group, which the loop never does itself.
        if (wk_nsws.size()!=0) {
            packetSize++;
            int[] packet=new int[packetSize];
            packet[0]=0x6;
            int wk_ptr=0;
            for (int[] bytes:wk_nsws) {
            	System.arraycopy(bytes,0,packet,wk_ptr+1,bytes.length);
                wk_ptr+=bytes.length;
            }
            packets.add(packet);
        }
    }

    /**
     * Besides checking, this sets frameType, mode, serialNumber, channel and count as side
     * effects.
     */
    private boolean isValidFrame(int[] firstFrameBytes, int itemCount) {
        if (firstFrameBytes[0]!=0x01) {
            return false;
        }
        frameType = firstFrameBytes[0];
        if (firstFrameBytes[1] != firstFrameBytes.length - 2 // byte count  (not include start byte and checksum)
                || firstFrameBytes[2] != 0x7
                || firstFrameBytes[3] != 0x25
                || firstFrameBytes.length <= 16    // no enough parameters
                || (int)Toaster.toLong(false,firstFrameBytes[13], firstFrameBytes[14], firstFrameBytes[15], firstFrameBytes[16]) != itemCount) {
            return false;
        }
        int checksum = 0x00;
        // Sums every byte but the last, modulo 256; the last byte has to equal that sum.
        for (int i = 0; i < firstFrameBytes.length - 1; i++) {
            checksum += firstFrameBytes[i];
            checksum = checksum & 0xff;
        }
        if (firstFrameBytes[firstFrameBytes.length - 1] != checksum) {
            return false;
        }
        mode = firstFrameBytes[4];
        serialNumber = (int)Toaster.toLong(false,firstFrameBytes[5], firstFrameBytes[6], firstFrameBytes[7], firstFrameBytes[8]);
        channel = Toaster.toInt(false,firstFrameBytes[9], firstFrameBytes[10]);
        count = Toaster.toInt(false,firstFrameBytes[11], firstFrameBytes[12]);
        if (mode < 0 || mode > 1
                || serialNumber < 0 || serialNumber > 999999999
                || channel < 0
                || count <= 0) {
            return false;
        }
        return true;
    }
    /**
     * Checks the raw frame, XORs every byte except the scheme and checksum bytes, then moves the
     * command byte to the end. It returns the result only if a second Toaster check, against the
     * command byte, passes and byte 1 equals the length minus 2. Otherwise it throws
     * NumberFormatException, also for null.
     */
    private int[] decodeFrame(int[] raw) {
        if (raw!=null) {
            int payloadLength = raw.length - 1;
            int schemeNumber = raw[raw.length - 2];
            int checksum = raw[raw.length - 1];
            if (Toaster.isChecksumValid(false,0, payloadLength, raw, checksum) && schemeNumber < xorKeys.length) {
                int[] payloadWorks=new int[raw.length - 2];
                for (int i = 0; i < payloadWorks.length; i++) {
                    int b = raw[i];
                    b = b ^ xorKeys[schemeNumber][i % xorKeys[schemeNumber].length];
                    b = b & 0xff;
                    payloadWorks[i] = b;
                }
                // the command byte moves from index 2 to the end
                int cmd_num=payloadWorks[2];
                // Shifts bytes 3 onward down by one, so [a,b,c,d,e] becomes [a,b,d,e,c].
                System.arraycopy(payloadWorks,3,payloadWorks,2,payloadWorks.length-3);
                payloadWorks[payloadWorks.length-1]=cmd_num;
                if (Toaster.isChecksumValid(true,1,payloadWorks.length-1,payloadWorks,cmd_num)) {
                    if (payloadWorks[1]==payloadWorks.length-2) {
                        return payloadWorks;
                    }
                }
                HtLogger.logData("");

            }
        }
        throw new NumberFormatException();
    }

    /**
     * The byte count of the value that follows the command, which callers read from data[0]; other
     * commands give 0.
     */
    private static int byteCountFor(final int cmdNum) {
        switch (cmdNum) {
            case 0x11:
                return 2;
            case 0x12:
                return 3;
            case 0x13:
                return 4;
        }
        return 0;
    }

    private static boolean hasNoPayload(int[] data) {
        return byteCountFor(data[0])==0;
    }

    /**
     * Needs a non-empty, even-length string; each two-character pair becomes one value, so "0A1F"
     * gives {10, 31}.
     */
    private static int[] parseHex(String hex) throws IOException {
        int len = hex.length();
        if (len % 2 != 0 || len == 0) {
            throw new IOException();
        }
        String[] data = new String[len / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = hex.substring(i * 2, i * 2 + 2);
        }
        try {
            int[] values = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                values[i] = Integer.parseInt(data[i], 16);
            }
            return values;
        } catch (NumberFormatException e) {
            throw new IOException();
        }
    }

    /**
     * Returns true for commands with no value, and for values outside 16384 to 262143. In those
     * ranges it returns true only if every byte after the value, except the last, is 0xff.
     */
    private static boolean hasValidPadding(int[] data) {
        int footerByteCount = byteCountFor(data[0]);
        long footer = 0;
        if (footerByteCount > 0) {
            for (int i = 1; i <= footerByteCount; i++) {
                // Builds the value from data[2] onward, high byte first; for command 0x12 with
                // bytes 00 40 00 this gives 16384.
                footer |= data[i + 1] << (8 * (footerByteCount - i));
            }
            if (16384L <= footer && footer < 262144) {
            } else {
                return true;
            }
        } else {
            return true;
        }
        for (int i = footerByteCount + 2; i < data.length - 1; i++) {
            if (data[i] != 0xff) {
                return false;
            }
        }
        return true;
    }

    /**
     * With a prefix, Toaster.join links the prefix, the channel padded with spaces to width 2 (3
     * becomes " 3") and the count zero-padded to 4 digits (12 becomes "0012"). Without one, only
     * the count is returned.
     */
    public String formatValue() {
        if (hasPrefix) {
            String[] values = new String[3];
            values[0] = prefix;
            values[1] = String.format(Locale.US, "%2d", channel);
            values[2] = String.format(Locale.US, "%04d", count);
            return Toaster.join(".",values);
        } else {
            return String.format(Locale.US, "%d", count);
        }
    }

    public void setCheckDigit(int checkDigit) {
        // Replaces the last decimal digit, so 123456789 with 5 becomes 123456785.
        serialNumber = serialNumber / 10 * 10 + checkDigit % 10;
    }

    public void setLabel(String label1) {
        label = label1;
    }

    public void setPrefix(String s, boolean wk_choice) {
        prefix = s;
        hasPrefix = wk_choice;
    }

    public void setFlag(boolean b) {
        flag = b;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the list this object holds, so changes the caller makes show up here.
     */
    public ArrayList<int[]> getFrames() {
        return packets;
    }

    public int getCount() {
        return count;
    }

    public boolean isFlag() {
        return flag;
    }
}
