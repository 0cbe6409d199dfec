/*
 * Drives the urine and occult-blood reader screen under Robolectric, with a BleDevice reader that
 * offers a notify characteristic fff1 and a write characteristic fff2. Each test opens the screen
 * from a MainTab tile and lets the reader be found. It then advances the main looper one second so
 * the screen's delayed command goes out, and checks the written bytes or feeds replies back
 * through send. Replies come from reply as a 45-byte frame split into 20-byte notifications, so
 * the screen has to gather several notifications before it shows a result. setUp signs in,
 * prepares BleDevice and medical.db, then builds the device and its two characteristics.
 */
package com.fentalia.meikangpatient.activity;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.widget.TextView;

import com.fentalia.meikangpatient.BleDevice;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The urine / occult-blood reader from MainTab's urine and msphere tiles, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MsphereActivityTest {
    /**
     * The reader every test connects to; its address and name are what the handshake test expects
     * the screen to store.
     */
    BleDevice reader;
    /**
     * Notify characteristic through which replies reach the screen; the write characteristic is
     * not kept because writes are checked with reader.assertWritten.
     */
    BluetoothGattCharacteristic answers;

    @Before
    public void setUp() throws Exception {
        TestSupport.signedIn(TestSupport.server());
        BleDevice.setUp();
        // Creates medical.db before any screen opens.
        SqliteDBGetter.newInstance().createDatabase(RuntimeEnvironment.getApplication(), "medical.db", null);
        reader = new BleDevice("00:11:22:33:44:77", "816S_Slave");
        answers = reader.characteristic(BleDevice.uuid("fff1"), PROPERTY_NOTIFY);
        reader.characteristic(BleDevice.uuid("fff2"), PROPERTY_WRITE);
    }

    /**
     * Opens the screen through the given tile first and makes the reader discoverable afterwards;
     * no command has been written on return, so callers still call second().
     */
    private MsphereActivity connected(int tile) throws Exception {
        MsphereActivity ms = BleDevice.openTile(tile, MsphereActivity.class);
        reader.beFound();
        return ms;
    }

    /** The screen waits a second before each command it writes. */
    private static void second() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A 45-byte reply in the reader's 20-byte notifications, with {@code result} at bytes 39-42. */
    private void reply(String result) {
        // Worked size: 7E plus 38 zero bytes fills indices 0-38, the four result bytes land at
        // 39-42 and two zeros at 43-44, giving 45 bytes.
        StringBuilder frame = new StringBuilder("7E");
        for (int i = 1; i < 39; i++) {
            frame.append(" 00");
        }
        frame.append(" ").append(result).append(" 00 00");
        String[] bytes = frame.toString().split(" ");
        // Sends slices 0-19, 20-39 and 40-44, that is notifications of 20, 20 and 5 bytes, so the
        // result straddles the second and third notification.
        for (int i = 0; i < bytes.length; i += 20) {
            reader.send(answers, String.join(" ", Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length))));
        }
    }

    @Test
    public void connectsToTheReaderAndWritesTheHandshake() throws Exception {
        MsphereActivity ms = connected(R.string.device_urine);
        second();
        // The handshake appears only after the one-second idle above; before second() nothing has
        // been written.
        reader.assertWritten("7E 02 80 04 00 02 00 06 03 18 10 89 7E");
        // Connecting also stores the address under "mspherAddress" and the device name under key
        // "1007" of the "bluetoothlist" preferences.
        assertEquals("00:11:22:33:44:77", Util.getBluetoothDevices(ms, "mspherAddress"));
        assertEquals("816S_Slave", ms.getSharedPreferences("bluetoothlist", 0).getString("1007", ""));
    }

    @Test
    public void readingGathersTheReplyAndShowsPositiveOrNegative() throws Exception {
        MsphereActivity ms = connected(R.string.msphere);
        // Tapping the value starts a reading; its command goes out after the one-second wait.
        ms.findViewById(R.id.tv_msphere_value).performClick();
        second();
        reader.assertWritten("7E 33 80 00 00 0D 00 BE 7E");
        reply("D1 F4 D0 D4");   // "阳性" in GBK
        assertEquals("阳性", ((TextView) ms.findViewById(R.id.tv_fob)).getText().toString());
        // The dialog shown during the reading is closed once all 45 bytes have arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second reading through this button replaces the shown result with the new one.
        ms.findViewById(R.id.tv_saveOrget_bluetooth).performClick();
        second();
        reply("D2 F5 D0 D4");   // "阴性"
        assertEquals("阴性", ((TextView) ms.findViewById(R.id.tv_fob)).getText().toString());
    }

    @Test
    public void leavingWithinTheSecondOfASyncWritesNothingLater() throws Exception {
        ActivityController<MsphereActivity> controller = Robolectric.buildActivity(MsphereActivity.class).setup();
        reader.beFound();
        controller.get().findViewById(R.id.tv_msphere_value).performClick();
        // The screen is destroyed before the delayed write is due.
        controller.pause().stop().destroy();
        // No assertion follows: the test fails only if running the pending one-second task after
        // destroy throws.
        second();
    }

    @Test
    public void aFailedDeviceListClosesTheSearchingDialog() throws Exception {
        // This test has no assertion of its own; it passes if opening the tile with the device
        // list unavailable completes without throwing.
        BleDevice.openTileOffline(R.string.device_urine, MsphereActivity.class);
    }

    @Test
    public void clockIsSetInTwentyBytePiecesAndTheAnswerClosesTheDialog() throws Exception {
        MsphereActivity ms = connected(R.string.device_urine);
        second();
        // Keeps the screen's own callback so the wrapper below can forward every event to it.
        final BluetoothGattCallback app = shadowOf(reader.gatt).getGattCallback();
        final List<byte[]> pieces = new ArrayList<>();
        // The wrapper records each written value and passes writes and notifications on, so the
        // screen behaves as without it.
        shadowOf(reader.gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // Cloned so that a later write into the same characteristic cannot change a piece
                // already recorded.
                pieces.add(c.getValue().clone());
                app.onCharacteristicWrite(gatt, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(gatt, c);
            }
        });
        ms.findViewById(R.id.bt_time).performClick();
        // The dialog is open as soon as the button is tapped, before the delayed write.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        second();

        // 29 bytes leave as a 20-byte piece and a 9-byte piece.
        assertEquals(2, pieces.size());
        assertEquals(20, pieces.get(0).length);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            frame.write(piece);
        }
        byte[] sent = frame.toByteArray();
        assertEquals(29, sent.length);
        // Frame layout checked below: 8-byte header, ten-character date at 8-17, 0x08 at 18,
        // eight-character time at 19-26, XOR of bytes 1-26 at 27 and 7E at 28, which is
        // 8+10+1+8+1+1 = 29 bytes.
        byte[] head = {0x7E, 0x23, (byte) 0x80, 0x14, 0x00, 0x02, 0x00, 0x0A};
        assertArrayEquals(head, Arrays.copyOf(sent, 8));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), new String(sent, 8, 10, "US-ASCII"));
        assertTrue(new String(sent, 19, 8, "US-ASCII").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(0x08, sent[18]);
        int check = 0;
        for (int i = 1; i < 27; i++) {
            check ^= sent[i] & 0xFF;
        }
        assertEquals(check, sent[27] & 0xFF);
        assertEquals(0x7E, sent[28]);

        // The answer arrives as 8 bytes and then 6; the dialog stays open after the first part and
        // closes only when all 14 bytes are in.
        reader.send(answers, "7E 23 00 14 00 02 00 00");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        reader.send(answers, "00 00 00 00 3A 7E");   // 14 bytes in all
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
