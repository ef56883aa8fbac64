/*
 * Drives the Bluetooth keyboard capture object and its daemon thread under Robolectric with a
 * shadowed adapter. The tests cover scanning, connecting, dropping a silent or switched-off link,
 * scan-only mode, and passing notified data to the engine. setUp builds fresh preferences, an
 * engine API and a capture object. A test may start a BTDeamonThread and then wait on capture
 * fields that the daemon thread changes. Engine calls are read back from the shadow's recorded
 * list as "Name arg" strings.
 */
package android.epiano.com.commutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import enginestub.ShadowEPianoAndroidJavaAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothKeyboardTest {
    /**
     * One address serves as the scanned device, the remembered "LastBTMAC" value and the address
     * passed to notifyConnection.
     */
    static final String MAC = "00:11:22:33:44:55";

    Application app;
    SharedPreferences prefs;
    EPianoAndroidJavaAPI api;
    ShadowEPianoAndroidJavaAPI engine;
    BluetoothAdapter adapter;
    KeyCaptureBluetooth cap;
    BTDeamonThread daemon;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        api = new EPianoAndroidJavaAPI(app);
        engine = Shadow.extract(api);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The shadow adapter is switched on before the capture object is built from the same
        // application.
        shadowOf(adapter).setEnabled(true);
        cap = new KeyCaptureBluetooth(app, api);
    }

    @After
    public void stopDaemon() throws InterruptedException {
        if (daemon != null) {
            // The daemon's run flag is cleared first, then join waits for the thread to end, so no
            // daemon carries over into the next test.
            daemon.mRuning = false;
            daemon.join();
        }
    }

    void startDaemon(boolean scanOnly) {
        daemon = new BTDeamonThread(api, app, cap, scanOnly);
        daemon.start();
    }

    /**
     * Polls at most 250 times at 20 ms each, about five seconds. The final assert makes a
     * condition that is still false fail the test rather than return quietly.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for the capture object to open a GATT, then has the shadow report a connection to MAC,
     * after which Connected() must hold.
     */
    BluetoothGatt connect() throws InterruptedException {
        await(() -> cap.mGatt != null);
        BluetoothGatt gatt = cap.mGatt;
        shadowOf(gatt).notifyConnection(MAC);
        assertTrue(cap.Connected());
        return gatt;
    }

    @Test
    public void scanRemembersTheKeyboardThenConnects() throws InterruptedException {
        // The scan result for MAC, with RSSI -50, is queued before the daemon starts so that its
        // scan can find it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(MAC), null, -50, 0));
        startDaemon(false);
        connect();
        assertEquals(MAC, prefs.getString("LastBTMAC", "NULL"));
        assertFalse(cap.mScanning);
        String calls = engine.calls.toString();
        // The engine must get status 0, then 1, then 2 as its first calls; startsWith lets any
        // later calls follow.
        assertTrue(calls, calls.startsWith("[BLEStatusNotify 0, BLEStatusNotify 1, BLEStatusNotify 2"));
    }

    @Test
    public void silentKeyboardLinkIsDropped() throws InterruptedException {
        prefs.edit().putString("LastBTMAC", MAC).commit();
        startDaemon(false);
        BluetoothGatt gatt = connect();
        // The Robolectric clock is moved one millisecond past the keyboard timeout with no data
        // sent, so the daemon should see the link as silent and close the GATT.
        SystemClock.sleep(Constant.CFG_KEYBOARD_MSG_TIMEOUT_IN_MS + 1);
        await(() -> shadowOf(gatt).isClosed());
        assertFalse(cap.Connected());
    }

    @Test
    public void switchedOffDropsTheLink() throws InterruptedException {
        // Here the link comes from the connect button before any daemon runs, so only the daemon's
        // reaction to the switch is tested.
        cap.DoConnectButtonClicked(true, MAC);
        BluetoothGatt gatt = connect();
        // "BTSwitch" is set to "OFF" before the daemon starts, so its first pass already sees the
        // switch off.
        prefs.edit().putString("BTSwitch", "OFF").commit();
        startDaemon(false);
        await(() -> shadowOf(gatt).isClosed());
        assertFalse(cap.Connected());
    }

    @Test
    public void scanOnlyBroadcastsCloseInsteadOfConnecting() throws InterruptedException {
        prefs.edit().putString("LastBTMAC", MAC).commit();
        startDaemon(true);
        // In scan-only mode a remembered MAC leads to a ".CloseBLE" broadcast and no GATT, so
        // mGatt stays null.
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch(".CloseBLE"::equals));
        assertNull(cap.mGatt);
    }

    @Test
    public void keyboardDataReachesTheEngineAndKeepsTheLinkAwake() throws InterruptedException {
        cap.DoConnectButtonClicked(true, MAC);
        BluetoothGatt gatt = connect();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The timeout is passed first, so IsTimeout() is true before any data arrives.
        SystemClock.sleep(Constant.CFG_KEYBOARD_MSG_TIMEOUT_IN_MS + 1);
        assertTrue(cap.IsTimeout());

        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(Constant.MY_UUID_BLE_WRITE), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // A notification on the write characteristic is not forwarded to the engine and leaves the
        // timeout in place.
        callback.onCharacteristicChanged(gatt, write, new byte[]{1});
        assertTrue(cap.IsTimeout());

        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                UUID.fromString(Constant.MY_UUID_BLE_READ), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Data on the read characteristic reaches OnBLEMsg, which the shadow records in hex as
        // "903c40", and it clears the timeout.
        callback.onCharacteristicChanged(gatt, read, new byte[]{(byte) 0x90, 0x3c, 0x40});
        assertTrue(engine.calls.contains("OnBLEMsg 903c40"));
        assertFalse(engine.calls.contains("OnBLEMsg 01"));
        assertFalse(cap.IsTimeout());
    }
}
