/*
 * Stand-in for the Play billing service, which is not served here: it always answers unpaid.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Billing {
    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    /** No purchase is ever found. */
    public static boolean isPurchased(Context context, String sku) {
        Log.d("fiveseconds", "billing stand-in: no purchase of " + sku);
        return false;
    }

    /** The purchase flow ends unpaid. */
    public static void launchPurchase(Activity activity, String sku, PurchaseListener listener) {
        Log.d("fiveseconds", "billing stand-in: purchase of " + sku + " not made");
        listener.onPurchaseResult(false);
    }
}
