/*
 * Registers the biometric and BLE peripheral plugins before super.onCreate, where Capacitor's
 * bridge takes its plugin list.
 */
package com.brisario.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BiometricPlugin.class);
        registerPlugin(BlePeripheralPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
