/*
 * Drives the BlePeripheral plugin through AppBridge while Robolectric plays the adapter, the
 * advertiser and the GATT server, with ShadowPhoneGattServer confirming added services and
 * recording each notification sent to the central. setUp enables an adapter named Pixel, makes the
 * central device and subscribes to bleConnectionState before anything starts, so states gathers
 * every state event in order. Tests fake central traffic through the server shadow's connection
 * and write callbacks. They then read the plugin's answers as page events or as notification
 * chunks, which end in a 0xFF byte once joined.
 */
package com.brisario.app;

import static com.brisario.app.AppBridge.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.content.pm.PackageManager;

import com.brisario.stubs.ShadowPhoneGattServer;
import com.brisario.stubs.ShadowPhoneGattServer.Notification;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneGattServer.class)
public class BlePeripheralPluginTest {

    /**
     * uuid(n) replaces the last hex digit, so only 0 to 9 keep the last group at twelve digits;
     * for example SERVICE ends in ...ef1234567890.
     */
    private static final UUID SERVICE = uuid(0), CRED = uuid(1), PAGE = uuid(2), AUTH = uuid(3), PAIR = uuid(4);

    private AppBridge app;
    private BluetoothAdapter adapter;
    private String states;
    private BluetoothDevice central;

    @Before
    public void setUp() throws Exception {
        // serviceStatus is static and one test sets it to 133, so it must be reset before each
        // test.
        ShadowPhoneGattServer.serviceStatus = BluetoothGatt.GATT_SUCCESS;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A known name lets the tests check that the plugin renames the adapter while serving and
        // puts Pixel back afterwards.
        adapter.setName("Pixel");
        central = adapter.getRemoteDevice("00:11:22:33:44:55");
        app = new AppBridge();
        // Subscribing before any start means the first advertising event is already captured.
        states = app.listen("BlePeripheral", "bleConnectionState");
    }

    private static UUID uuid(int last) {
        return UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef123456789" + last);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("BlePeripheral", method, options);
    }

    /**
     * Joins the requested data values of each event with spaces: state paired with deviceName
     * Firefox gives "paired Firefox", and an empty deviceName leaves a trailing space, as in
     * "advertising ". getString throws if a key is absent.
     */
    private List<String> events(String listener, String... keys) throws Exception {
        List<String> found = new ArrayList<>();
        for (JSONObject reply : app.replies(listener)) {
            List<String> values = new ArrayList<>();
            for (String key : keys) values.add(reply.getJSONObject("data").getString(key));
            found.add(String.join(" ", values));
        }
        return found;
    }

    private <T> T field(String name) {
        // Reads a private field of the plugin instance by reflection, so the name must match the
        // plugin's field exactly.
        return ReflectionHelpers.getField(app.activity.getBridge().getPlugin("BlePeripheral").getInstance(), name);
    }

    private BluetoothGattServer server() {
        return field("gattServer");
    }

    private ShadowPhoneGattServer stack() {
        // Shadow.extract returns a ShadowPhoneGattServer only because the class's @Config installs
        // that shadow.
        return Shadow.extract(server());
    }

    private JSONObject start() throws Exception {
        // Granting both permissions first keeps startServer from asking for them; the later denial
        // test skips this step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        return call("startServer", new JSONObject().put("pin", "4821"));
    }

    private void write(UUID characteristic, String text) throws Exception {
        BluetoothGattCharacteristic c = server().getService(SERVICE).getCharacteristic(characteristic);
        // Request id 1, not a prepared write, response needed, offset 0; the whole text arrives as
        // a single write.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(
            central, 1, c, false, true, 0, text.getBytes(StandardCharsets.UTF_8));
        // The plugin handles the write on its own thread, so idle must run before anything is
        // checked.
        app.idle();
    }

    private void startAndPair() throws Exception {
        start();
        shadowOf(server()).notifyConnection(central);
        // The connection comes before the write, and the right PIN together with a browser name
        // pairs this central.
        write(AUTH, "{\"pin\":\"4821\",\"browser\":\"Firefox\"}");
    }

    /** The chunks that the central received on one characteristic, in order. */
    private List<byte[]> chunks(UUID characteristic) {
        List<byte[]> found = new ArrayList<>();
        for (Notification n : stack().notifications) {
            if (n.characteristic().equals(characteristic)) {
                // Each notification on the characteristic must be addressed to this central, not
                // broadcast.
                assertEquals(central.getAddress(), n.address());
                found.add(n.value());
            }
        }
        return found;
    }

    /** What the central received on one characteristic, chunks joined. */
    private String received(UUID characteristic) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks(characteristic)) all.writeBytes(chunk);
        return new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void startServerPublishesTheServiceAndAdvertises() throws Exception {
        assertTrue(start().getBoolean("success"));

        BluetoothGattService service = server().getService(SERVICE);
        List<UUID> characteristics = new ArrayList<>();
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) characteristics.add(c.getUuid());
        // Order as the service holds them, which is not the order of their UUIDs.
        assertEquals(List.of(CRED, PAIR, PAGE, AUTH), characteristics);
        assertEquals(List.of("advertising"), events(states, "state"));
        // While serving, the adapter carries the name ForgetPW instead of Pixel.
        assertEquals("ForgetPW", adapter.getName());
    }

    @Test
    public void startServerAgainReplacesTheRunningServer() throws Exception {
        startAndPair();
        BluetoothGattServer first = server();

        // Restarting while paired closes the first server and drops the pairing, so sendMessage is
        // rejected and a new advertising event follows.
        start();

        assertTrue(shadowOf(first).isClosed());
        assertEquals(List.of("advertising", "paired", "advertising"), events(states, "state"));
        assertEquals("No connected device", error(call("sendMessage", new JSONObject().put("value", "x"))));
        call("stopServer", new JSONObject());
        // Stopping restores Pixel, the name from before the first start, not ForgetPW, which the
        // adapter already had when the second start ran.
        assertEquals("Pixel", adapter.getName());
    }

    @Test
    public void startServerReportsEachFailure() throws Exception {
        // No permissions were granted, so the plugin asks for them and the reply waits for the
        // answer given below.
        String denied = app.send("BlePeripheral", "startServer", new JSONObject().put("pin", "4821"));
        app.idle();
        PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        app.idle();
        // Both permissions were denied, so the call is rejected with this text.
        assertEquals("蓝牙权限被拒绝，请在系统设置中允许", error(app.replies(denied).get(0)));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, start is rejected at once.
        assertEquals("蓝牙未开启", error(start()));
        shadowOf(adapter).setEnabled(true);

        start();
        // Reaches the plugin's AdvertiseCallback by reflection and reports a failed advertisement;
        // the adapter name goes back to Pixel.
        AdvertiseCallback advertising = field("advertiseCallback");
        advertising.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        app.idle();
        assertEquals("Pixel", adapter.getName());

        // ShadowPhoneGattServer now reports status 133 from onServiceAdded without adding the
        // service.
        ShadowPhoneGattServer.serviceStatus = 133;
        start();
        // ADVERTISE_FAILED_TOO_MANY_ADVERTISERS is 2, which gives adv_code:2. Neither the denied
        // start nor the start with Bluetooth off adds an event.
        assertEquals(List.of("advertising ", "error adv_code:2:TOO_MANY_ADVERTISERS", "error service_failed:133"),
            events(states, "state", "deviceName"));
    }

    @Test
    public void pairingAnswersTheCentralThatWrote() throws Exception {
        start();
        shadowOf(server()).notifyConnection(central);

        write(AUTH, "{\"pin\":\"0000\",\"browser\":\"Firefox\"}");
        // The wrong PIN is answered on PAIR to the writing central as an error object ending in
        // 0xFF.
        assertEquals("{\"type\":\"error\",\"message\":\"wrong_pin\"}\u00ff", received(PAIR));
        // Clearing keeps the next assertion to the new answer only.
        stack().notifications.clear();

        write(AUTH, "{\"pin\":\"4821\",\"browser\":\"Firefox\"}");
        assertEquals("{\"type\":\"paired\",\"device\":\"ForgetPassword\"}\u00ff", received(PAIR));
        // The deviceName of the paired event is the browser named in the AUTH write.
        assertEquals(List.of("advertising ", "paired Firefox"), events(states, "state", "deviceName"));
    }

    @Test
    public void pairingRefusesEvenTheRightPinAfterFiveWrongOnes() throws Exception {
        start();
        // No connection is made here. After five wrong PINs even 4821 gives no paired event.
        for (int i = 0; i < 5; i++) write(AUTH, "{\"pin\":\"0000\"}");
        write(AUTH, "{\"pin\":\"4821\"}");
        assertEquals(List.of("advertising"), events(states, "state"));

        // A fresh start lifts the refusal, and the same PIN now pairs.
        start();
        write(AUTH, "{\"pin\":\"4821\"}");
        assertEquals(List.of("advertising", "advertising", "paired"), events(states, "state"));
    }

    @Test
    public void pageWritesReachThePage() throws Exception {
        String messages = app.listen("BlePeripheral", "bleMessage");
        start();

        // PAGE writes need no pairing and reach bleMessage listeners as the written text,
        // unchanged.
        write(PAGE, "{\"url\":\"https://example.org/login\"}");

        assertEquals(List.of("{\"url\":\"https://example.org/login\"}"), events(messages, "value"));
    }

    @Test
    public void sendMessageGoesToThePairedCentralInChunks() throws Exception {
        assertEquals("Missing value", error(call("sendMessage", new JSONObject())));
        JSONObject message = new JSONObject().put("value", "x".repeat(400));
        // A value is checked first, then a paired central; both rejections come before any server
        // exists.
        assertEquals("No connected device", error(call("sendMessage", message)));

        startAndPair();
        assertTrue(call("sendMessage", message).getBoolean("success"));

        List<Integer> sizes = new ArrayList<>();
        for (byte[] chunk : chunks(CRED)) sizes.add(chunk.length);
        // The 400 characters plus the one terminator byte make 401 bytes, sent in 180-byte chunks:
        // 180 + 180 + 41.
        assertEquals(List.of(180, 180, 41), sizes);
        assertEquals("x".repeat(400) + "\u00ff", received(CRED));
    }

    @Test
    public void centralDisconnectingIsReported() throws Exception {
        startAndPair();

        // Disconnection arrives through the server callback; idling delivers the disconnected
        // event.
        shadowOf(server()).notifyDisconnection(central);
        app.idle();

        assertEquals(List.of("advertising", "paired", "disconnected"), events(states, "state"));
    }

    @Test
    public void stopServerEndsEverything() throws Exception {
        startAndPair();
        BluetoothGattServer server = server();

        assertTrue(call("stopServer", new JSONObject()).getBoolean("success"));

        // Zero advertisement requests left means advertising was stopped, not just paused.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(shadowOf(server).isClosed());
        assertEquals("Pixel", adapter.getName());
        assertEquals("No connected device", error(call("sendMessage", new JSONObject().put("value", "x"))));
    }
}
