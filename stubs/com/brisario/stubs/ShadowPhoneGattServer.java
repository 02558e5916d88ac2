/*
 * Stand-in for the phone's Bluetooth stack behind a GATT server, for the tests: Robolectric's
 * own shadow never confirms an added service and records no notification. This one answers
 * addService with onServiceAdded (the status that a test sets, GATT_SUCCESS at first) and records,
 * in order, each notification that a central would receive.
 */
package com.brisario.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class ShadowPhoneGattServer extends ShadowBluetoothGattServer {

    /** A notification as the central receives it. */
    public record Notification(String address, UUID characteristic, byte[] value) {}

    public static int serviceStatus = BluetoothGatt.GATT_SUCCESS;

    public final List<Notification> notifications = new ArrayList<>();

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        boolean added = serviceStatus == BluetoothGatt.GATT_SUCCESS && super.addService(service);
        getGattServerCallback().onServiceAdded(serviceStatus, service);
        return added;
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
        notifications.add(new Notification(device.getAddress(), characteristic.getUuid(), value.clone()));
        return BluetoothStatusCodes.SUCCESS;
    }
}
