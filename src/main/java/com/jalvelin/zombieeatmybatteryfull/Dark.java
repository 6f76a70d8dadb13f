/*
 * A service that Finger stops before it locks the screen.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Dark extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
