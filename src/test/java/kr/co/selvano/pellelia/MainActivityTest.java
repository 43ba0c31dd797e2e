/*
 * Drives MainActivity under Robolectric through its launch flow: the terms dialog, the
 * battery-optimization dialog, the phone-number permission (request code 3009), Bluetooth enabling
 * (request code 2) and the start of BleService with the number as MIN. Preferences named
 * PREFERENCE hold TermsAgree, SERVICE_ACTIVE and m_open. The running-service list is faked through
 * the shadow ActivityManager, and the door button, resume and timer all read that list. setUp
 * clears the static beacon manager, and Robolectric gives each test a fresh application.
 */
package kr.co.selvano.pellelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import app.pellelia.ble.PelleLiaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String PHONE_PERMISSION = Manifest.permission.READ_PHONE_NUMBERS;

  Application app;
  SharedPreferences prefs;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    PelleLiaUtils.beaconManager = null;
  }

  static MainActivity launch(Intent intent) {
    // setup runs create, start, post-create and resume, so any dialogs and permission requests
    // raised by the launch are already issued when it returns.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static MainActivity launch() {
    return launch(new Intent());
  }

  /** Terms agreed, phone permission and number given: the launch goes straight to the phone step. */
  void readyPhone(String number) {
    // commit rather than apply writes the flag synchronously, so the launch that follows reads it.
    prefs.edit().putBoolean("TermsAgree", true).commit();
    BeaconTransmissionTest.givePhone(app, number);
  }

  void bleServiceRunning(boolean running) {
    // An entry naming BleService is what the activity treats as the service running, and an empty
    // list means stopped.
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, BleService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
  }

  static int imageOf(Activity activity, int id) {
    // Compares the resource an ImageView's drawable was built from, since drawables cannot be
    // compared by id directly.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  static String textOf(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static AlertDialog dialogTitled(String title) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // Titles are trimmed before comparing. null comes back when no shown dialog matches, and
      // tests use that to prove a dialog was not shown.
      if (String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).trim().equals(title)) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  static String today() {
    // Gives the two-digit day of the month, the same form the activity stores as BatteryDay.
    return new SimpleDateFormat("dd").format(new Date());
  }

  @Test
  public void launchShowsMainScreenAndEnglishTerms() {
    MainActivity activity = launch();

    assertEquals(R.drawable.door_open, imageOf(activity, R.id.door));
    assertEquals(R.drawable.menu_off, imageOf(activity, R.id.img_func));
    assertEquals("Internal hacking & Theft detection", textOf(activity, R.id.anti_text));
    // Launching marks the service active in preferences even before the terms are agreed.
    assertTrue(prefs.getBoolean("SERVICE_ACTIVE", false));
    AlertDialog terms = dialogTitled("App terms of use");
    assertTrue(terms.isShowing());
    assertTrue(shadowOf(terms).getMessage().toString().contains("These terms govern your use"));
  }

  @Test
  @Config(qualifiers = "ko")
  public void koreanLocaleShowsKoreanTerms() {
    MainActivity activity = launch();

    assertEquals("내부해킹과 도난 탐지", textOf(activity, R.id.anti_text));
    AlertDialog terms = dialogTitled("모바일 서비스 이용약관");
    assertTrue(shadowOf(terms).getMessage().toString().contains("본 약관은 Green Lock"));
  }

  @Test
  public void agreeStoresTermsAndGoesOnToThePhoneStep() {
    MainActivity activity = launch();
    dialogTitled("App terms of use").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(prefs.getBoolean("TermsAgree", false));
    // Agreeing moves straight on to the phone-number permission request, code 3009.
    assertEquals(3009, shadowOf(activity).getLastRequestedPermission().requestCode);

    // Clearing the shown dialogs first ensures the check below sees only what the relaunch shows.
    ShadowDialog.reset();
    launch();
    assertNull(dialogTitled("App terms of use"));
  }

  @Test
  public void batteryDialogButtonsCloseOpenSettingsAndSilenceForToday() {
    // With terms already agreed, the launch shows the battery-optimization dialog.
    prefs.edit().putBoolean("TermsAgree", true).commit();
    MainActivity activity = launch();
    AlertDialog battery = dialogTitled("배터리 사용량 최적화 안내");

    battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(battery.isShowing());

    // Clearing earlier started activities makes the next read return the settings intent from this
    // click.
    shadowOf(activity).clearNextStartedActivities();
    battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());

    battery.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The neutral button stores today's day in the default preferences, not in PREFERENCE, and a
    // relaunch on the same day shows no battery dialog.
    assertEquals(today(), PreferenceManager.getDefaultSharedPreferences(app).getString("BatteryDay", "0"));
    ShadowDialog.reset();
    launch();
    assertNull(dialogTitled("배터리 사용량 최적화 안내"));
  }

  @Test
  public void grantedPhonePermissionShowsNumberAndStartsService() {
    readyPhone("+821012345678");
    // Denying the permission after readyPhone granted it makes the launch request it, so the
    // answer path can be driven by hand.
    shadowOf(app).denyPermissions(PHONE_PERMISSION);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    MainActivity activity = launch();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(3009, request.requestCode);
    assertEquals(PHONE_PERMISSION, request.requestedPermissions[0]);

    shadowOf(app).grantPermissions(PHONE_PERMISSION);
    activity.onRequestPermissionsResult(3009, request.requestedPermissions,
        new int[]{PackageManager.PERMISSION_GRANTED});

    // +821012345678 becomes 010-1234-5678: the +82 prefix is replaced by 0 and the eleven digits
    // are grouped 3-4-4, while the MIN extra carries them ungrouped.
    assertEquals("010-1234-5678님 접속하였습니다.", textOf(activity, R.id.user));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BleService.class.getName(), started.getComponent().getClassName());
    assertEquals("01012345678", started.getStringExtra("MIN"));
  }

  @Test
  public void phoneStepBranches() {
    // Without the permission, the 3009 answer only asks for it again.
    prefs.edit().putBoolean("TermsAgree", true).commit();
    MainActivity activity = launch();
    activity.onRequestPermissionsResult(3009, new String[]{PHONE_PERMISSION},
        new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("전화번호 읽기를 허용하셔야 정상 동작합니다.",
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    assertNull(shadowOf(app).getNextStartedService());

    // Granted but empty: both the 3009 answer and the launch show that there is no number.
    readyPhone("");
    activity.onRequestPermissionsResult(3009, new String[]{PHONE_PERMISSION},
        new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("전화번호 없음", textOf(activity, R.id.user));
    // The relaunch also raises a dialog, the latest one shown, and its title is checked.
    MainActivity relaunched = launch();
    assertEquals("전화번호 없음", textOf(relaunched, R.id.user));
    assertEquals("전화번호 인식 불가", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

    // Ten digits are grouped 3-3-4.
    assertEquals("031-123-4567", relaunched.formatPhoneNumber("+82311234567"));
  }

  @Test
  public void bluetoothOffAsksToEnableAndTheAnswerStartsService() {
    readyPhone("01012345678");
    // With Bluetooth off, the service waits for the answer to the enable prompt instead of
    // starting at launch.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    MainActivity activity = launch();

    ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
    assertEquals(2, prompt.requestCode);
    assertNull(shadowOf(app).getNextStartedService());

    // Feeding RESULT_OK back as the result for request code 2 is what starts the service.
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
    assertEquals(BleService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void doorButtonStopsARunningServiceAndStartsAStoppedOne() {
    // The door click branches on the faked running-service list: it stops the service when listed
    // and starts it when not.
    bleServiceRunning(true);
    MainActivity activity = launch();
    activity.findViewById(R.id.door).performClick();
    assertFalse(prefs.getBoolean("SERVICE_ACTIVE", true));
    assertEquals("서비스를 중지하였습니다.", ShadowToast.getTextOfLatestToast());
    assertEquals(BleService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());

    bleServiceRunning(false);
    activity.findViewById(R.id.door).performClick();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BleService.class.getName(), started.getComponent().getClassName());
    // A start from the door carries RESTART Y, the MIN extra and ANTISHIFT false, since m_open has
    // not been set.
    assertEquals("Y", started.getStringExtra("RESTART"));
    assertTrue(started.hasExtra("MIN"));
    assertFalse(started.getBooleanExtra("ANTISHIFT", true));
    assertTrue(prefs.getBoolean("SERVICE_ACTIVE", false));
    assertEquals("서비스를 시작하였습니다.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void antiTheftToggleFlipsFlagAndRestartsService() {
    MainActivity activity = launch();
    // Each click flips m_open and swaps the menu icon. The first click also restarts the service
    // by stopping it and starting it again with ANTISHIFT true.
    activity.findViewById(R.id.rl_func).performClick();

    assertTrue(prefs.getBoolean("m_open", false));
    assertEquals(R.drawable.menu_on, imageOf(activity, R.id.img_func));
    assertEquals("내부해킹과 도난 탐지기능이 활성화 되었습니다", ShadowToast.getTextOfLatestToast());
    assertEquals(BleService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("ANTISHIFT", false));

    activity.findViewById(R.id.rl_func).performClick();
    assertFalse(prefs.getBoolean("m_open", true));
    assertEquals(R.drawable.menu_off, imageOf(activity, R.id.img_func));
  }

  @Test
  public void doorFollowsServiceOnResumeAndTimer() throws InterruptedException {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    MainActivity.timer.cancel(); // the test runs the timer's task itself
    assertEquals(R.drawable.door_open, imageOf(activity, R.id.door));

    bleServiceRunning(true);
    // Pausing and resuming re-reads the running-service list, so the door switches to
    // R.drawable.door.
    controller.pause().resume();
    assertEquals(R.drawable.door, imageOf(activity, R.id.door));

    bleServiceRunning(false);
    Thread timerThread = new Thread(activity.doorRefreshTask); // the task runs on the Timer's thread
    timerThread.start();
    timerThread.join();
    assertEquals(R.drawable.door, imageOf(activity, R.id.door)); // views change on the main thread only
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(R.drawable.door_open, imageOf(activity, R.id.door));
  }
}
