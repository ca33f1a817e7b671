package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.jalvedex.si.aa;
import com.jalvedex.si.i;

/**
 * Stand-in for the market's billing service ("com.android.vending.billing.MarketBillingService.BIND").
 * It answers each request with RESULT_OK and a new REQUEST_ID, a purchase request also with the
 * PURCHASE_INTENT of a buy page, and never reports a purchase.
 */
public class MarketBillingService extends i.a {
	private final Context context;
	private long requestId = 0;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) throws RemoteException {
		Log.i("MarketBillingService", "sendBillingRequest(" + request + ")");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", aa.b.RESULT_OK.ordinal());
		response.putLong("REQUEST_ID", ++requestId);
		if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
			Intent buyPage = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + request.getString("ITEM_ID")));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(context, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
		}
		return response;
	}
}
