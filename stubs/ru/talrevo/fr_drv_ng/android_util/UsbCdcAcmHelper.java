// Stand-in for the fiscal register driver's USB helper (package ru.talrevo.fr_drv_ng), which no registry
// serves: when a USB device is attached, it asks UsbManager for permission to it, so that the driver may open it.
package ru.talrevo.fr_drv_ng.android_util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbCdcAcmHelper {
    private final Context context;

    public UsbCdcAcmHelper(Context context) {
        this.context = context;
    }

    public void register() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (device != null && !manager.hasPermission(device)) {
                    Intent permission = new Intent(context.getPackageName() + ".USB_PERMISSION");
                    manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, permission, PendingIntent.FLAG_IMMUTABLE));
                }
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }
}
