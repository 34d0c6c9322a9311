/*
 * One data frame for sending or receiving, with a fixed byte layout. The layout is a
 * length-prefixed ASCII ID, a length-prefixed ASCII text, a count byte followed by a 255-byte
 * value area, and a length-prefixed UTF-8 message. One constructor parses a received buffer and
 * the other takes fields to send; both finish with buildFrame, which re-encodes the fields into
 * the bytes getFrame returns. Parse failures are logged and become IllegalArgumentException.
 */
package com.britevio.nabco.netsystem.handyterminal.core;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 送受信データフレーム
 *
 */
public class SerialFrame {

    private int frameId = 0;

    private byte[] frameIdBytes = null;

    private String text = "";

    private byte[] textBytes = null;

    private int valueCount = 0;

    private int[] values = null;

    private String message = "";

    private byte[] messageBytes = null;

    private byte[] frame = null;

    private int status = 0;

    private String primaryTag = "";

    private String secondaryTag = "";

    /**
     * The buffer is parsed and then re-encoded, so getFrame returns a rebuilt layout, not the
     * input; bytes past the message length are dropped.
     */
    public SerialFrame(byte[] buffer, String name1, String name2) {
        HtLogger.logMethod();

        if (!parseFrame(buffer)) {
            throw new IllegalArgumentException();
        }

        this.primaryTag = name1;
        this.secondaryTag = name2;

        buildFrame();
    }

    public SerialFrame(int fid, String query, int[] fields, String name) {
        HtLogger.logMethod();

        if (fid <= 0 || query == null || fields == null) {
            throw new IllegalArgumentException();
        }

        this.frameId = fid;
        this.text = query;
        this.values = new int[fields.length];
        // Each field is narrowed to a byte and sign-extended back, so an input of 200 is stored as
        // -56 and getValues returns -56, while the frame byte is still 0xC8. valueCount stays 0 on
        // this path.
        for (int i = 0; i < values.length; i++) {
            this.values[i] = (byte) fields[i];
        }
        this.message = name;

        buildFrame();
    }

    private boolean parseFrame(byte[] buffer) {
        HtLogger.logMethod();

        String error;

        try {
            int from = 0;
            int rest = 0;
            // Masking with 0xFF reads each length byte as 0 to 255 instead of a negative number.
            rest = 0x00FF & buffer[from]; // ID長
            ++from;
            byte[] tmpId = new byte[rest];
            System.arraycopy(buffer, from, tmpId, 0, rest);
            from += rest;
            String part = new String(tmpId, "ASCII");
            // The ID bytes must spell a decimal integer; otherwise NumberFormatException makes the
            // parse fail.
            this.frameId = Integer.parseInt(part);

            rest = 0x00FF & buffer[from]; // TEXT長
            ++from;
            byte[] tmpTxt = new byte[rest];
            System.arraycopy(buffer, from, tmpTxt, 0, rest);
            from += rest;
            this.text = new String(tmpTxt, "ASCII");

            rest = 0x00FF & buffer[from]; // 値の数
            ++from;
            int[] tmpVal = new int[rest];
            for (int i = 0; i < tmpVal.length; i++) {
                // Value bytes are read unsigned, 0 to 255.
                tmpVal[i] = 0x00FF & buffer[from + i];
            }
            this.valueCount = rest;
            this.values = tmpVal;

            // The whole 255-byte value area is skipped whatever the count, so the message length
            // byte always sits at 1 + idLen + 1 + textLen + 1 + 255.
            from += 255; // 値領域は255バイト固定

            rest = 0x00FF & buffer[from]; // 文字列LENGTH
            ++from;
            byte[] tmpMsg = new byte[rest];
            System.arraycopy(buffer, from, tmpMsg, 0, rest);
            this.message = new String(tmpMsg, "UTF-8");

            return true;

        } catch (ArrayIndexOutOfBoundsException exc) {
            // Indexing past the end of a buffer shorter than its declared lengths, an unsupported
            // charset and a non-numeric ID all end in a logged false.
            error = exc.toString();

        } catch (UnsupportedEncodingException exc) {
            error = exc.toString();

        } catch (NumberFormatException exc) {
            error = exc.toString();

        }

        HtLogger.logError(error);

        return false;
    }

    private boolean encodeFields() {
        HtLogger.logMethod();

        try {
            // The ID is written as decimal digits, so 42 becomes "42" with a length byte of 2.
            this.frameIdBytes = Integer.toString(frameId).getBytes("ASCII");
            this.textBytes = this.text.getBytes("ASCII");
            this.messageBytes = this.message.getBytes("UTF-8");

            return true;

        } catch (UnsupportedEncodingException exception) {
            HtLogger.logError(exception.toString());

        }

        return false;
    }

    private boolean buildFrame() {
        HtLogger.logMethod();

        boolean status = false;

        // エンコード
        if (encodeFields()) {
            // バイト配列生成
            this.frame = new byte[
                    1 + this.frameIdBytes.length + 1 + this.textBytes.length + 1 + 255 + 1 + this.messageBytes.length];

            int offset = 0;

            // ID長 ID
            this.frame[offset] = (byte) this.frameIdBytes.length;
            ++offset;
            for (byte b : frameIdBytes) {
                this.frame[offset] = b;
                ++offset;
            }

            // 文字列長 文字列
            this.frame[offset] = (byte) this.textBytes.length;
            ++offset;
            for (byte b : textBytes) {
                this.frame[offset] = b;
                ++offset;
            }

            // 値の数 値
            this.frame[offset] = (byte) this.values.length;
            ++offset;
            for (int i : values) {
                this.frame[offset] = (byte) i;
                ++offset;
            }

            // 空白
            for (int i = 0; i < 255 - values.length; i++) {
                this.frame[offset] = 0;
                ++offset;
            }

            // メッセージ長
            this.frame[offset] = (byte) this.messageBytes.length;
            ++offset;

            // メッセージ
            for (byte b : messageBytes) {
                this.frame[offset] = b;
                ++offset;
            }

            status = true;
        }

        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getFrameId() {
        return frameId;
    }

    public String getText() {
        return text;
    }

    public byte[] getFrame() {
        // Returns a copy, so callers cannot change the stored frame.
        return Arrays.copyOf(frame, frame.length);
    }

    public int getStatus() {
        return status;
    }

    public String getSecondaryTag() {
        return secondaryTag;
    }

    public String getPrimaryTag() {
        return primaryTag;
    }

    public int[] getValues() {
        return Arrays.copyOf(values, values.length);
    }

    public int getValueCount() {
        return valueCount;
    }

    @Override
    public String toString() {
        return this.message;
    }
}
