package a.e.b;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the shrunk AndroidX base service that BleService extends: a platform Service that
 * gives onBind, answering that nothing binds.
 */
public class f extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
