/*
 * Connects to a Bluetooth LE piano keyboard and passes its notified data to the engine. Scan
 * results go to UpdateMac, which stores an address in shared preferences. DoConnectButtonClicked
 * opens a GATT link. Its callback then sets mConnected, discovers services, turns on notifications
 * for the read characteristic and sends each value to onKeyboardData. That method stamps
 * mLastMsgTime, which IsTimeout compares with the clock. The flags and the GATT handle are
 * volatile because the scan and GATT callbacks arrive on other threads than the UI and daemon
 * callers.
 */
package android.epiano.com.commutil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * The link to a BLE piano keyboard. A scan remembers the first device found as "LastBTMAC" in the
 * "preferences" file that BTDeamonThread reads; a connect subscribes to the keyboard's
 * Constant.MY_UUID_BLE_READ characteristic and hands its data to the engine's OnBLEMsg.
 */
public class KeyCaptureBluetooth {
    static final String TAG = "KeyCaptureBluetooth";
    static final UUID UUID_BLE_READ = UUID.fromString(Constant.MY_UUID_BLE_READ);
    /**
     * A BLE client turns on notifications by writing ENABLE_NOTIFICATION_VALUE to this descriptor
     * of the characteristic. setCharacteristicNotification alone only routes them locally.
     */
    static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public volatile boolean mScanning = false;
    final Context mCtx;
    final EPianoAndroidJavaAPI mApi;
    volatile BluetoothGatt mGatt = null;
    volatile boolean mConnected = false;
    /**
     * Wall-clock millis of the last accepted keyboard data or of the last connect. While it is 0,
     * IsTimeout reports a timeout whenever keyboard sleep is on.
     */
    volatile long mLastMsgTime = 0;

    public KeyCaptureBluetooth(Context ctx, EPianoAndroidJavaAPI api) {
        mCtx = ctx;
        mApi = api;
    }

    /**
     * Looks the adapter up on every call. A missing Bluetooth service gives null rather than an
     * exception, and each caller checks for it.
     */
    BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Every scan result, not only the first, is passed to UpdateMac. That method writes only when
     * the address differs from the stored one.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            UpdateMac(mCtx, result.getDevice().getAddress());
        }
    };

    /**
     * Starts or stops the scan. Without a Bluetooth adapter that is on, nothing starts and
     * mScanning stays false.
     */
    void scanLeDevice(boolean enable) {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while the adapter is off, so an adapter that is off
        // and no adapter at all end here alike.
        if (scanner == null) {
            mScanning = false;
            return;
        }
        if (enable) {
            mScanning = true;
            scanner.startScan(mScanCallback);
        } else {
            mScanning = false;
            scanner.stopScan(mScanCallback);
        }
    }

    boolean Connected() {
        return mConnected;
    }

    /**
     * (true, mac) connects to the device at mac; (false, null) drops the link.
     */
    void DoConnectButtonClicked(boolean connect, String mac) {
        // Any earlier link is torn down first, so at most one GATT client is held. close() also
        // frees the client slot the stack keeps for it.
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        // After close() no state callback reports the disconnect, so the flag is cleared here
        // rather than left to onConnectionStateChange.
        mConnected = false;
        if (!connect)
            return;
        BluetoothAdapter adapter = adapter();
        // checkBluetoothAddress rejects null and any text not in upper-case XX:XX:XX:XX:XX:XX
        // form, so a bad address just leaves the link down.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return;
        // autoConnect false asks for a direct connection now. The result arrives later in
        // onConnectionStateChange, so Connected() is still false when this returns.
        mGatt = adapter.getRemoteDevice(mac).connectGatt(mCtx, false, mGattCallback);
    }

    /**
     * Stores mac as the remembered device, or, while connected, the address of the device that is
     * connected when it differs.
     */
    void UpdateMac(Context ctx, String mac) {
        BluetoothGatt gatt = mGatt;
        // While a link is up, the connected device's address replaces the one passed in, so a scan
        // result cannot overwrite it.
        if (mConnected && gatt != null)
            mac = gatt.getDevice().getAddress();
        SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        if (!mac.equals(prefs.getString("LastBTMAC", "NULL")))
            prefs.edit().putString("LastBTMAC", mac).commit();
    }

    /**
     * True when keyboard sleep is on and no keyboard message came within
     * Constant.CFG_KEYBOARD_MSG_TIMEOUT_IN_MS.
     */
    boolean IsTimeout() {
        // Example: with a timeout of 5000 ms and the last message at time t, IsTimeout turns true
        // from t + 5001 ms until the next message.
        return Constant.CFG_BLUETOOTH_ENABLE_KEYBOARD_SLEEP == 1
                && System.currentTimeMillis() - mLastMsgTime > Constant.CFG_KEYBOARD_MSG_TIMEOUT_IN_MS;
    }

    private void onKeyboardData(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Data from other characteristics and null values are dropped before the timestamp, so
        // they never hold off the timeout.
        if (!UUID_BLE_READ.equals(characteristic.getUuid()) || value == null)
            return;
        mLastMsgTime = System.currentTimeMillis();
        mApi.OnBLEMsg(value);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state other than connected, connecting included, clears the flag. The status
            // argument is not checked.
            mConnected = newState == BluetoothProfile.STATE_CONNECTED;
            if (mConnected) {
                // Stamping the connect time gives a freshly linked keyboard the full timeout
                // before IsTimeout can fire.
                mLastMsgTime = System.currentTimeMillis();
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Every service that holds the read characteristic gets notifications turned on, not
            // only the first one found.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic ch = service.getCharacteristic(UUID_BLE_READ);
                if (ch == null)
                    continue;
                gatt.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor config = ch.getDescriptor(UUID_CLIENT_CONFIG);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
                Log.i(TAG, "keyboard notifications on");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onKeyboardData(characteristic, characteristic.getValue());
        }

        // Android 13 and later deliver the value as an argument, while older versions call the
        // two-argument overload, where it is read from the characteristic. Both end in
        // onKeyboardData.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onKeyboardData(characteristic, value);
        }
    };
}
