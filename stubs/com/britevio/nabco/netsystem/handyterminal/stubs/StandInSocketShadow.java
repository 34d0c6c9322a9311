/*
 * Part of a plain stand-in for the door device, not a rebuilt device and not part of the app.
 * A Robolectric shadow for the app's RFCOMM socket: connecting to the stand-in's address joins the
 * socket's streams to the stand-in (DoorDeviceStandIn); any other address fails as an absent
 * device does. Registered for all tests in src/test/resources/robolectric.properties.
 */
package com.britevio.nabco.netsystem.handyterminal.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class StandInSocketShadow extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket real;

    private DoorDeviceStandIn.Link link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        DoorDeviceStandIn device = DoorDeviceStandIn.find(real.getRemoteDevice().getAddress());
        if (device == null) {
            throw new IOException("no device at " + real.getRemoteDevice().getAddress());
        }
        super.connect();
        link = device.attach(getOutputStreamSink(), getInputStreamFeeder());
    }

    /** As on Android, a read at the end of the stream (the device gone) throws. */
    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0) {
                    throw new IOException("bt socket closed, read return: " + n);
                }
                return n;
            }
        };
    }

    /**
     * As on Android, what the app writes is on its way at once: the pipe wakes its reader only on
     * flush (else up to 1 s later), and the app never flushes.
     */
    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new FilterOutputStream(super.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                out.flush();
            }
        };
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (link != null) {
            link.close();
            link = null;
        }
    }
}
