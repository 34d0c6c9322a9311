/*
 * Keeps one Bluetooth RFCOMM link to a device chosen by address and reports through a Handler.
 * connect starts a ConnectThread that opens the socket and hands it to a ConnectedThread, which
 * reads in a loop and posts each chunk as message 100 (count in arg2, int array in obj). Status
 * changes are posted as message 99 with a code in arg1. The state and both thread references
 * change under this object's lock, disconnect tears both threads down, and write runs on the
 * caller's thread.
 */
package com.britevio.nabco.netsystem.handyterminal.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙下层类。负责基本的蓝牙指令处理
 */
public class BluetoothClient {

    /**
     * Becomes CONNECTING when ConnectThread starts connecting and CONNECTED once ConnectedThread
     * runs; every disconnect sets it back to NONE.
     */
    private enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED
    }

    final private UUID serviceUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;

    private final BluetoothAdapter adapter;
    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    private ConnectionState state = null;

    public BluetoothClient(Handler handler) {
        super();
        setState(ConnectionState.NONE);
        this.handler = handler;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Called from ConnectThread after a successful connect; the silent disconnect cancels any
     * earlier reading thread, so one ConnectedThread owns the link.
     */
    private void startConnectedThread(BluetoothSocket socket) {
        // 20: 内部処理による切断（通知しない）
        disconnect(20);

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }

    private synchronized void setState(ConnectionState state) {
        this.state = state;
    }

    private boolean sendMessage(int what, int arg1, int arg2, int[] data) {
        if (handler == null)
            return false;

        handler.obtainMessage(what, arg1, arg2, data).sendToTarget();
        return true;
    }

    /**
     * Masks each signed byte to 0..255, so byte -1 becomes 255.
     */
    private int[] toIntArray(byte[] srcArray) {
        int[] resultArray = new int[srcArray.length];

        for (int i = 0; i < srcArray.length; i++) {
            resultArray[i] = (srcArray[i] & 0xFF);
        }

        return resultArray;
    }

    /**
     * Keeps only the low eight bits of each value, so 0x153 is sent as 0x53.
     */
    private byte[] toByteArray(int[] intArray) {
        byte[] resultArray = new byte[intArray.length];

        for (int i = 0; i < intArray.length; i++) {
            resultArray[i] = (byte) intArray[i];
        }

        return resultArray;
    }

    private synchronized ConnectionState getState() {
        return state;
    }

    public void stop() {
        disconnect(29);
    }

    /**
     * Cancels a pending connect and an open link, then posts message 99 with errCode in arg1 and
     * -1 in arg2, unless errCode is 20, the silent internal teardown.
     */
    public synchronized void disconnect(int errCode) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(ConnectionState.NONE);

        if (errCode != 20) {
            sendMessage(99, errCode, -1, null);
        }
    }

    /**
     * Any existing connect or link is dropped silently first, so this may be called again with a
     * new address.
     */
    public void connect(String addr) {
        if (getState() != ConnectionState.NONE) {
            disconnect(20);
        }

        BluetoothDevice device = adapter.getRemoteDevice(addr);

        connectThread = new ConnectThread(device);

        connectThread.start();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;

        /**
         * Uses an insecure socket on API 10 and later, a secure one before; if creation fails the
         * socket stays null and run posts code 26.
         */
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket s = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    s = device
                            .createInsecureRfcommSocketToServiceRecord(serviceUuid);
                } else {
                    s = device.createRfcommSocketToServiceRecord(serviceUuid);
                }
            } catch (IOException e) {
            }

            socket = s;
        }

        private void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            if (socket == null) {
                sendMessage(99, 26, -1, null);
                return;
            }

            setState(ConnectionState.CONNECTING);

            try {
                socket.connect();
            } catch (IOException e) {
                // connectThread is cleared only if it still points to this thread, since a newer
                // connect may have replaced it and must not be reset to NONE.
                cancel();
                synchronized (BluetoothClient.this) {
                    if (connectThread == this) {
                        connectThread = null;
                        setState(ConnectionState.NONE);
                    }
                }
                sendMessage(99, 26, -1, null);
                return;
            }

            // Must be cleared before startConnectedThread, because its disconnect(20) would
            // otherwise cancel this thread and close the socket just connected.
            synchronized (BluetoothClient.this) {
                connectThread = null;
            }

            startConnectedThread(socket);
        }
    }

    public boolean write(int[] data) {
        // The field is read once, so the null check and the write use the same thread even if
        // disconnect clears it meanwhile.
        ConnectedThread thread = connectedThread;
        if (getState() != ConnectionState.CONNECTED || thread == null)
            return false;
        byte[] value = toByteArray(data);
        return thread.write(value);
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private boolean running = true;

        /**
         * Runs on the ConnectThread; a failure to get either stream leaves it null, and the 200 ms
         * pause delays the start of reading.
         */
        private ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            inputStream = tmpIn;
            outputStream = tmpOut;

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Closing the socket makes a blocked read throw, so run ends after posting code 28.
         */
        public void cancel() {
            try {
                running = false;
                socket.close();
            } catch (IOException e) {
            }
        }

        public boolean write(byte[] buffer) {
            boolean ret = false;

            try {
                outputStream.write(buffer);

                ret = true;
            } catch (IOException e) {
            }

            return ret;
        }

        @Override
        public void run() {
            // The buffer is reused for every read, but toIntArray copies it into a new array per
            // message; only the first arg2 entries are valid.
            byte[] buffer = new byte[1024];
            int bytes;

            setState(ConnectionState.CONNECTED);

            sendMessage(99, 22, -1, null);

            while (running) {
                try {
                    //受信するまで待機する
                    bytes = inputStream.read(buffer);
                    sendMessage(100, -1,
                            bytes, toIntArray(buffer));
                } catch (IOException e) {
                    sendMessage(99, 28, -1, null);
                    break;
                }
            }
        }
    }

    /**
     * Drops any connection silently before turning the adapter off.
     */
    public boolean disableAdapter() {
        if (getState() != ConnectionState.NONE) {
            disconnect(20);
        }

        return adapter.disable();
    }

    public boolean enableAdapter() {
        return adapter.enable();
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }
}
