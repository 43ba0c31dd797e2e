package a.b.c;

import android.app.Activity;

/**
 * Stand-in for the shrunk AndroidX base activity that MainActivity extends. The served class keeps
 * this name nowhere, so this one hands everything on to the platform's Activity.
 */
public class g extends Activity {
}
