/*
 * Dialog button handler that only logs and dismisses the dialog; the activity passed in is not
 * kept.
 */
package app.pellelia.ble;

import android.content.DialogInterface;
import android.util.Log;

import kr.co.selvano.pellelia.MainActivity;

public class CloseDialogClickListener implements DialogInterface.OnClickListener {

    public CloseDialogClickListener(final MainActivity activity) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Log.d("Main", "Close the dialog");
        dialog.dismiss();
    }
}
