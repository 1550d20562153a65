/*
 * Walks the connection tab through a session with a RadarStandIn: a scan lists it, choosing it
 * leads to the password dialog, and the right password fills the status views, followed by rename
 * and disconnect. A password stored under user_pwd is tried first, and a wrong one falls back to
 * the input dialog with its forgot and cancel buttons. The last test connects the radar to a
 * shadow RFCOMM socket so the serial ChatService link carries the session. It then checks that a
 * failed serial attempt switches to BleLink and clears newConnectMethod.
 */
package com.zalritra.radar.fragment;

import static com.zalritra.radar.fragment.Host.click;
import static com.zalritra.radar.fragment.Host.confirm;
import static com.zalritra.radar.fragment.Host.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.findList;
import static standin.StandIns.until;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import ble.BleLink;
import ble.BleSender;
import ble.ChatService;
import dialog.DialogHelper;
import listener.DeviceSelectListener;
import standin.RadarStandIn;
import util.AppIds;
import util.DateUtil;

/** Scan, connect, password, status, rename, disconnect, the serial link. */
@RunWith(RobolectricTestRunner.class)
public class RadarConnectTest {
    final RadarStateFragment f = new RadarStateFragment();

    /**
     * Returns the password field of the last dialog DialogHelper showed, or null when that dialog
     * has no such field, as on the forgot screen.
     */
    static EditText input() {
        return DialogHelper.dialog.findViewById(R.id.input_text);
    }

    /**
     * A matching serial means the status has been read from the radar and shown.
     */
    boolean statusShown(RadarStandIn radar) {
        return radar.sn.equals(RadarStateFragment.snView.getText().toString());
    }

    @Test
    public void scanConnectTypedPasswordRenameDisconnect() throws Exception {
        RadarStandIn radar = Host.start(f);
        f.connectButton.performClick();
        // The scan finds only the test radar, so the adapter ends with one row.
        assertTrue(until(() -> f.deviceAdapter.getCount() == 1));
        // The device list sits inside the latest dialog's window and is found by walking its
        // views.
        ListView devices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        devices.performItemClick(null, 0, 0);
        assertTrue(until(() -> DialogHelper.dialog != null && input() != null));
        // A wrong password brings the error toast and a new input dialog, which the next wait
        // checks for.
        input().setText("111");
        confirm();
        assertTrue(until(() -> toastIs(R.string.pwd_error_input_again) && input() != null));
        input().setText(String.valueOf(radar.password));
        ((CheckBox) DialogHelper.dialog.findViewById(R.id.input_remember)).setChecked(true);
        // With remember checked, the accepted password is stored under user_pwd and verifyEnabled
        // is set.
        confirm();
        assertTrue(until(() -> statusShown(radar)));
        assertTrue(MyApplication.verifyEnabled);
        // The radar's password is 123456, so that is the text kept.
        assertEquals("123456", DateUtil.getString("user_pwd"));
        assertEquals(radar.softwareVersion, RadarStateFragment.softwareVerView.getText().toString());
        assertEquals(radar.hardwareVersion, RadarStateFragment.hardwareVerView.getText().toString());
        assertEquals(radar.name, RadarStateFragment.nameView.getText().toString());
        assertEquals(radar.address, RadarStateFragment.addrView.getText().toString());

        f.getView().findViewById(R.id.btn_modify).performClick();
        EditText name = DialogHelper.dialog.findViewById(R.id.editText);
        // Eleven characters is one over the limit: a toast refuses it and the dialog stays open
        // for another try.
        name.setText("ABCDEFGHIJK");
        confirm();
        assertTrue(toastIs(R.string.no_more_than_10_warn));
        name.setText("B02");
        confirm();
        // The app prefixes radar to the typed name; received lists each request as code, colon and
        // payload, so 010F: is a 010F request with no payload.
        assertTrue(until(() -> "radarB02".equals(radar.name) && radar.received.contains("010F:")));
        assertEquals(1, radar.received.stream().filter(r -> r.startsWith("010E")).count());

        // While connected, the same button asks before disconnecting; confirming drops the link
        // and restores the button label.
        f.connectButton.performClick();
        confirm();
        assertNull(BleSender.connection);
        assertFalse(radar.isConnected());
        assertEquals(f.getString(R.string.connect_device), f.connectButton.getText().toString());
    }

    @Test
    public void wrongStoredPasswordThenForgotAndCancel() throws Exception {
        RadarStandIn radar = Host.start(f);
        // A stored password is sent without asking; 999 is wrong, so the input dialog follows.
        DateUtil.putString("user_pwd", "999");
        new DeviceSelectListener(f).onSelect(radar.address);
        assertTrue(until(() -> toastIs(R.string.pwd_error_input_again) && input() != null));
        // Neutral switches the same dialog object to the forgot screen, which has no password
        // field.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(DialogHelper.dialog.isShowing() && input() == null);
        confirm(); // forgot: asked again
        assertTrue(input() != null);
        click(DialogInterface.BUTTON_NEUTRAL);
        // Neutral goes back to the forgot screen, and negative there cancels and disconnects.
        click(DialogInterface.BUTTON_NEGATIVE); // cancel: disconnected
        assertTrue(toastIs(R.string.device_disconnect_success));
        assertNull(BleSender.connection);
        assertFalse(MyApplication.verifyEnabled);
    }

    @Test
    public void serialLinkFallsBackToTheOldOneWhenItFails() throws Exception {
        RadarStandIn radar = Host.start(f);
        DateUtil.putString("user_pwd", "123456");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(radar.address);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(AppIds.appUuid));
        // radar.serve ties the radar to this socket's streams so it can answer over the serial
        // link.
        radar.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // Asks for the serial link first; the stored password lets the session finish without a
        // dialog.
        RadarStateFragment.setNewConnectMethod(true);
        new DeviceSelectListener(f).onSelect(radar.address);
        assertTrue(until(() -> statusShown(radar)));
        assertTrue(BleSender.connection instanceof ChatService);

        f.disconnectDevice(); // closes the socket, so the next serial attempt fails
        // Disconnecting keeps the serial method chosen.
        assertTrue(RadarStateFragment.newConnectMethod);
        new DeviceSelectListener(f).onSelect(radar.address);
        // The serial attempt fails on the closed socket, so the app connects over BLE instead and
        // clears the flag.
        assertTrue(until(() -> BleSender.connection instanceof BleLink && statusShown(radar)));
        assertFalse(RadarStateFragment.newConnectMethod);
    }
}
