package com.zalritra.radar.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.inuker.bluetooth.library.BluetoothClient;
import com.zalritra.radar.MyApplication;
import com.zalritra.radar.activity.BaseActivity;
import com.zalritra.radar.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ble.BleSender;
import dialog.DialogHelper;
import standin.RadarStandIn;
import standin.StandIns;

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
        StandIns.link(radar, MainActivity.bluetoothClient);
    }

    static boolean toastIs(int res) {
        return ShadowToast.showedToast(activity.getString(res));
    }

    /** Clicks a button of the last dialog DialogHelper showed. */
    static void click(int button) {
        DialogHelper.dialog.getButton(button).performClick();
        StandIns.idle();
    }

    static void confirm() {
        click(DialogInterface.BUTTON_POSITIVE);
    }
}
