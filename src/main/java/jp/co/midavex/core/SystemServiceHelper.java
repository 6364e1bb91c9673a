/*
 * Looks up Android system services by name through ContextHolder's context, returning null when no
 * context is available. getBluetoothManager casts the Bluetooth entry.
 */
package jp.co.midavex.core;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public class SystemServiceHelper extends ConfigurationHelper {

    public static Object getSystemService(String name) {
        Object ret = null;
        Context c = null;

        if (ContextHolder.isAvailable()) {
            c = ContextHolder.getContext();
            if (c != null) {
                ret = c.getSystemService(name);
            }
        }
        return ret;
    }

    public static BluetoothManager getBluetoothManager() {
        // Casting null succeeds, so a missing context yields null rather than an exception.
        return (BluetoothManager) ApplicationHub.getSystemService(Context.BLUETOOTH_SERVICE);
    }

}
