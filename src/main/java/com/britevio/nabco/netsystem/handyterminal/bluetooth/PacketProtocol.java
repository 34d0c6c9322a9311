/*
 * Turns the byte stream from BluetoothClient into CommFrame objects and builds outgoing frames.
 * Bytes arrive through WeakHandler as message 100 and go to processBytes, which strips the 0x53
 * 0x02 start, 0x53 0x03 end and doubled-0x53 escape; verifyChecksum and decodePacket then check
 * and unpack the buffer. send does the reverse: packs header fields, XORs the body with a key row,
 * adds the checksum and escapes. Message 99 from the client is passed on with obj set to null.
 */
package com.britevio.nabco.netsystem.handyterminal.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 通信下层処理担当クラス。主にパケット間の組み立てや分離をする
 */
public class PacketProtocol {

    private static final int UNIEXPECTED_LENGTH = -999;

    /**
     * Expected body length for kind 0 frames, indexed by the five-bit command field in bits 2 to 6
     * of byte 4; UNIEXPECTED_LENGTH accepts any length. Command 4, for example, must carry one
     * body byte. The 32 entries cover every five-bit value.
     */
    public static final int[] expectedLengths = new int[]{0,
            UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH,
            1, 3, 1, UNIEXPECTED_LENGTH, 2, 1, 1, UNIEXPECTED_LENGTH,
            5, 5,
            UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH,
            UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH,
            UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH,
            UNIEXPECTED_LENGTH, 8,
            UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH, UNIEXPECTED_LENGTH, 1,
            1, 5, 5};

    // パケット解釈時の暗号キー
    static private final int[][] xorKeys = new int[8][8];

    /**
     * Parser state: 1 waits for 0x53, 2 expects 0x02, 3 collects bytes, 4 follows a 0x53 inside a
     * frame.
     */
    private int state = 1;
    private int bufferLength = 0;
    private int[] buffer = new int[270];
    private BluetoothClient bluetoothClient = null;
    private boolean debugEnabled = false;
    private final Handler handler;

    public PacketProtocol(Handler handler) {
        super();
        this.handler = handler;
        bluetoothClient = new BluetoothClient(new WeakHandler(this));
    }

    private void logFrame(CommFrame frame, String msg) {
    }

    /**
     * State persists across calls, so a frame may span several chunks. Example: 53 02 10 53 53 53
     * 03 collects {10, 53} and ends the frame. Only the first size entries of b are read, so a
     * size of -1 reads nothing.
     */
    private synchronized void processBytes(int[] b, int size) {
        int j = 0;
        while (j < size) {
            switch (this.state) {
                case 1:
                    if (b[j] == 0x53) {
                        this.state = 2;
                    }
                    break;
                case 2:
                    if (b[j] == 0x02) {
                        this.state = 3;
                    } else {
                        this.state = 1;
                    }
                    break;
                case 3:
                    switch (b[j]) {
                        case 0x53:
                            this.state = 4;
                            break;
                        default:
                            appendToBuffer(b[j]);
                            break;
                    }
                    break;
                case 4:
                    switch (b[j]) {
                        case 0x53:
                            // If the buffer was full, appendToBuffer has already reset to state 1,
                            // so the state stays there.
                            if (appendToBuffer(b[j])) {
                                this.state = 3;
                            }
                            break;
                        case 0x03:
                            int[] receivedData = Arrays.copyOf(this.buffer, this.bufferLength);

                            // A frame failing the check is dropped but still wakes waiters and
                            // resets the parser. Decoded frames are logged and posted as message
                            // 100 only while setCommandMode(true) is in effect.
                            if (verifyChecksum(receivedData)) {
                                CommFrame frame = decodePacket(receivedData);
                                if (debugEnabled) {
                                    HtLogger.logMethodWith("packet created!" + Arrays.toString(receivedData));
                                    notifyHandler(100, -1, -1, frame);
                                }
                            }
                            wakeWaiters();
                            resetParser();
                            break;
                        default:
                            resetParser();
                            break;
                    }
                    break;
            }
            j++;
        }
    }

    /**
     * When 270 values are already held, the whole parser is reset and the overlong frame
     * discarded.
     */
    private boolean appendToBuffer(int value) {
        if (this.bufferLength >= this.buffer.length) {
            resetParser();
            return false;
        }
        this.buffer[this.bufferLength++] = value;
        return true;
    }

    private boolean notifyHandler(int msg, int arg1, int arg2, CommFrame obj) {
        if (handler == null)
            return false;
        handler.obtainMessage(msg, arg1, arg2, obj).sendToTarget();
        return true;
    }

    /**
     * Layout: b[0] checksum, b[1] body length, b[2] to b[4] header fields, body from b[5]. Bit 7
     * of b[4] gives kind and bit 6 reply; a kind 1 reply carries only index and value in b[2] and
     * b[3].
     */
    private CommFrame decodePacket(int[] b) {
        CommFrame frame = new CommFrame();

        frame.kind = (b[4] & 0x80) >> 7;
        frame.reply = (b[4] & 0x40) >> 6;

        if (frame.kind == 1) {
            if (frame.reply == 1) {
                frame.index = b[2];
                frame.value = b[3];
            } else {
                // A kind 1 request body is XORed with the key row chosen by the low three bits of
                // b[2], then its two payload bytes again with the row from the low three bits of
                // decrypted byte 1. verifyChecksum admits this kind only with eight body bytes, so
                // decrypted[0] to decrypted[3] exist.
                frame.command = (b[3] & 0xF0) >> 4;
                frame.targetSmac = (b[2] & 0x80) >> 7 | (b[3] & 0x0F) << 1;
                frame.dac = (b[2] & 0x60) >> 5;
                frame.length = b[1] & 0xFF;

                int i = b[2] & 0x07;
                int[] decrypted = new int[frame.length];

                for (int k = 0; k < decrypted.length; k++) {
                    decrypted[k] = b[k + 5] ^ xorKeys[i][k & 0x07];
                }

                frame.statusA = decrypted[0] & 0x01;
                frame.smac = (decrypted[0] & 0x7C) >> 2;
                frame.statusB = (decrypted[0] & 0x80) >> 7;
                frame.extKeyByte = decrypted[1];
                frame.nonce = frame.extKeyByte & 0x07;

                frame.payload = new int[2];

                for (int k = 0; k < frame.payload.length; ++k) {
                    frame.payload[k] = decrypted[k + 2]
                            ^ xorKeys[frame.nonce][k % xorKeys[0].length];
                }

                int[] tempArray = new int[4];
                tempArray = Arrays.copyOfRange(decrypted, 4, 4 + tempArray.length);
            }
        } else {
            int[] decryptedBuffer = new int[b[1]];

            frame.length = b[1];
            frame.command = (b[4] & 0x7C) >> 2;

            frame.unsolicited = (b[4] & 0x2) >> 1;

            // Five bits: bit 0 of b[4] is the high bit and the high nibble of b[3] the rest, so
            // b[4]=0x01, b[3]=0x30 give 16|3 = 19.
            frame.targetSmac = (b[4] & 0x01) << 4 | (b[3] & 0xF0) >> 4;

            frame.dac = (b[3] & 0x0C) >> 2;
            frame.bus = (b[3] & 0x03);

            frame.smac = (b[2] & 0xF8) >> 3;

            frame.nonce = (b[2] & 0x07);

            if (frame.length > 0) {
                for (int k = 0; k < decryptedBuffer.length; k++) {
                    decryptedBuffer[k] = b[k + 5] ^ xorKeys[frame.nonce][k & 0x07];
                }
                frame.payload = decryptedBuffer;
            }
        }

        logFrame(frame, "recv");
        return frame;
    }

    /**
     * Needs five bytes plus b[1] body bytes; b[0] must equal the low byte of the sum of all later
     * bytes. Example: {0x15, 1, 0, 0, 0x10, 0x04} sums to 0x15 and has command 4, expected length
     * 1, so it passes. With bit 7 of b[4] set, bit 6 clear requires eight body bytes and bit 6 set
     * requires none.
     */
    private boolean verifyChecksum(int[] b) {
        if (b.length < 5 || b[1] < 0 || b.length < 5 + b[1]) {
            return false;
        }
        int paperfull = (b[4] & 0x80) >> 7;
        int paperfull2 = (b[4] & 0x40) >> 6;
        int commFrameKind = (b[4] & 0x7c) >> 2;
        int checkSum = 0;

        for (int j = 1; j < b.length; ++j) {
            checkSum += b[j];
        }

        if (b[0] == (checkSum & 0xFF)) {
            if (paperfull == 0) {
                if (b[1] == expectedLengths[commFrameKind]
                        || expectedLengths[commFrameKind] == UNIEXPECTED_LENGTH) {
                    return true;
                }
            } else {
                if (paperfull2 == 0) {
                    if (b[1] == 8) {
                        return true;
                    }
                } else {
                    if (b[1] == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void resetParser() {
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
        this.bufferLength = 0;
        this.state = 1;
    }

    /**
     * Runs after every complete frame, valid or not, waking threads waiting on this object's
     * monitor.
     */
    private synchronized void wakeWaiters() {
        notifyAll();
    }

    public void open(String deviceAddress) {
        this.bluetoothClient.connect(deviceAddress);
    }

    public synchronized void setCommandMode(boolean enableDebug) {
        debugEnabled = enableDebug;
    }

    public void sendRaw(int[] pendingData) {
        bluetoothClient.write(pendingData);
    }

    public boolean isOpen() {
        return bluetoothClient.isEnabled();
    }

    /**
     * Example kind 0 header: smac 3 and nonce 2 give byte 2 = 0x1A; targetSmac 19, dac 1, bus 2
     * give byte 3 = 0x36 and bit 0 of byte 4 = 1, the layout decodePacket reads back.
     */
    public boolean send(CommFrame CommFrame) {
        int length = 5 + CommFrame.length;

        // Sized for the worst case where every header and body byte is doubled, plus two start and
        // two end bytes.
        int[] tmpData = new int[(length * 2 + 2 + 1) + 2];
        int[] head = new int[5];
        int[] body = new int[CommFrame.length];

        if (CommFrame.kind == 0) {
            head[0] = 0;
            head[1] = CommFrame.length;
            head[2] = (0xFF & ((CommFrame.smac << 3) | CommFrame.nonce));
            head[3] = (0xFF & ((CommFrame.targetSmac << 4) | CommFrame.dac << 2
                    | CommFrame.bus));
            head[4] = (0xFF & (CommFrame.kind << 7 | CommFrame.command << 2
                    | CommFrame.unsolicited << 1 | CommFrame.targetSmac >> 4));

            for (int i = 0; i < CommFrame.length; i++) {
                body[i] = CommFrame.payload[i] ^ xorKeys[CommFrame.nonce][i % 8];
            }
        } else {
            head[0] = 0;
            head[1] = 0;
            head[2] = CommFrame.index;
            head[3] = CommFrame.value;
            head[4] = 0xFF;
        }

        // The checksum is the low byte of the sum of header bytes 1 to 4 and the masked body, as
        // verifyChecksum expects.
        for (int i = 1; i < head.length; i++) {
            head[0] += head[i];
        }

        for (int i = 0; i < body.length; i++) {
            head[0] += body[i];
        }

        head[0] &= 0xFF;

        int index = 0;
        tmpData[index++] = 0x53;
        tmpData[index++] = 0x02;

        // Any byte equal to 0x53, the checksum included, is written twice so the receiver does not
        // take it for a marker.
        for (int i : head) {
            tmpData[index++] = i;
            if (i == 0x53) {
                tmpData[index++] = i;
            }
        }

        for (int i = 0; i < CommFrame.length; i++) {
            tmpData[index++] = body[i];
            if (body[i] == 0x53) {
                tmpData[index++] = body[i];
            }
        }

        tmpData[index++] = 0x53;
        tmpData[index++] = 0x03;
        index++;
        int[] pendingData = Arrays.copyOf(tmpData, index);

        return bluetoothClient.write(pendingData);
    }

    /**
     * PacketProtocol を弱参照で保持する Handler。
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<PacketProtocol> protocolWrapper;

        WeakHandler(PacketProtocol pp) {
            super();
            protocolWrapper = new WeakReference<>(pp);
        }

        /**
         * Once the protocol object has been collected, messages are ignored; 100 feeds
         * processBytes with the count from arg2.
         */
        @Override
        public void handleMessage(Message msg) {
            PacketProtocol pp = protocolWrapper.get();

            if (pp == null) {
                return;
            }

            switch (msg.what) {
                case 100:
                    pp.processBytes((int[]) msg.obj, msg.arg2);
                    break;
                case 99:
                    pp.notifyHandler(msg.what, msg.arg1, msg.arg2, null);
                    break;
                default:
                    break;
            }
        }
    }

    public void close() {
        if (this.bluetoothClient != null) {
            this.bluetoothClient.stop();
        }
    }

    /**
     * Drops any connection and turns the adapter off, returning the adapter's result; isReady
     * turns it back on.
     */
    public boolean isBusy() {
        return bluetoothClient.disableAdapter();
    }

    public boolean isReady() {
        return bluetoothClient.enableAdapter();
    }
}
