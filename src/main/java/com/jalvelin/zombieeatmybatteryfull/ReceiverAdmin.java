/*
 * The device administrator that lets Finger lock the screen after hibernating.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.admin.DeviceAdminReceiver;

public class ReceiverAdmin extends DeviceAdminReceiver {
}
