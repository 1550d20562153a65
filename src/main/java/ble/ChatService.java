/*
 * Opens an RFCOMM serial link on its own threads and reports each step to the handler. A
 * ConnectThread opens the socket and, on success, calls connected(). That method swaps in a new
 * ConnectedThread, registers this link with BleSender and only then sets state 3. The
 * ConnectedThread posts every chunk it reads until the stream fails; stop() or connected() cancel
 * threads first, so their socket closing is not reported as a lost link. Failure to connect sends
 * message 7 with no state message, while a lost link toasts and sends state 0.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import util.AppIds;
import util.Logger;

/**
 * The classic-Bluetooth serial link (RFCOMM on {@link AppIds#appUuid}), driven as RadarStateFragment
 * does: it makes {@link #connectThread} itself, starts it and sets state 2. Messages to the handler:
 * 1 state changed ({@code arg1} the state), 2 bytes read ({@code arg1} length, {@code obj} bytes),
 * 3 bytes written ({@code obj}), 4 connected ({@code "mac"} in the data), 5 a toast ({@code "toast"}),
 * 7 connecting failed (the fragment then tries the BLE link). While connected it is
 * {@link BleSender#connection}.
 */
public class ChatService implements RadarLink {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_FAILED = 7;

    public final Handler handler;
    /**
     * Volatile because the connect and reader threads change it while other threads read it;
     * writes and checks that must agree go through the monitor.
     */
    public volatile int state = STATE_NONE;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public String address;

    public ChatService(Handler handler) {
        this.handler = handler;
    }

    public synchronized void setState(int newState) {
        // RadarStateFragment marks "connecting" after starting ConnectThread, which may have connected already
        if (newState == STATE_CONNECTING && state == STATE_CONNECTED) {
            return;
        }
        Logger.debug("ChatService state " + state + " -> " + newState);
        state = newState;
        // arg1 carries the new state and arg2 is always -1.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /** The socket is open: start reading, tell the handler the address, become the active link. */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // In the normal path this runs on the ConnectThread with its own socket, so closing that
        // socket here would close the link just opened; only a different, stale attempt is
        // cancelled.
        if (connectThread != null && connectThread.socket != socket) {
            connectThread.cancel();
        }
        connectThread = null;
        // Cancelling the old reader sets its cancelled flag first, so the IOException from its
        // closed socket does not post a lost-link toast.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // Getting the streams can fail on a socket that just connected; that case is reported as a
        // failed connect (message 7), not as connected.
        try {
            connectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            Logger.error("serial streams", e);
            connectionFailed();
            return;
        }
        // Reading starts before message 4 and state 3 are posted, so replies that arrive right
        // after connecting are not missed.
        connectedThread.start();
        address = device.getAddress();
        BleSender.connection = this;
        BleSender.bleAddress = address;
        Message msg = handler.obtainMessage(MESSAGE_DEVICE);
        Bundle bundle = new Bundle();
        bundle.putString("mac", address);
        msg.setData(bundle);
        handler.sendMessage(msg);
        // Set last; once the state is 3, a late setState(STATE_CONNECTING) from the fragment is
        // dropped by the guard above.
        setState(STATE_CONNECTED);
    }

    /** Closes both threads. */
    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // The link is unregistered before state 0 is posted.
        BleSender.unlink(this);
        setState(STATE_NONE);
    }

    /** Writes to the connected radar; false when not connected or the write failed. */
    @Override
    public boolean write(byte[] out) {
        // Only the thread reference is taken under the lock; the blocking socket write runs
        // outside it, so connected() and stop() do not wait on a slow write.
        ConnectedThread t;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            t = connectedThread;
        }
        // A null thread or an IOException in the write both give false.
        return t != null && t.write(out);
    }

    @Override
    public String address() {
        return address;
    }

    /** Connecting failed: no reset of the screen, message 7 hands over to the BLE link. */
    private void connectionFailed() {
        // Set directly rather than through setState, so no message 1 is posted; message 7 alone
        // tells the fragment to try the BLE link.
        synchronized (this) {
            state = STATE_NONE;
        }
        handler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
    }

    private void connectionLost() {
        // Unlike a failed connect, a lost link also unregisters from BleSender, posts a toast and
        // posts state 0.
        BleSender.unlink(this);
        Message msg = handler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_NONE);
    }

    /** Opens the RFCOMM socket to the device. */
    public class ConnectThread extends Thread {
        /**
         * Null when creating the socket failed; run() then reports a failed connect without
         * trying.
         */
        public final BluetoothSocket socket;
        public final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket s = null;
            try {
                s = device.createRfcommSocketToServiceRecord(AppIds.appUuid);
            } catch (IOException | SecurityException e) {
                Logger.error("serial socket", e);
            }
            socket = s;
            setName("ConnectThread");
        }

        @Override
        public void run() {
            try {
                // An ongoing discovery slows an RFCOMM connect, so it is cancelled first; missing
                // permission is only logged.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
            } catch (SecurityException e) {
                Logger.error("cancelDiscovery", e);
            }
            if (socket == null) {
                connectionFailed();
                return;
            }
            try {
                // Blocks until the socket connects or fails.
                socket.connect();
            } catch (IOException | SecurityException e) {
                Logger.error("serial connect failed", e);
                // The socket is closed before message 7 is posted.
                cancel();
                connectionFailed();
                return;
            }
            connected(socket, device);
        }

        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Logger.error("close", e);
            }
        }
    }

    /** Reads what the radar sends and writes to it. */
    public class ConnectedThread extends Thread {
        public final BluetoothSocket socket;
        final InputStream in;
        final OutputStream out;
        /**
         * Written by cancel() on another thread and read by the reader thread, hence volatile.
         */
        volatile boolean cancelled;

        public ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            setName("ConnectedThread");
        }

        @Override
        public void run() {
            // The buffer is reused for every read, so each message gets a copy of exactly n bytes;
            // for example, a read of 12 bytes posts a new 12-byte array with arg1 = 12.
            byte[] buffer = new byte[1024];
            try {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    if (n > 0) {
                        handler.obtainMessage(MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                    }
                }
                // Routes a normal end of stream through the same lost-link path as a read error.
                throw new IOException("end of stream");
            } catch (IOException e) {
                if (!cancelled) {
                    Logger.error("serial link lost", e);
                    connectionLost();
                }
            }
        }

        public boolean write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
                // The caller's array itself is posted, not a copy.
                handler.obtainMessage(MESSAGE_WRITE, bytes.length, -1, bytes).sendToTarget();
                return true;
            } catch (IOException e) {
                Logger.error("serial write failed", e);
                return false;
            }
        }

        public void cancel() {
            // Set before closing because the close makes the reader's blocked read throw; the flag
            // keeps that from being reported as a lost link.
            cancelled = true;
            try {
                socket.close();
            } catch (IOException e) {
                Logger.error("close", e);
            }
        }
    }
}
