/*
 * Foreground service that advertises a non-connectable beacon whose identifier is built from the
 * device's phone number. onStartCommand stores the application context and calls doWork. doWork
 * posts the ongoing notification and goes foreground. When phone permissions allow, it normalizes
 * the number and calls startAdvertising, which keeps the resulting BeaconManager in the static
 * PelleLiaUtils.beaconManager. On destroy or task removal, checkBattery stops that manager, or,
 * when none exists, schedules an alarm to AlarmRecever. A Bluetooth state receiver stops the
 * service once the adapter is off.
 */
package kr.co.selvano.pellelia;

import a.e.b.f;
import a.e.b.h;
import androidx.core.content.ContextCompat;

import app.beacon.model.Beacon;
import app.beacon.model.BeaconManager;
import app.beacon.model.BleFilterSpec;
import app.pellelia.ble.BleAdvertiseCallback;
import app.pellelia.ble.PelleLiaUtils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BleService  extends f {
	public SharedPreferences prefs;
	public String dayOfMonth = "0";
	/**
	 * Set in onStartCommand; startAdvertising reads the power and mode prefs through it, so it
	 * must be set before advertising starts.
	 */
	public static Context appContext;
	public BroadcastReceiver bluetoothReceiver;

	/**
	 * Called from onDestroy and onTaskRemoved with the caller's name; both calls stop the manager
	 * or schedule the restart alarm, but only the onTaskRemoved call reaches the
	 * battery-optimization check.
	 */
	public final void checkBattery(String taskRemoved) {
		long now = System.currentTimeMillis();
		Date date = new Date(now);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
		dayOfMonth = simpleDateFormat.format(date); //현재 날짜

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// BatteryDay defaults to "0", so when nothing is stored, any real day (1..31) counts as
		// different below.
		String batteryDay= prefs.getString("BatteryDay", "0");
		if(PelleLiaUtils.beaconManager != null) {
			PelleLiaUtils.beaconManager.stop();
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 1);

			Intent intent = new Intent(this, AlarmRecever.class);

			// The same intent with request code 0 yields the same PendingIntent each time, so a
			// later call replaces a pending alarm instead of adding another.
			PendingIntent restartService =
					PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);

			//알람 예약
			AlarmManager alarmManager;
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.set(
					AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), restartService);
		}
		if(taskRemoved != null) {
			if(taskRemoved.equals("onTaskRemoved")) {
				// Example: day "07" parses to 7; against the default "0" the difference is 7, so
				// the exemption status is logged.
				if (Integer.parseInt(dayOfMonth) - Integer.parseInt(batteryDay) != 0) {
					PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

					boolean isPowerMangerIgnore;
					isPowerMangerIgnore = powerManager.isIgnoringBatteryOptimizations(getPackageName());
					if (isPowerMangerIgnore)
						System.out.println("isPowerMangerIgnore : true");
					else
						System.out.println("isPowerMangerIgnore : false");
				}
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(bluetoothReceiver);
		checkBattery("onDestroy");
		System.out.println("SERVICE DESTROY");
	}

	/**
	 * Runs when the user swipes the app away from recents; it does not stop the service itself.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent){
		checkBattery("onTaskRemoved");

		System.out.println("TASK REMOVED");

	}


	/**
	 * Replaces the shared manager with a new one for this identifier. It is not connectable and takes
	 * power and mode from prefs, with defaults 3 and 2.
	 */
	public final void startAdvertising(String phone, Boolean m_open) {
		String identifier = PelleLiaUtils.buildPaddedId(phone,m_open);

		Beacon beacon = PelleLiaUtils.createBeacon(identifier, -59);

		BleFilterSpec filterSpec = new BleFilterSpec();
		String FILTER_IBEACON = "i:2-14,m:15-19=FFFF,i:20-21,i:22-23,p:24-24";
		filterSpec.parse(FILTER_IBEACON);

		PelleLiaUtils.beaconManager = new BeaconManager(getApplicationContext(), filterSpec);
		PelleLiaUtils.beaconManager.txPowerLevel = PelleLiaUtils.readIntPref(appContext, "BLE_POWER", AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		PelleLiaUtils.beaconManager.mode = PelleLiaUtils.readIntPref(appContext, "BLE_MODE", AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		PelleLiaUtils.beaconManager.connectable = false;
		PelleLiaUtils.beaconManager.callback = new BleAdvertiseCallback(this);
		PelleLiaUtils.beaconManager.beacon = beacon;
		PelleLiaUtils.beaconManager.start();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("onStartCommand");

		appContext = getApplicationContext();

		// A null intent comes from a system restart of a sticky service; that path skips the work
		// and returns START_STICKY, while a normal start does the work and returns
		// START_NOT_STICKY, which tells the system not to recreate the service after it is killed.
		if (intent == null) return START_STICKY;

		doWork(intent);

		return START_NOT_STICKY;
	}


	public void doWork(Intent intent) {
		NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		Intent resultIntent = new Intent(this, MainActivity.class).putExtra("IS_NOTI", "Y");


		String channelId = "pellelia_channel";
		String channelDescription = "Green Lock v2.0";



		h builder = new h(getApplicationContext(), channelId);
		builder.m.icon = R.drawable.logo;
		builder.c("Green Lock v2.0");
		Notification notification = builder.m;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		SharedPreferences sharedPrefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// m_open picks the notification text and is also passed into the advertised identifier.
		Boolean m_open = sharedPrefs.getBoolean("m_open", false);
		if(m_open)
			builder.b("실행중 (도난방지모드 활성화)");
		else
			builder.b("실행중");

		int flag;
		// Android 12 (S) and later need an explicit mutability flag, so IMMUTABLE is used there;
		// older versions take UPDATE_CURRENT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flag = PendingIntent.FLAG_IMMUTABLE;
		else
			flag = PendingIntent.FLAG_UPDATE_CURRENT;
		builder.g = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, flag);

		// Clears auto-cancel so that tapping the notification does not dismiss it.
		builder.m.flags &= ~Notification.FLAG_AUTO_CANCEL;
		builder.h = Notification.PRIORITY_MAX;


		String channelDescription_ko = "Green Lock 서비스";
		String channelDescription_en = "Green Lock Service";


		String systemLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();

		// Only the description is localized; the channel name below is always the English string.
		switch (systemLanguage) {

			case "ko":
				channelDescription = channelDescription_ko;
				break;
			default:
				channelDescription = channelDescription_en;
				break;
		}

		// The channel is created only once; an existing channel keeps the name and description it
		// was created with.
		if (manager != null && manager.getNotificationChannel(channelId) == null) {
			NotificationChannel channel = new NotificationChannel(channelId, channelDescription_en, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(channelDescription);
			manager.createNotificationChannel(channel);
		}

		// Runs before the permission check, so the service goes foreground even when advertising
		// never starts.
		startForeground(1, builder.a());

		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		// Advertising starts only if at least one of the three permissions is granted.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

		} else {

			String phone = telephonyManager.getLine1Number();
			// A SIM without a line number gives no id to advertise; the service stays foreground idle.
			if (TextUtils.isEmpty(phone)) return;
			// +82 처리
			if (phone.startsWith("+82")) {
				StringBuilder sb = new StringBuilder();
				sb.append("0").append(phone.substring(3));
				phone = sb.toString();
			}

			System.out.println("doWork!" + phone);
			startAdvertising(phone, m_open);
		}
	}

	public BleService() {
		// Registered in onCreate and unregistered in onDestroy, so it listens while the service runs.
		bluetoothReceiver = new BroadcastReceiver() {
			// The adapter is fetched once, when the service object is constructed, and is reused
			// for each state broadcast.
			public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// Reads the adapter's current state rather than the broadcast's extra;
					// reaching STATE_OFF stops the service, which leads to onDestroy and
					// checkBattery.
					if(adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
						System.out.println("BT OFFing");
					} else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
						System.out.println("BT OFF");
						BleService.this.stopSelf();
					}
				}
			}
		};
	}


}
