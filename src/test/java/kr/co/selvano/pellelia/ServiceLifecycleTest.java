/*
 * Drives BleService and its restart path under Robolectric and checks how they end: a Bluetooth
 * broadcast reaching STATE_OFF makes the service stop itself. Destroying it while no beacon
 * manager is set schedules an alarm whose receiver starts RestartService, which starts or stops
 * BleService by a shared-preference flag. Destroying it with advertising running ends that
 * advertising and leaves no alarm. setUp clears the static PelleLiaUtils.beaconManager before each
 * test, because a value left by an earlier test would decide which destroy path runs.
 */
package kr.co.selvano.pellelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.pellelia.ble.PelleLiaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {
  Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    PelleLiaUtils.beaconManager = null;
  }

  static ServiceController<BleService> startBleService() {
    // Runs onCreate and then onStartCommand with flags 0 and start id 1, the order the platform
    // uses, so the service is fully started before a test acts on it.
    return Robolectric.buildService(BleService.class, new Intent()).create().startCommand(0, 1);
  }

  void bluetoothState(int state) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    // The broadcast is queued on the main looper, and idling it delivers it to the registered
    // receivers before the caller asserts anything.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void bluetoothTurnedOffStopsTheService() {
    BleService service = startBleService().get();

    // TURNING_OFF is only an intermediate state, so the service must still be running here; only
    // the later STATE_OFF makes it stop itself.
    bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
    assertFalse(shadowOf(service).isStoppedBySelf());

    bluetoothState(BluetoothAdapter.STATE_OFF);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void destroyWithoutManagerRestartsTheServiceThroughTheAlarm() {
    long before = System.currentTimeMillis();
    startBleService().destroy();

    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    // The alarm must be due one to three seconds after the destroy: with before = 10000,
    // triggerAtTime must lie in 11000..13000, which leaves slack for the time the destroy itself
    // takes.
    assertTrue(alarm.triggerAtTime >= before + 1000 && alarm.triggerAtTime <= before + 3000);
    // Reads back the intent held by the alarm's PendingIntent, so the test can hand it to the
    // receiver directly instead of waiting for the alarm.
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(AlarmRecever.class.getName(), fired.getComponent().getClassName());

    new AlarmRecever().onReceive(app, fired);
    Intent restart = shadowOf(app).getNextStartedService();
    assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());

    // The flag is committed before RestartService starts, because its value decides whether the
    // restarter starts BleService or stops it.
    app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("SERVICE_ACTIVE", true).commit();
    RestartService restarter = Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1).get();
    assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(shadowOf(restarter).isStoppedBySelf());

    app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("SERVICE_ACTIVE", false).commit();
    // A fresh restarter with start id 2 and the flag now false must stop BleService and start
    // nothing.
    Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 2);
    assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void destroyWithManagerStopsAdvertisingAndSetsNoAlarm() {
    BeaconTransmissionTest.givePhone(app, "01012345678");
    ServiceController<BleService> controller = startBleService();
    assertEquals(1, BeaconTransmissionTest.advertiser().getAdvertisementRequestCount());

    controller.destroy();
    assertEquals(0, BeaconTransmissionTest.advertiser().getAdvertisementRequestCount());
    // With a manager present, destroy takes the other path and queues no restart alarm.
    assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }
}
