/*
 * Starts the beacon service under Robolectric and checks three things: the bytes handed to the
 * shadow LE advertiser under company code 0xFFFE, the burst sent by the main activity on a
 * notification tap, and the clean-up after a refused start. The beacon manager is a shared static,
 * so setUp clears it and grants the phone and Bluetooth permissions before each test.
 */
package kr.co.selvano.pellelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.pellelia.ble.PelleLiaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BeaconTransmissionTest {
  /** 01012345678 with m_open false: id, matching value FFFF, two zero ids, power -59. */
  static final byte[] SERVICE_BEACON = bytes(
      "01 01 23 45 67 8f 0f ff ff ff ff ff ff 00 00 00 ff ff 00 00 00 00 c5");

  Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The manager is static, so without this reset one test's manager would carry over into the
    // next.
    PelleLiaUtils.beaconManager = null;
    givePhone(app, "01012345678");
  }

  /** Grants the phone-number and Bluetooth-connect permissions and sets the line's number. */
  static void givePhone(Application app, String number) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
  }

  /**
   * Parses space-separated two-digit hex into bytes; the string must use single spaces.
   */
  static byte[] bytes(String hex) {
    String[] parts = hex.split(" ");
    byte[] out = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
    return out;
  }

  static ShadowBluetoothLeAdvertiser advertiser() {
    return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
  }

  /**
   * Reads the last advertised payload under company code 0xFFFE, the key the manager takes from
   * the beacon's mfgType.
   */
  static byte[] advertised() {
    return advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFE);
  }

  static BleService startService() {
    return ServiceLifecycleTest.startBleService().get();
  }

  @Test
  public void bleServiceAdvertisesThePhoneBeacon() {
    BleService service = startService();

    assertArrayEquals(SERVICE_BEACON, advertised());
    assertEquals(1, advertiser().getAdvertisementRequestCount());
    // 2 and 3 are the platform's low-latency mode and high transmit power, which are the manager's
    // defaults.
    assertEquals(2, PelleLiaUtils.beaconManager.mode);
    assertEquals(3, PelleLiaUtils.beaconManager.txPowerLevel);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("실행중", shadowOf(notification).getContentText());
  }

  @Test
  public void bleServiceWithoutLineNumberStaysForegroundAndAdvertisesNothing() {
    givePhone(app, null);
    BleService service = startService();

    // With no line number, no manager is created, yet the service still posts its foreground
    // notification.
    assertNull(PelleLiaUtils.beaconManager);
    assertEquals(0, advertiser().getAdvertisementRequestCount());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void notificationTapSendsATwoSecondBurstThenResumesTheService() {
    BleService service = startService();
    // The notification's pending intent is unwrapped to check that it opens the main activity with
    // IS_NOTI set to Y.
    Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("Y", tap.getStringExtra("IS_NOTI"));

    // Terms are agreed and Bluetooth is enabled beforehand so that the activity's launch path goes
    // on to the burst.
    app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("TermsAgree", true).commit();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("2초간 major=100 전송", ShadowToast.getTextOfLatestToast());
    byte[] burst = SERVICE_BEACON.clone();
    // The burst differs from the service beacon only at index 22, the power field, which is set to
    // 0xFF.
    burst[22] = (byte) 0xFF;
    assertArrayEquals(burst, advertised());
    assertEquals(1, advertiser().getAdvertisementRequestCount());

    // Two seconds later the activity drops its own advertiser and the service beacon is advertised
    // again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(controller.get().bleAdvertiser);
    assertArrayEquals(SERVICE_BEACON, advertised());
    assertEquals(1, advertiser().getAdvertisementRequestCount());

    // Reused by a later tap, the activity sends the burst again.
    controller.newIntent(tap);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(controller.get().bleAdvertiser);
    assertArrayEquals(burst, advertised());
  }

  @Test
  public void advertisingStartFailureClearsTheSharedManager() {
    startService();
    // The advertiser refuses a second start under the same callback.
    PelleLiaUtils.beaconManager.start();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(PelleLiaUtils.beaconManager);
  }
}
