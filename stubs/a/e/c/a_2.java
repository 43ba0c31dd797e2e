package a.e.c;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the shrunk AndroidX permission check: a(context, permission) asks the platform
 * whether this process holds the permission.
 */
public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
