/*
 * Base of the app's screens: the analytics events (logged locally, no service), the billing
 * connection that reads the upgrade purchase into Util.purchaseStatus, and the purchase flow.
 */
package com.dralatra.android.fiveseconds;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import standin.Billing;

public abstract class BaseActivity extends AppCompatActivity {
	/** The screen's root view, set by subclasses after setContentView. */
	protected View rootView;

	public void logEvent(String event) {
		Log.d(Constants.APP_TAG, "event: " + event);
	}

	public void logEvent(String event, String value) {
		Log.d(Constants.APP_TAG, "event: " + event + " (" + value + ")");
	}

	/** Asks billing whether the upgrade was bought; a found purchase makes the status PURCHASED. */
	protected void startBillingConnection() {
		if (Billing.isPurchased(this, Constants.SKU))
			Util.purchaseStatus = Util.PurchaseStatus.PURCHASED;
		Log.d(Constants.APP_TAG, "purchase status: " + Util.purchaseStatus);
	}

	/** Starts the purchase of the upgrade; on success the status becomes PURCHASED. */
	public void onBuy(View view) {
		Billing.launchPurchase(this, Constants.SKU, purchased -> {
			if (purchased) {
				Util.purchaseStatus = Util.PurchaseStatus.PURCHASED;
				iapSuccess();
			}
		});
	}

	/** Called after a successful purchase; screens that wait for it override this. */
	protected void iapSuccess() {
	}
}
