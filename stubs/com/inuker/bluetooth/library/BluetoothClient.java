/*
 * Stand-in for com.inuker.bluetooth.library.BluetoothClient of the Bluetooth library
 * (com.inuker.bluetooth.library), which no registry serves: the members the app calls. Instead of
 * radio it reaches the stand-in radars of standin.RadarStandIn: a search finds them, connect links
 * to one, write hands it the bytes, and what it sends comes back as notifications of at most 20
 * bytes. Every response is delivered on the main thread, as the library does.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.RadarStandIn;

public class BluetoothClient {
    /** The most a BLE write or notification carries. */
    public static final int MTU = 20;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();

    /** One linked radar. */
    private final class Session implements RadarStandIn.Sink {
        final String mac;
        final RadarStandIn radar;
        BleNotifyResponse notify;
        UUID service, character;

        Session(String mac, RadarStandIn radar) {
            this.mac = mac;
            this.radar = radar;
        }

        /** What the radar sends, as notifications of at most 20 bytes. */
        @Override
        public void send(byte[] bytes) {
            for (int off = 0; off < bytes.length; off += MTU) {
                final byte[] piece = Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + MTU));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        BleNotifyResponse r;
                        synchronized (BluetoothClient.this) {
                            r = sessions.get(mac) == Session.this ? notify : null;
                        }
                        if (r != null) {
                            r.onNotify(service, character, piece);
                        }
                    }
                });
            }
        }
    }

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothUtils.setContext(this.context);
    }

    public boolean isBleSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public boolean openBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.enable();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Reports each registered stand-in radar (one every 200 ms), then stops when the request's
     * time is up.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                response.onSearchStarted();
            }
        });
        long delay = 0;
        for (final RadarStandIn radar : RadarStandIn.all()) {
            delay += 200;
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    response.onDeviceFounded(new SearchResult(device(radar.address), radar.name, radar.rssi, radar.scanRecord()));
                }
            }, delay);
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                response.onSearchStopped();
            }
        }, Math.max(delay + 1, request.totalMillis()));
    }

    /**
     * Links to the stand-in radar with this address: code 0 with its services, status 16 to the
     * registered listeners and the system's ACL_CONNECTED. No radar there: a negative code once the
     * connect timeout passes.
     */
    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        final RadarStandIn radar = RadarStandIn.find(mac);
        if (radar == null) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(Constants.REQUEST_FAILED, null);
                }
            }, options == null ? 1000 : options.connectTimeout);
            return;
        }
        Session session = new Session(mac, radar);
        Session old;
        synchronized (this) {
            old = sessions.put(mac, session);
        }
        if (old != null) {
            old.radar.disconnect(old);
        }
        radar.connect(session);
        main.post(new Runnable() {
            @Override
            public void run() {
                statusChanged(mac, Constants.STATUS_CONNECTED);
                broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, mac);
                response.onResponse(Constants.REQUEST_SUCCESS, new BleGattProfile(Arrays.asList(radar.serviceUuid)));
            }
        });
    }

    public void disconnect(final String mac) {
        final Session session;
        synchronized (this) {
            session = mac == null ? null : sessions.remove(mac);
        }
        if (session == null) {
            return;
        }
        session.radar.disconnect(session);
        main.post(new Runnable() {
            @Override
            public void run() {
                statusChanged(mac, Constants.STATUS_DISCONNECTED);
                broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, mac);
            }
        });
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (this) {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list == null) {
                statusListeners.put(mac, list = new ArrayList<>());
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        final int code;
        synchronized (this) {
            Session s = mac == null ? null : sessions.get(mac);
            // Turning notifications on only records the response and UUIDs in this session. No
            // descriptor is written to a device, as the library does, so the only check is that
            // the UUIDs match the radar's.
            if (s != null && s.radar.serviceUuid.equals(service) && s.radar.characterUuid.equals(character)) {
                s.notify = response;
                s.service = service;
                s.character = character;
                code = Constants.REQUEST_SUCCESS;
            } else {
                code = Constants.REQUEST_FAILED;
            }
        }
        post(response == null ? null : new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    public void unnotify(String mac, UUID service, UUID character, final BleUnnotifyResponse response) {
        synchronized (this) {
            Session s = mac == null ? null : sessions.get(mac);
            if (s != null) {
                s.notify = null;
            }
        }
        post(response == null ? null : new Runnable() {
            @Override
            public void run() {
                response.onResponse(Constants.REQUEST_SUCCESS);
            }
        });
    }

    /** Hands at most 20 bytes to the linked radar; longer values, or no link, fail. */
    public void write(String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        Session s;
        synchronized (this) {
            s = mac == null ? null : sessions.get(mac);
        }
        final int code;
        if (s == null || value == null || value.length > MTU || !s.radar.serviceUuid.equals(service)
                || !s.radar.characterUuid.equals(character)) {
            code = Constants.REQUEST_FAILED;
        } else {
            s.radar.receive(s, value.clone());
            code = Constants.REQUEST_SUCCESS;
        }
        post(response == null ? null : new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    private void post(Runnable r) {
        if (r != null) {
            main.post(r);
        }
    }

    private void statusChanged(String mac, int status) {
        List<BleConnectStatusListener> list;
        synchronized (this) {
            List<BleConnectStatusListener> l = statusListeners.get(mac);
            list = l == null ? new ArrayList<BleConnectStatusListener>() : new ArrayList<>(l);
        }
        for (BleConnectStatusListener listener : list) {
            listener.onConnectStatusChanged(mac, status);
        }
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** The ACL broadcast a real link change brings (refused by a platform that guards it). */
    private void broadcast(String action, String mac) {
        try {
            context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(mac)));
        } catch (RuntimeException e) {
            // a device platform keeps these broadcasts for itself
        }
    }
}
