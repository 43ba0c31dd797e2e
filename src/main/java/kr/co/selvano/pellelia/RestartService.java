/*
 * Service that applies the saved SERVICE_ACTIVE flag. Each start command creates a notification
 * channel with no importance and briefly enters the foreground with notification id 9. It then
 * starts or stops BleService according to the flag, leaves the foreground and stops itself.
 */
package kr.co.selvano.pellelia;

import a.e.b.h;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Locale;

public class RestartService extends Service {
  // 저장된 SERVICE_ACTIVE 값에 따라 BleService를 시작하거나 중지하는 Class
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  public RestartService() {
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    System.out.println("RestartService onStartCommand");

    String CHANNEL_ID = "pellelia_channel_service";
    h builder = new h(this, CHANNEL_ID);
    builder.m.icon = R.mipmap.ic_launcher;
    Notification notification = builder.a();

    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    Locale locale = this.getResources().getConfiguration().getLocales().get(0);
    String country = locale.getLanguage();
    String channel = "";
    switch (country){
      case "ko":
        channel = "Green Lock 서비스 보호";
        break;
      default:
        channel = "Green Lock Protect Service";
        break;
    }
    // The channel is created before startForeground so the notification built for CHANNEL_ID has a
    // channel to post to.
    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channel, NotificationManager.IMPORTANCE_NONE));

    startForeground(9, notification);

    Intent serviceIntent = new Intent(this, BleService.class);

    SharedPreferences prefs = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
    // A missing key reads as false, so BleService is stopped.
    boolean active = prefs.getBoolean("SERVICE_ACTIVE", false);
    if(active){
      startService(serviceIntent);
    }else{
      stopService(serviceIntent);
    }
    stopForeground(true);
    stopSelf();
    // START_NOT_STICKY keeps the system from recreating this service after it is killed.
    return START_NOT_STICKY;
  }
}
