/*
 * Stand-in for the interstitial ad service: it only records that an ad was shown.
 */
package standin;

import android.app.Activity;
import android.util.Log;

public class Interstitial {
    private static int shown;

    public static void show(Activity activity) {
        shown++;
        Log.d("fiveseconds", "interstitial ad shown (" + shown + ")");
    }

    public static int shownCount() {
        return shown;
    }
}
