/*
 * Handles a dialog button by opening the system screen where the user can exempt apps from battery
 * optimization, then dismissing the dialog.
 */
package app.pellelia.ble;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import kr.co.selvano.pellelia.MainActivity;

public class BatterySettingsClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public BatterySettingsClickListener(final MainActivity parent) {
        activity = parent;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Log.d("Main", "Move to activity");
        // 배터리 최적화 무시 설정 화면으로 이동 합니다.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // The activity starts the settings screen, so the dialog can be dismissed right after
        // without waiting for the user.
        activity.startActivity(intent);
        dialog.dismiss();
    }
}
