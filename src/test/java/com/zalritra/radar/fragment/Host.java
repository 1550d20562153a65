package com.zalritra.radar.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.zalritra.radar.MyApplication;
import com.zalritra.radar.activity.BaseActivity;
import com.zalritra.radar.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import ble.BleSender;
import dialog.DialogHelper;
import protocol.ByteUtils;
import standin.RadarStandIn;
import util.AppIds;

/** Test support for the tab fragments: a host activity, the stand-in radar linked over BLE. */
final class Host {
    static BaseActivity activity;

    /** A fresh radar, app state reset, the fragments shown in a plain activity. */
    static RadarStandIn start(Fragment... fragments) {
        RadarStandIn radar = RadarStandIn.reset();
        BleSender.connection = null;
        BleSender.reset();
        ParaFragment.paraSet = false;
        ParaFragment.group = null;
        ParaFragment.currentFragment = null;
        MainActivity.lastAddress = null;
        DialogHelper.dialog = null;
        MyApplication.verifyEnabled = false;
        RadarStateFragment.newConnectMethod = false;
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        MainActivity.activityContext = activity;
        MainActivity.bluetoothClient = new BluetoothClient(activity);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (Fragment f : fragments) {
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        }
        return radar;
    }

    /** Links the radar as ConnectCallback does, without the password step. */
    static void link(RadarStandIn radar) {
        BluetoothClient client = MainActivity.bluetoothClient;
        client.connect(radar.address, null, (code, profile) -> { });
        BleSender.linkBle(client, radar.address);
        client.notify(radar.address, AppIds.serviceUuid, AppIds.characterUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                BleSender.dispatch(2, ByteUtils.toHexString(value));
            }

            @Override
            public void onResponse(int code) {
            }
        });
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of main-looper time pass (timeouts, delayed results), in steps so stand-in threads answer. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper, its clock 20 ms a step, until done holds (at most 10 s). */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    static boolean toastIs(int res) {
        return ShadowToast.showedToast(activity.getString(res));
    }

    /** Clicks a button of the last dialog DialogHelper showed. */
    static void click(int button) {
        DialogHelper.dialog.getButton(button).performClick();
        idle();
    }

    static void confirm() {
        click(DialogInterface.BUTTON_POSITIVE);
    }
}
