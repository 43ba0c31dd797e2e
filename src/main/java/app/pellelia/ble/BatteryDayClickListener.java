/*
 * Handles a dialog button by saving the activity's current day-of-month value under "BatteryDay"
 * in its preferences, then closing the dialog.
 */
package app.pellelia.ble;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import kr.co.selvano.pellelia.MainActivity;

public class BatteryDayClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public BatteryDayClickListener(final MainActivity parent) {
        activity = parent;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        SharedPreferences.Editor prefEd = activity.prefs.edit();
        prefEd.putString("BatteryDay", activity.dayOfMonth);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // dialog is dismissed.
        prefEd.commit();
        Log.d("Main", "Close for a day");
        dialog.dismiss();
    }
}
