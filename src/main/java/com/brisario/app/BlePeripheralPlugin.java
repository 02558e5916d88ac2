/*
 * Makes the phone a BLE GATT peripheral that advertises one primary service and exchanges UTF-8
 * text with one paired central. startServer records a PIN and, on Android 12 and newer, asks for
 * Bluetooth permissions. doStartServer then renames the adapter, opens a GATT server and adds the
 * service; advertising starts only from onServiceAdded, and its result comes back as
 * bleConnectionState events. A central must write a JSON PIN to the auth characteristic before
 * sendMessage can notify it, while writes to the page characteristic are forwarded as bleMessage
 * events. Shared fields hold the server, advertiser, characteristics, paired device and the saved
 * adapter name that restoreBtName puts back.
 */
package com.brisario.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "BlePeripheral",
    permissions = {
        @Permission(
            alias = "ble",
            strings = {
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT
            }
        )
    }
)
public class BlePeripheralPlugin extends Plugin {

    // These service and characteristic UUIDs must match on the central; CCCD_UUID is the standard
    // Client Characteristic Configuration descriptor that a central writes to turn on
    // notifications.
    private static final UUID SERVICE_UUID   = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID CRED_CHAR_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567891");
    private static final UUID PAGE_CHAR_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567892");
    private static final UUID AUTH_CHAR_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567893");
    private static final UUID PAIR_CHAR_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567894");
    private static final UUID CCCD_UUID      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Notification payloads are sent in slices of at most this many bytes.
    private static final int CHUNK_SIZE = 180;
    // After five wrong PINs, even the correct PIN is refused until startServer resets the counter.
    private static final int MAX_PIN_ATTEMPTS = 5;

    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothGattCharacteristic credChar;
    private BluetoothGattCharacteristic pairChar;
    // The one central that passed the PIN check; sendMessage sends only to this device, and a
    // disconnect from any other device is ignored.
    private BluetoothDevice connectedDevice;
    private String currentPin = "";
    private int wrongPins = 0;
    // Blocks overlapping starts. doStartServer sets it, and it is cleared when advertising
    // succeeds, on each failure path, or by stopServer.
    private boolean isStarting = false;
    // Null means there is no rename to undo.
    private String originalBtName = null;

    // ── 真正广播（权限已确认后调用） ──────────────────────────────────────

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settings) {
            // Clearing isStarting lets a later startServer run again; deviceName is empty because
            // the advertisement carries no name.
            isStarting = false;
            RemoteLogger.log("ADV", "startAdvertising SUCCESS");
            emit("bleConnectionState", "state", "advertising", "deviceName", "");
        }

        @Override
        public void onStartFailure(int errorCode) {
            isStarting = false;
            // A failure undoes the rename from doStartServer, but the GATT server stays open until
            // the next start or stopServer.
            restoreBtName(BluetoothAdapter.getDefaultAdapter());
            String reason;
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    reason = "DATA_TOO_LARGE"; break;
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    reason = "TOO_MANY_ADVERTISERS"; break;
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    reason = "ALREADY_STARTED"; break;
                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    reason = "INTERNAL_ERROR"; break;
                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    reason = "FEATURE_UNSUPPORTED"; break;
                default:
                    reason = "UNKNOWN"; break;
            }
            RemoteLogger.log("ADV", "startAdvertising FAILED code=" + errorCode + " (" + reason + ")");
            // The error detail packs the code and the reason; for example, code 1 gives
            // adv_code:1:DATA_TOO_LARGE.
            emit("bleConnectionState", "state", "error", "deviceName", "adv_code:" + errorCode + ":" + reason);
        }
    };

    // Called only from onServiceAdded, so the service is registered before any central can find
    // the advertisement.
    private void startAdvertisingNow() {
        try {
            if (advertiser == null) {
                RemoteLogger.log("ADV", "advertiser is null, cannot start");
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String nameCheck = (adapter != null) ? adapter.getName() : "null";
            // The byte count uses the platform default charset and is only logged.
            RemoteLogger.log("ADV", "startAdvertisingNow deviceName=" + nameCheck + " nameBytes=" + (nameCheck != null ? nameCheck.getBytes().length : 0));

            // 纯服务 UUID 广播，不含设备名
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();
            // Timeout 0 advertises until stopped. Leaving the name out keeps the packet small,
            // because a 128-bit service UUID alone takes 18 of the 31 bytes in a legacy
            // advertisement.
            AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build();

            RemoteLogger.log("ADV", "calling startAdvertising...");
            // The result arrives later in advertiseCallback.
            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (Exception e) {
            RemoteLogger.log("ADV", "startAdvertisingNow exception: " + e.getClass().getSimpleName() + " " + e.getMessage());
            isStarting = false;
            // Same cleanup as onStartFailure: clear the start guard, restore the name and report
            // the error.
            restoreBtName(BluetoothAdapter.getDefaultAdapter());
            emit("bleConnectionState", "state", "error", "deviceName", "adv_ex:" + e.getMessage());
        }
    }

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            RemoteLogger.log("GATT", "onServiceAdded status=" + status);
            // A failed add leaves no service to advertise, so startup ends here with an error
            // event and advertising never starts.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                RemoteLogger.log("GATT", "addService FAILED status=" + status);
                isStarting = false;
                restoreBtName(BluetoothAdapter.getDefaultAdapter());
                emit("bleConnectionState", "state", "error", "deviceName", "service_failed:" + status);
                return;
            }
            // service 已加到 GATT server,现在可以启动广播
            startAdvertisingNow();
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            try {
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Only a disconnect of the paired device clears it, matched by address;
                    // connects and disconnects of other centrals raise no event.
                    if (connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())) {
                        connectedDevice = null;
                        emit("bleConnectionState", "state", "disconnected", "deviceName", "");
                    }
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void onCharacteristicWriteRequest(
            BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic,
            boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
            // Success is acknowledged before the value is parsed, so a central gets success even
            // for a wrong PIN; the real answer comes as a notification on the pair characteristic.
            // offset and preparedWrite are not checked, so each write is treated as a complete
            // message.
            try {
                BluetoothGattServer server = gattServer;
                if (responseNeeded && server != null) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
                if (value == null) return;
                String text = new String(value, StandardCharsets.UTF_8);
                if (characteristic.getUuid().equals(AUTH_CHAR_UUID)) {
                    handlePinAuth(device, text);
                } else if (characteristic.getUuid().equals(PAGE_CHAR_UUID)) {
                    // Page text reaches JavaScript as a bleMessage event without any check against
                    // connectedDevice.
                    JSObject event = new JSObject();
                    event.put("value", text);
                    notifyListeners("bleMessage", event);
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void onDescriptorWriteRequest(
            BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor,
            boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
            // Descriptor writes, such as a central turning on notifications through the CCCD, are
            // only acknowledged; the value is not stored, and notifyChar sends either way.
            try {
                BluetoothGattServer server = gattServer;
                if (responseNeeded && server != null) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            } catch (Exception ignored) {}
        }
    };

    // Expects JSON such as {"pin":"1234"}, and a missing browser field falls back to the default
    // label. If currentPin is 1234 after four misses, the right PIN still pairs; after five
    // misses, wrongPins < 5 fails and the attempt counts as another miss. Bad JSON throws and is
    // dropped without being counted.
    private void handlePinAuth(BluetoothDevice device, String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String pin = obj.optString("pin", "");
            String browser = obj.optString("browser", "Chrome");
            if (wrongPins < MAX_PIN_ATTEMPTS && pin.equals(currentPin)) {
                // A later correct PIN from a different central replaces the paired device.
                connectedDevice = device;
                notifyChar(device, pairChar,
                    "{\"type\":\"paired\",\"device\":\"ForgetPassword\"}");
                JSObject event = new JSObject();
                event.put("state", "paired");
                event.put("deviceName", browser);
                notifyListeners("bleConnectionState", event);
            } else {
                wrongPins++;
                notifyChar(device, pairChar,
                    "{\"type\":\"error\",\"message\":\"wrong_pin\"}");
            }
        } catch (Exception ignored) {}
    }

    // Adds one 0xFF byte as an end marker, a value never found in valid UTF-8, then sends the
    // bytes in CHUNK_SIZE slices. A 400-byte string becomes 401 bytes sent as 180, 180 and 41,
    // with a 20 ms pause between slices that blocks the calling thread.
    private void notifyChar(BluetoothDevice device, BluetoothGattCharacteristic c, String data) {
        if (c == null || gattServer == null || device == null) return;
        try {
            byte[] payload = data.getBytes(StandardCharsets.UTF_8);
            byte[] withEof = new byte[payload.length + 1];
            System.arraycopy(payload, 0, withEof, 0, payload.length);
            withEof[payload.length] = (byte) 0xFF;
            int offset = 0, total = withEof.length;
            while (offset < total) {
                int end = Math.min(offset + CHUNK_SIZE, total);
                byte[] chunk = Arrays.copyOfRange(withEof, offset, end);
                c.setValue(chunk);
                // false asks for a notification, which the central does not acknowledge.
                gattServer.notifyCharacteristicChanged(device, c, false);
                offset = end;
                if (offset < total) {
                    Thread.sleep(20);
                }
            }
        } catch (InterruptedException ignored) {}
    }

    @PluginMethod
    public void startServer(PluginCall call) {
        // The PIN defaults to 0000 when absent, and each start resets the miss counter, so
        // restarting also lifts a lockout.
        currentPin = call.getString("pin", "0000");
        wrongPins = 0;

        // BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT are runtime permissions only from API 31;
        // older versions go straight to the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState("ble") != PermissionState.GRANTED) {
                requestPermissionForAlias("ble", call, "blePermCallback");
                return;
            }
        }

        doStartServer(call);
    }

    @PermissionCallback
    private void blePermCallback(PluginCall call) {
        if (getPermissionState("ble") == PermissionState.GRANTED) {
            doStartServer(call);
        } else {
            call.reject("蓝牙权限被拒绝，请在系统设置中允许");
        }
    }

    private void doStartServer(PluginCall call) {
        // A second start while one is pending resolves at once and changes nothing here, though
        // startServer has already replaced the PIN and reset the counter.
        if (isStarting) {
            RemoteLogger.log("BLE", "doStartServer skipped: already starting");
            call.resolve();
            return;
        }
        isStarting = true;
        try {
            RemoteLogger.log("BLE", "doStartServer begin, SDK=" + Build.VERSION.SDK_INT);
            BluetoothManager manager = (BluetoothManager)
                getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) {
                RemoteLogger.log("BLE", "adapter=" + adapter + " enabled=" + (adapter != null && adapter.isEnabled()));
                isStarting = false;
                call.reject("蓝牙未开启");
                return;
            }

            RemoteLogger.log("BLE", "adapter OK, name=" + adapter.getName() + " state=" + adapter.getState());

            // 已在运行时先停掉旧的广播和 GATT server
            if (gattServer != null) {
                // On a restart, the old advertisement and server are torn down before new ones are
                // built, and the old paired device is dropped.
                if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
                gattServer.close();
                connectedDevice = null;
            }
            advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                RemoteLogger.log("BLE", "getBluetoothLeAdvertiser() returned null");
                isStarting = false;
                call.reject("该设备不支持 BLE 广播");
                return;
            }
            RemoteLogger.log("BLE", "advertiser OK");

            // Saved only once, so a restart does not save the temporary name as the original.
            if (originalBtName == null) originalBtName = adapter.getName();
            // restoreBtName undoes this rename in the failure callbacks, when openGattServer
            // returns null, and in stopServer.
            adapter.setName("ForgetPW");
            RemoteLogger.log("BLE", "renamed adapter to 'ForgetPW' (was: " + originalBtName + ")");

            // The notify characteristics stay in fields because notifyChar must use the same
            // instances the server registered; the write characteristics are matched by UUID in
            // the callback instead.
            credChar = makeNotifyChar(CRED_CHAR_UUID);
            pairChar = makeNotifyChar(PAIR_CHAR_UUID);
            BluetoothGattService service = new BluetoothGattService(
                SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(credChar);
            service.addCharacteristic(pairChar);
            service.addCharacteristic(makeWriteChar(PAGE_CHAR_UUID));
            service.addCharacteristic(makeWriteChar(AUTH_CHAR_UUID));

            // gattCallback receives the service-added, connection and write events for this
            // server.
            gattServer = manager.openGattServer(getContext(), gattCallback);
            if (gattServer == null) {
                RemoteLogger.log("BLE", "openGattServer returned null");
                restoreBtName(adapter);
                isStarting = false;
                call.reject("无法打开 GATT Server");
                return;
            }

            // 等 onServiceAdded 回调确认 service 注册完成后,才启动广播
            RemoteLogger.log("BLE", "gattServer opened, calling addService...");
            // addService is asynchronous, and advertising starts from onServiceAdded.
            gattServer.addService(service);

            // call.resolve 提前到这里 — 广播真正启动由 callback 通知
            call.resolve();
        } catch (SecurityException e) {
            // Permission failures get their own message; the guard is cleared so a retry can run.
            RemoteLogger.log("BLE", "SecurityException: " + e.getMessage());
            isStarting = false;
            call.reject("蓝牙权限不足: " + e.getMessage());
        } catch (Exception e) {
            RemoteLogger.log("BLE", "Exception: " + e.getClass().getSimpleName() + " " + e.getMessage());
            isStarting = false;
            call.reject("启动失败: " + e.getMessage());
        }
    }

    // Restores the name once and then clears the saved copy, so a second call does nothing and the
    // next start saves the name afresh.
    private void restoreBtName(BluetoothAdapter adapter) {
        if (originalBtName != null && adapter != null) {
            adapter.setName(originalBtName);
            RemoteLogger.log("BLE", "restored adapter name: " + originalBtName);
            originalBtName = null;
        }
    }

    // Each notify characteristic carries a CCCD so that centrals can subscribe to it.
    private BluetoothGattCharacteristic makeNotifyChar(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(
            CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    // PROPERTY_WRITE means write with response, which onCharacteristicWriteRequest sends with
    // GATT_SUCCESS.
    private BluetoothGattCharacteristic makeWriteChar(UUID uuid) {
        return new BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @PluginMethod
    public void stopServer(PluginCall call) {
        // Each step is wrapped separately, so a failure to stop advertising still lets the server
        // close and all state reset; calling this when nothing was started also resolves.
        try {
            if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception ignored) {}
        try {
            if (gattServer != null) gattServer.close();
        } catch (Exception ignored) {}
        restoreBtName(BluetoothAdapter.getDefaultAdapter());
        // With every shared field cleared, a later sendMessage rejects and a later start builds
        // everything fresh.
        advertiser = null;
        gattServer = null;
        credChar = null;
        pairChar = null;
        connectedDevice = null;
        isStarting = false;
        call.resolve();
    }

    @PluginMethod
    public void sendMessage(PluginCall call) {
        String value = call.getString("value");
        if (value == null) { call.reject("Missing value"); return; }
        // The checks run in order: a missing value, then no paired central, then no server.
        if (connectedDevice == null) { call.reject("No connected device"); return; }
        if (credChar == null || gattServer == null) { call.reject("Server not started"); return; }
        try {
            // notifyChar returns quietly if a field became null in the meantime, so resolving does
            // not prove delivery.
            notifyChar(connectedDevice, credChar, value);
            call.resolve();
        } catch (Exception e) {
            call.reject("Send failed: " + e.getMessage());
        }
    }

    // Builds an event with two fields; each connection-state event in this class uses the keys
    // state and deviceName.
    private void emit(String event, String key1, String val1, String key2, String val2) {
        JSObject obj = new JSObject();
        obj.put(key1, val1);
        obj.put(key2, val2);
        notifyListeners(event, obj);
    }
}
