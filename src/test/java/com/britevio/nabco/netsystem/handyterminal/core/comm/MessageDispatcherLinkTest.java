package com.britevio.nabco.netsystem.handyterminal.core.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The link through the app's own code to the door device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherLinkTest {

    /**
     * Records callbacks in order; each test strips "closed " before comparing.
     */
    private final StringBuilder events = new StringBuilder();

    /**
     * Runs pending main-looper tasks every 5 ms until done holds or the time runs out; it does not
     * assert, so the caller checks the result afterwards.
     */
    private void pumpUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private MessageDispatcher connect(String address) throws InterruptedException {
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        // The words follow the code: onCancel writes "connected", onTimeout writes "failed",
        // onReady writes "refused" and onError writes "closed".
        dispatcher.setEventListener(new EventListener() {
            public void onReady() { events.append("refused "); }
            public void onError() { events.append("closed "); }
            public void onTimeout() { events.append("failed "); }
            public void onCancel() { events.append("connected "); }
        });
        // as every screen does on resume: a link lost while connected (99/28) goes to it
        dispatcher.setTriggerListener(() -> events.append("lost "));
        dispatcher.initSession();
        dispatcher.sendString(address);
        // replacing the session's first transport reports "closed" before the outcome
        pumpUntil(() -> events.toString().replace("closed ", "").length() > 0, 8000);
        return dispatcher;
    }

    @Test
    public void connectsWithHandshakeThenReadsTheUnits() throws Exception {
        DoorDeviceStandIn.install();
        MessageDispatcher dispatcher = connect(DoorDeviceStandIn.ADDRESS);
        assertEquals("connected ", events.toString().replace("closed ", ""));
        assertTrue(dispatcher.isEnabled());

        CommandSession session = dispatcher.getSession();
        ArrayList<int[]> units = new ArrayList<>();
        AtomicReference<StatusCode> status = new AtomicReference<>();
        // Clears queued packets before the read and the transport after it; the reply lands in
        // status and units, which the test reads once the thread ends.
        Thread worker = new Thread(() -> {
            session.clearPackets();
            status.set(session.readDeviceList(true, units));
            session.clearTransport();
        });
        worker.start();
        pumpUntil(() -> !worker.isAlive(), 10000);

        assertEquals(StatusCode.ACK, status.get());
        assertEquals(5, units.size());
        assertArrayEquals(new int[]{0, 1, 200348010}, units.get(0));
        assertArrayEquals(new int[]{0, 2, 200348010}, units.get(1));
        assertArrayEquals(new int[]{0, 12, 120801010}, units.get(2));
        assertArrayEquals(new int[]{1, 3, 120806010}, units.get(3));
        assertArrayEquals(new int[]{1, 12, 121236010}, units.get(4));
        dispatcher.closeSession();
        // Closing and waiting here ends the link, so it does not remain open in this sandbox.
        pumpUntil(() -> !dispatcher.isEnabled(), 3000);
    }

    @Test
    public void absentDeviceReportsConnectFailed() throws Exception {
        DoorDeviceStandIn.install();
        // No device answers at this address, so the outcome is the timeout callback and the link
        // stays disabled.
        MessageDispatcher dispatcher = connect("00:09:DD:00:00:01");
        assertEquals("failed ", events.toString().replace("closed ", ""));
        assertTrue(!dispatcher.isEnabled());
    }
}
