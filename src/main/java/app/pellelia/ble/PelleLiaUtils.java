/*
 * Static helpers for the app: reading int preferences, showing long toasts, building a
 * three-identifier Beacon from an id string and an RSSI value, and padding a user id into a
 * 32-character string. The class also holds the shared beaconManager that BleAdvertiseCallback
 * clears when advertising fails.
 */
package app.pellelia.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.beacon.model.Beacon;
import app.beacon.model.BeaconManager;
import app.beacon.model.Identifier;
import app.util.strings.StringUtils;

public class PelleLiaUtils {

    public static BeaconManager beaconManager = null;

    /**
     * Synchronized on the class. A null context returns defaultInt without touching storage;
     * otherwise the value is read from the private "pref" file.
     */
    public static synchronized int readIntPref(Context mContext, String key, int defaultInt) {
        if(mContext == null) {
            return defaultInt;
        }
        SharedPreferences pref = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getInt(key, defaultInt);
    }

    /**
     * Toast 띄울때.
     */
    public static void showToast(Context mContext, String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Any exception while parsing or filling the beacon is printed and turns the result into null,
     * so callers must check for null.
     */
    public static Beacon createBeacon(String beaconId, int rssi) {
        System.out.println("DBG:"+beaconId);

        Beacon dbgBeacon = null;

        try {
            dbgBeacon = new Beacon();
            Identifier Id1 = Identifier.parse(beaconId);
            // The second and third identifiers are always "0"; only the first comes from beaconId.
            Identifier Id2 = Identifier.parse("0");
            Identifier Id3 = Identifier.parse("0");

            dbgBeacon.mfgType = 0xFFFE;
            dbgBeacon.rssiValue = rssi;

            dbgBeacon.identifiers.add(Id1);
            dbgBeacon.identifiers.add(Id2);
            dbgBeacon.identifiers.add(Id3);
        } catch (Exception e) {
            e.printStackTrace();
            dbgBeacon = null;
        }

        return dbgBeacon;
    }

    /**
     * Example: "+8212345" becomes "012345", then "012345f", then "012345f1" when near. It is then
     * padded with 24 'f' characters to reach length 32. Input already 32 characters or longer gets
     * no padding. userId and isNear must be non-null, because startsWith and Boolean unboxing
     * would throw otherwise.
     */
    public static String buildPaddedId(final String userId, final Boolean isNear) {
        // 패딩 규칙
        // "+82" 로 시작하면 "0" 으로 바꾸고, f , 가까울때=1, 멀때=0 을 붙인 뒤 32자가 될 때까지 f 로 채움.

        String buff = userId;
        if (buff.startsWith("+82")) {
            buff = StringUtils.newBuilder("0").append(buff.substring(3)).toString();
        }

        buff = StringUtils.concat(buff, "f");

        if (isNear) {
            buff = StringUtils.concat(buff, "1");
        } else {
            buff = StringUtils.concat(buff, "0");
        }

        while (buff.length() < 32) {
            buff = StringUtils.concat(buff, "f");
        }

        return buff;
    }
}
