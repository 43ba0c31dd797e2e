/*
 * Main screen that shows whether the background BLE service is running, lets the user start or
 * stop it, and toggles a detection option that is saved and passed to the service. On create it
 * may show a battery-optimization notice and a terms dialog. Once terms are agreed,
 * initPhoneAndStart reads the line number into phoneNumber. Then checkBluetooth requests Bluetooth
 * permissions and either asks to enable Bluetooth or calls startBleService. A launch with extra
 * IS_NOTI = "Y" leads instead to startBleAdvertising, a 2-second beacon burst that pauses the
 * shared PelleLiaUtils.beaconManager. SERVICE_ACTIVE, MIN and ANTISHIFT in the "PREFERENCE" store
 * are written around service starts and stops so RestartService can read them.
 */
package kr.co.selvano.pellelia;

import a.b.c.g;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.pellelia.ble.BatteryDayClickListener;
import app.pellelia.ble.BatterySettingsClickListener;
import app.pellelia.ble.CloseDialogClickListener;
import app.pellelia.ble.PelleLiaUtils;

import app.beacon.model.Beacon;
import app.beacon.model.BeaconManager;
import app.beacon.model.BleFilterSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends g {

  /**
   * Default shared preferences, read in onCreate for the "BatteryDay" value.
   */
  public SharedPreferences prefs;

  /**
   * Set only by formatPhoneNumber, in unformatted form such as "01012345678"; startBleService does
   * nothing while it is empty.
   */
  public String phoneNumber = "";
  /**
   * Two-digit day of the month such as "07", compared numerically with the saved BatteryDay.
   */
  public String dayOfMonth = "0";

  public static Timer timer;

  public ImageView doorImage;
  public ImageView menuImage;

  public TextView userText;

  public static Context appContext;

  public Intent serviceIntent;

  /**
   * Static copy of the "m_open" preference, sent to the service as ANTISHIFT and used when
   * building the beacon id.
   */
  public static boolean menuOn;
  /**
   * Non-null only while an advertising burst is starting or running, so it also acts as the
   * re-entry guard in startBleAdvertising.
   */
  public BeaconManager bleAdvertiser = null;
  public boolean advertising = false;

  // 서비스 실행 여부에 맞춰 문 이미지를 주기적으로 갱신
  public TimerTask doorRefreshTask = new TimerTask() {
    @Override
    public void run() {
      // Runs on the Timer's thread every 3 s and hands the view work to the main thread. A TimerTask
      // can be scheduled only once, so any later schedule call with this same instance throws
      // IllegalStateException, which the callers catch, cancelling the Timer they made.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          doorImage = findViewById(R.id.door);
          boolean check = isServiceRunning(BleService.class);
          Log.i("debug", "서비스 상태 감지 - 서비스 활성화 여부 : " + check);
          if (check) {
            doorImage.setImageResource(R.drawable.door);
          } else {
            doorImage.setImageResource(R.drawable.door_open);
          }
        }
      });
    }
  };

  // 기존 송신을 멈추고 2초 동안 비콘을 송출한 뒤 기존 송신을 다시 시작
  public final void startBleAdvertising() {
    // A second call during a burst returns here, so bursts never overlap.
    if (bleAdvertiser != null) return;
    // beaconManager gets stop() here and start() on every path that ends the burst, failure or timeout.
    if (PelleLiaUtils.beaconManager != null) PelleLiaUtils.beaconManager.stop();

    // The padded id is cut to its first 32 characters before the beacon is built.
    Beacon paddedBeacon = PelleLiaUtils.createBeacon(
            PelleLiaUtils.buildPaddedId(phoneNumber, menuOn).substring(0, 32) , 0xFF );

    BleFilterSpec spec = new BleFilterSpec();
    spec.parse("i:2-14,m:15-19=FFFF,i:20-21,i:22-23,p:24-24");
    bleAdvertiser = new BeaconManager(getApplicationContext(), spec);
    // Transmit power and mode come from preferences, falling back to high power and low-latency
    // mode when unset.
    bleAdvertiser.txPowerLevel = PelleLiaUtils.readIntPref(this, "BLE_POWER", AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
    bleAdvertiser.mode = PelleLiaUtils.readIntPref(this, "BLE_MODE", AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);

    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
      @Override
      public void onStartFailure(int i) {
        // Clearing the advertiser on failure lets the next call try again, and the shared beacon
        // manager is resumed just as after a normal burst.
        bleAdvertiser = null;
        System.out.println("NOTI BLE FAIL " + i);
        PelleLiaUtils.showToast(MainActivity.this, "Advertising 실패");
        if (PelleLiaUtils.beaconManager != null) {
          PelleLiaUtils.beaconManager.start();
        }
        advertising = false;
      }

      @Override
      public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        System.out.println("NOTI BLE SUCCESS");
        Toast.makeText(MainActivity.this, "2초간 major=100 전송", Toast.LENGTH_SHORT).show();

        Runnable toggleFor2Sec = new Runnable() {
          @Override
          public void run() {
            // Stopping and nulling the advertiser ends the burst and reopens the guard, then the
            // paused shared beacon manager is resumed.
            bleAdvertiser.stop();
            bleAdvertiser = null;
            if (PelleLiaUtils.beaconManager != null) PelleLiaUtils.beaconManager.start();
            advertising = false;
          }
        };

        // The stop runs 2000 ms after the start succeeds, which gives the 2-second burst; the
        // Handler posts to the looper of the thread running this callback.
        new Handler().postDelayed(toggleFor2Sec, 2000);
      }
    };

    // Beacon and callback are assigned before start() so both are in place when it runs.
    bleAdvertiser.beacon = paddedBeacon;
    bleAdvertiser.callback = advertiseCallback;
    bleAdvertiser.start();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    // Only the value "Y" has an effect: it makes initPhoneAndStart call checkBluetooth(true),
    // which leads to an advertising burst.
    String isNoti = getIntent().getStringExtra("IS_NOTI");

    System.out.println("onCreate: " + isNoti);

    appContext = this;
    // 화면 첫 화면 Background
    doorImage = this.findViewById(R.id.door);

    menuImage = findViewById(R.id.img_func);

    SharedPreferences firstPrefs = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
    menuOn = firstPrefs.getBoolean("m_open", false);
    SharedPreferences.Editor firstEditor = firstPrefs.edit();
    // SERVICE_ACTIVE is set to true on every launch, before the user does anything, so
    // RestartService will start BleService unless stopBleService later writes false.
    firstEditor.putBoolean("SERVICE_ACTIVE", true);
    firstEditor.commit();

    if(menuOn){
      menuImage.setImageResource(R.drawable.menu_on);
    }else{
      menuImage.setImageResource(R.drawable.menu_off);
    }

    // Only the language code "ko" selects Korean text; every other language gets English.
    Locale locale = this.getResources().getConfiguration().getLocales().get(0);
    String country = locale.getLanguage();

    TextView antiView = findViewById(R.id.anti_text);
    switch (country){
      case "ko":
        antiView.setText("내부해킹과 도난 탐지");
        break;
      default:
        antiView.setText("Internal hacking & Theft detection");
        break;
    }
    // 버튼 OnClick 정의
    doorImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The door toggles the service; on the start path the preferences are written before
        // startService so RestartService sees the same values the intent carries.
        if (isServiceRunning(BleService.class)) {
          stopBleService();
        } else {
          serviceIntent = new Intent(MainActivity.this, BleService.class);
          doorImage.setImageResource(R.drawable.door);
          SharedPreferences prefs = MainActivity.this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("SERVICE_ACTIVE", true);
          editor.putString("MIN", phoneNumber);
          editor.putBoolean("ANTISHIFT", menuOn);
          editor.commit();
          serviceIntent.putExtra("MIN", phoneNumber);
          serviceIntent.putExtra("RESTART", "Y");
          serviceIntent.putExtra("ANTISHIFT", menuOn);
          startService(serviceIntent);
          PelleLiaUtils.showToast(MainActivity.this, "서비스를 시작하였습니다.");
        }
      }
    });

    RelativeLayout funcLayout = this.findViewById(R.id.rl_func);

    funcLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The flipped flag is saved as m_open and the service is restarted so it receives the new
        // ANTISHIFT value.
        menuOn = !menuOn;
        SharedPreferences.Editor editor = firstPrefs.edit();
        editor.putBoolean("m_open", menuOn);
        if(menuOn){
          menuImage.setImageResource(R.drawable.menu_on);
          PelleLiaUtils.showToast(appContext, "내부해킹과 도난 탐지기능이 활성화 되었습니다");
        }else{
          menuImage.setImageResource(R.drawable.menu_off);
          PelleLiaUtils.showToast(appContext, "내부해킹과 도난 탐지기능이 비활성화 되었습니다.");
        }
        editor.commit();
        doorImage.setImageResource(R.drawable.door);
        restartService();
      }
    });

    userText = this.findViewById(R.id.user);

    ImageView setting = this.findViewById(R.id.setting);

    setting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        throw new NullPointerException();
      }
    });

    // Today's day of the month, e.g. "07", is later compared with the stored BatteryDay.
    long mNow = System.currentTimeMillis();
    Date mReDate = new Date(mNow);
    SimpleDateFormat mFormat = new SimpleDateFormat("dd");
    dayOfMonth = mFormat.format(mReDate);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String  batteryDay = prefs.getString("BatteryDay","0");
    PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    boolean whiteListing = powerManager.isIgnoringBatteryOptimizations(getPackageName());

    // The notice is skipped if the app already ignores battery optimizations, or if BatteryDay
    // equals today's day. With today "07" and BatteryDay "7", 7 - 7 = 0 and nothing is shown. The
    // default "0" never matches a day from 1 to 31, so the notice appears until something stores a
    // day.
    if (!( whiteListing ||
            Integer.parseInt(dayOfMonth) - Integer.parseInt(batteryDay) == 0 )) {
      AlertDialog.Builder batteryDialog = new AlertDialog.Builder(this);
      batteryDialog.setTitle("배터리 사용량 최적화 안내");
      // 데이로고 아이콘
      batteryDialog.setIcon(android.R.drawable.ic_dialog_info);
      // 매개변수 : 메시지 내용
      batteryDialog.setMessage("배터리 사용량 최적화 OS 설정화면에서 이 앱을 제외하셔야 지속적 이용이 가능합니다.");
      batteryDialog.setPositiveButton("취소", new CloseDialogClickListener(this));
      batteryDialog.setNegativeButton("이동", new BatterySettingsClickListener(this));
      batteryDialog.setNeutralButton("오늘 그만 보기", new BatteryDayClickListener(this));
      batteryDialog.show();
    }

    // 이용약관 동의
    String title = "";
    String message = "";
    String allow = "";
    String deny = "";
    // The terms body is read from a per-language asset; if reading fails the exception is printed,
    // and the message and button labels stay empty strings.
    switch (country){
      case "ko":
        try {
          title = "<h1>모바일 서비스 이용약관</h1>";
          message = readAssetText("terms_ko.html");
          allow = "동의";
          deny = "거절";
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      default:
        try {
          title = "<h1>App terms of use</h1>";
          message = readAssetText("terms_en.html");
          allow = "Agree";
          deny = "Deny";
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }

    Log.e("Main",message);
    AlertDialog.Builder termsDialog = new AlertDialog.Builder(this);

    boolean termsAgree = firstPrefs.getBoolean("TermsAgree", false);

    // Title and body are HTML, rendered with the legacy mode.
    termsDialog.setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
    // 매개변수 : 메시지 내용
    termsDialog.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
    //데이로고 아이콘
    termsDialog.setIcon(android.R.drawable.ic_dialog_info);

    // 뒤로가기 버튼 누를때 뒤로 가버리는거 대응
    termsDialog.setCancelable(false);

    //확인 버튼
    termsDialog.setPositiveButton(allow, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        SharedPreferences.Editor editor = firstPrefs.edit(); //데이터 편집을 위해 선언해주는 것
        editor.putBoolean("TermsAgree", true);                     //editor의 put~~() 함수를 사용하여 데이터 입력
        editor.commit();                             //데이터를 저장

        // The agreement is committed before continuing, so later launches take the termsAgree
        // branch and skip the dialog.
        initPhoneAndStart(isNoti);
      }
    });
    termsDialog.setNegativeButton(deny, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Refusing the terms stops the service, removes the task and ends the process.
        stopBleService();
        finishAndRemoveTask();
        System.exit(0);
      }
    });

    if (termsAgree) {
      initPhoneAndStart(isNoti);
    }else{
      termsDialog.show();
    }
  }

  @Override
  public void onResume() {
    // The image is set at once because the polling task may not be running if it was already
    // scheduled earlier.
    doorImage = this.findViewById(R.id.door);
    if (isServiceRunning(BleService.class)) {
      doorImage.setImageResource(R.drawable.door);
    } else {
      doorImage.setImageResource(R.drawable.door_open);
    }
    // Each resume creates a new Timer, but "doorRefreshTask" may already be scheduled; schedule then
    // throws and the new Timer is cancelled, so its thread ends.
    try {
      timer = new Timer();
      timer.schedule(doorRefreshTask, 0, 3000);
    }catch ( Exception e ) {
      timer.cancel();
    }
    super.onResume();
  }

  public final void checkBluetooth(boolean startAdvertising) {
    // On Android 12 (S) and later the runtime Bluetooth permissions are requested with code 1. The
    // request is asynchronous, so the adapter checks below run without waiting for the answer.
    // onRequestPermissionsResult takes no action for code 1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      requestPermissions(new String[]{
              Manifest.permission.BLUETOOTH,
              Manifest.permission.BLUETOOTH_SCAN,
              Manifest.permission.BLUETOOTH_ADVERTISE,
              Manifest.permission.BLUETOOTH_CONNECT,
      }, 1);
    } else {
      requestPermissions(new String[]{
              Manifest.permission.BLUETOOTH
      }, 1);
    }

    // The default adapter is null on devices without Bluetooth.
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // 블루투스 활성 상태의 디바이스라면, 블루투스를 사용할 수 없는 디바이스일 경우 null 을 리턴 합니다.
    if (mBluetoothAdapter == null) {
      // 원하는 형태의 처리(예 : 팝업 메시지로 알림)
      Toast.makeText(MainActivity.this, "블루투스가 지원되지 않는 기기입니다.", Toast.LENGTH_SHORT).show();
    } else {
      // When Bluetooth is off, the user is asked to enable it with request code 2, and
      // onActivityResult then calls startBleService(false); the startAdvertising flag is not
      // passed along that path.
      if (!mBluetoothAdapter.isEnabled()) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
          // On S and later the enable request is made only if BLUETOOTH_CONNECT is already
          // granted; otherwise this call ends without starting anything.
          if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(enableBtIntent, 2);
          }
        } else {
          startActivityForResult(enableBtIntent, 2);
        }
      } else {
        startBleService(startAdvertising);
      }

    }
  }

  public boolean hasPhonePermission() {
    boolean result = true;
    // READ_PHONE_STATE is checked on Android 10 (Q) and below, READ_PHONE_NUMBERS above, the same
    // choice initPhoneAndStart makes when requesting.
    int permissionResult = ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? Manifest.permission.READ_PHONE_STATE : Manifest.permission.READ_PHONE_NUMBERS);
    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
      result = false;
    }

    return result;
  }

  public final void initPhoneAndStart(String isNoti) {
    String perm = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? Manifest.permission.READ_PHONE_STATE : Manifest.permission.READ_PHONE_NUMBERS;
    // Without the phone permission it is requested with code 3009, and onRequestPermissionsResult
    // continues from there; with it, the line number is read now.
    if (!hasPhonePermission()) {
      System.out.println("NOT granted!");
      String[] permissions = new String[]{perm};
      for (String permission : permissions) {
        if (TextUtils.isEmpty(permission)) {
          throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                  + " must not contain null or empty values");
        }
      }
      requestPermissions(permissions, 3009);
    } else {
      // 전화번호 입력
      TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      String min;
      if (hasPhonePermission()) {
        min = telManager.getLine1Number();
        // An empty line number leads to a dialog that cannot be cancelled and whose only button
        // closes the app and exits the process.
        if (TextUtils.isEmpty(min)) {
          userText.setText("전화번호 없음");
          AlertDialog.Builder alert = new AlertDialog.Builder(this);
          alert.setTitle("전화번호 인식 불가");
          alert.setMessage("전화번호 인식에 실패하였습니다. 이동통신사에 문의하세요.");
          alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              finishAffinity();
              System.exit(0);
            }
          });
          alert.setCancelable(false);
          alert.show();
        } else {
          String displayPhoneNum = formatPhoneNumber(min);
          // 접속 알림
          userText.setText(displayPhoneNum + "님 접속하였습니다.");
          boolean isRunning = isServiceRunning(BleService.class);
          // A notification launch always goes through checkBluetooth(true) toward an advertising
          // burst; otherwise the service is started only if it is not already running.
          if (isNoti != null && isNoti.equals("Y")) {
            checkBluetooth(true);
          } else if(!isRunning) {
            checkBluetooth(false);
          }

        }
      } else {
        System.out.println("no min");
      }

    }
    // 시작부터
    if (this.isServiceRunning(BleService.class)) {
      // This image update and timer setup run on both branches, including right after a permission
      // request.
      doorImage.setImageResource(R.drawable.door);
    } else {
      doorImage.setImageResource(R.drawable.door_open);
    }
    // This is the same scheduling as in onResume; if doorRefreshTask is already scheduled,
    // schedule throws and this new Timer is cancelled.
    try {
      timer = new Timer();
      timer.schedule(doorRefreshTask, 0, 3000);
    }catch ( Exception e ) {
      timer.cancel();
    }

  }

  public void restartService() {
    // The service is stopped and then started again with fresh extras; the preferences written
    // below mirror those extras for RestartService.
    serviceIntent = new Intent(MainActivity.this, BleService.class);
    stopService(serviceIntent);
    serviceIntent.putExtra("MIN", phoneNumber);
    serviceIntent.putExtra("RESTART", "Y");
    serviceIntent.putExtra("ANTISHIFT", menuOn);
    SharedPreferences prefs = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("SERVICE_ACTIVE", true);
    editor.putString("MIN", phoneNumber);
    editor.putBoolean("ANTISHIFT", menuOn);
    editor.commit();
    startService(serviceIntent);
    doorImage.setImageResource(R.drawable.door);
  }



  /**
   * A "+82" prefix becomes a leading "0", and the result is stored in phoneNumber before grouping.
   * Example: "+821012345678" becomes "01012345678" (11 characters) and is shown as
   * "010-1234-5678". A 10-character "0212345678" is shown as "021-234-5678".
   */
  public final String formatPhoneNumber(String min) {
    String formatted = "";
    if (min.startsWith("+82")) {
      min = "0" + min.substring(3);
    }
    phoneNumber = min;
    if (min.length() <= 10) {
      formatted = min.substring(0, 3) + "-" + min.substring(3, 6) + "-" + min.substring(6);
    } else {
      formatted = min.substring(0, 3) + "-" + min.substring(3, 7) + "-" + min.substring(7);
    }

    return formatted;
  }

  public final void startBleService(boolean isNoti) {
    // Nothing happens until formatPhoneNumber has set phoneNumber.
    if (phoneNumber != null && !phoneNumber.equals("")) {
      Intent mainIntent = new Intent(MainActivity.this, BleService.class);
      mainIntent.putExtra("MIN", phoneNumber);
      mainIntent.putExtra("ANTISHIFT", menuOn);
      // When isNoti is true only the advertising burst runs; the service is not started on this
      // branch.
      if (isNoti) {
        startBleAdvertising();
      } else {
        startService(mainIntent);
        doorImage.setImageResource(R.drawable.door);
        PelleLiaUtils.showToast(this, "서비스를 시작하였습니다.");
      }

    } else {
      System.out.println("NO MIN");
    }
  }

  public void stopBleService() {

    serviceIntent = new Intent(MainActivity.this, BleService.class);
    doorImage.setImageResource(R.drawable.door_open);

    SharedPreferences prefs = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // SERVICE_ACTIVE is written as false before stopService, so a later RestartService run stops
    // BleService rather than restarting it.
    editor.putBoolean("SERVICE_ACTIVE", false);
    editor.putString("MIN", phoneNumber);
    editor.putBoolean("ANTISHIFT", menuOn);
    editor.commit();
    stopService(serviceIntent);
    serviceIntent = null;
    PelleLiaUtils.showToast(this, "서비스를 중지하였습니다.");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 2 is the enable-Bluetooth request from checkBluetooth; resultCode is not checked, so
    // startBleService runs even if the user declined.
    switch (requestCode) {
      case 2:
        startBleService(false);
        break;
      default:
        break;
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // When the activity already exists, a launch with IS_NOTI = "Y" arrives here and starts a
    // burst directly, without the phone or Bluetooth checks done in onCreate.
    String isNoti = intent.getStringExtra("IS_NOTI");

    System.out.println("CLICK:" + isNoti);

    if (isNoti != null && isNoti.equals("Y")) {
      startBleAdvertising();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Only code 3009 (phone permission) is handled; the Bluetooth permission result (code 1)
      // falls through with no action.
      case 3009:
        System.out.println("onresult");
        if (!hasPhonePermission()) {
          new AlertDialog.Builder(this)
                  .setMessage("전화번호 읽기를 허용하셔야 정상 동작합니다.")
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  })
                  .create()
                  .show();
        } else {
          TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
          String min;
          min = telManager.getLine1Number();
          // This mirrors initPhoneAndStart, except that an empty number only updates the text
          // without the exit dialog, and Bluetooth is always checked with advertising off.
          if (TextUtils.isEmpty(min)) {
            userText.setText("전화번호 없음");
          } else {
            String displayPhoneNum = formatPhoneNumber(min);
            // 접속 알림
            userText.setText(displayPhoneNum + "님 접속하였습니다.");
            checkBluetooth(false);
          }

        }
        break;
    }
  }


  /**
   * Services are matched by fully qualified class name. On Android 8.0 and later
   * getRunningServices reports only the caller's own services.
   */
  public boolean isServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // 서비스는 한개만 존재하는 것이 아니기 때문에 가져온 서비스 리스트를 검색합니다.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      // 서비스의 이름이 일치하다면 true 리턴
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
  // 이용약관 읽기
  public final String readAssetText(String fileName) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
    StringBuilder sb = new StringBuilder();
    String line;
    // Lines are joined without separators, so the asset is treated as one HTML string and line
    // breaks come only from its tags.
    while ((line = reader.readLine()) != null)
      sb.append(line);
    reader.close();
    return sb.toString();
  }
}
