package com.jalvedex.si;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.jalvedex.billing.BillingService;

/** Stand-in for the SDK's purchase observer: it logs each answer of the market. */
public class ah {
	private static final String TAG = "PurchaseObserver";

	public void onBillingSupported(boolean supported) {
		Log.i(TAG, "onBillingSupported(" + supported + ")");
	}

	public void onRequestPurchaseResponse(BillingService.RequestPurchaseRequest request, aa.b responseCode) {
		Log.i(TAG, "onRequestPurchaseResponse(" + responseCode + ")");
	}

	public void onRestoreTransactionsResponse(BillingService.RestoreTransactionsRequest request, aa.b responseCode) {
		Log.i(TAG, "onRestoreTransactionsResponse(" + responseCode + ")");
	}

	/** Opens the market's buy page. */
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		Log.i(TAG, "startBuyPageActivity()");
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "buy page cancelled: " + e);
		}
	}
}
