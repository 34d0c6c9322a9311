/*
 * Tests PacketProtocol without a Bluetooth link. A Handler subclass takes every message with what
 * 100 as a parsed CommFrame and stores it at once, without the looper. A BluetoothClient set by
 * reflection keeps only the last int array written. send() output is compared with fixed byte
 * arrays, and the private processBytes is called by reflection to feed arrays into the parser.
 */
package com.britevio.nabco.netsystem.handyterminal.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Frames built by send() and parsed by the byte handler, against fixed byte strings. */
@RunWith(RobolectricTestRunner.class)
public class PacketProtocolTest {

    /**
     * Filled synchronously inside feed(), because the overridden handler stores frames instead of
     * queueing them.
     */
    private final List<CommFrame> received = new ArrayList<>();
    private int[] written;
    private PacketProtocol protocol;

    @Before
    public void setUp() {
        // The Handler send methods end in sendMessageAtTime, so this override sees each message;
        // returning true reports it as queued.
        protocol = new PacketProtocol(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == 100) {
                    received.add((CommFrame) msg.obj);
                }
                return true;
            }
        });
        // Only the latest write is kept, so each assertion checks the most recent send.
        ReflectionHelpers.setField(protocol, "bluetoothClient", new BluetoothClient(null) {
            @Override
            public boolean write(int[] data) {
                written = data;
                return true;
            }
        });
        // Set before every test; the parse and send checks assume command mode.
        protocol.setCommandMode(true);
    }

    /**
     * Every frame built here is marked unsolicited, and its length is the payload count.
     */
    private CommFrame frame(int command, int smac, int targetSmac, int bus, int nonce, int... payload) {
        CommFrame f = new CommFrame();
        f.command = command;
        f.smac = smac;
        f.targetSmac = targetSmac;
        f.bus = bus;
        f.nonce = nonce;
        f.unsolicited = 1;
        f.payload = payload;
        f.length = payload.length;
        return f;
    }

    /**
     * Passes the whole array together with its length as the byte count to read.
     */
    private void feed(int... bytes) {
        ReflectionHelpers.callInstanceMethod(protocol, "processBytes",
                ClassParameter.from(int[].class, bytes), ClassParameter.from(int.class, bytes.length));
    }

    @Test
    public void sendBuildsHeaderChecksumAndKeyFrames() {
        protocol.send(frame(28, 31, 12, 3, 0, 50));
        assertArrayEquals(new int[]{0x53, 0x02, 0x60, 0x01, 0xF8, 0xC3, 0x72, 0x32, 0x53, 0x03, 0x00}, written);

        CommFrame key = new CommFrame();
        key.kind = 1;
        key.index = 12;
        // A key frame sets only kind and index.
        protocol.send(key);
        assertArrayEquals(new int[]{0x53, 0x02, 0x0B, 0x00, 0x0C, 0x00, 0xFF, 0x53, 0x03, 0x00}, written);
    }

    @Test
    public void stuffedByteIsDoubledAndReadBack() {
        protocol.send(frame(21, 31, 12, 3, 0, 0x53));
        int[] wire = {0x53, 0x02, 0x65, 0x01, 0xF8, 0xC3, 0x56, 0x53, 0x53, 0x53, 0x03, 0x00};
        assertArrayEquals(wire, written);

        // Feeding back the exact bytes send() produced checks that the doubled byte reads back as
        // a single payload byte.
        feed(wire);
        assertEquals(1, received.size());
        assertArrayEquals(new int[]{0x53}, received.get(0).payload);
    }

    @Test
    public void parsesReplyFieldsAndKeyRow() {
        // keep-alive byte before the frame, reply 30 from unit 12 to 31 on key row 5
        feed(0xAA, 0x53, 0x02, 0x12, 0x05, 0x65, 0xF3, 0x79, 0x32, 0x01, 0x02, 0x03, 0x04, 0x53, 0x03, 0x00);
        assertEquals(1, received.size());
        CommFrame f = received.get(0);
        assertEquals(30, f.command);
        assertEquals(12, f.smac);
        assertEquals(31, f.targetSmac);
        assertEquals(3, f.bus);
        assertEquals(0, f.dac);
        assertEquals(5, f.nonce);
        assertEquals(0, f.unsolicited);
        assertArrayEquals(new int[]{50, 1, 2, 3, 4}, f.payload);

        // key reply: index and value
        feed(0x53, 0x02, 0x1B, 0x00, 0x0C, 0x10, 0xFF, 0x53, 0x03);
        CommFrame key = received.get(1);
        // A key reply is recognised by kind 1 together with the reply flag.
        assertTrue(key.kind == 1 && key.reply == 1);
        assertEquals(12, key.index);
        assertEquals(0x10, key.value);
    }

    @Test
    public void dropsBadChecksumAndWrongLength() {
        // checksum off by one
        feed(0x53, 0x02, 0x13, 0x05, 0x65, 0xF3, 0x79, 0x32, 0x01, 0x02, 0x03, 0x04, 0x53, 0x03);
        // command 13 must carry 5 entries; 4 given (checksum right)
        feed(0x53, 0x02, 0xC2, 0x04, 0x65, 0xF3, 0x35, 0x31, 0x00, 0x00, 0x00, 0x53, 0x03);
        // Neither frame reaches the handler.
        assertEquals(0, received.size());
    }
}
