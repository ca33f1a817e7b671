package com.jalvedex.si;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stand-in for the SDK's purchase security: nonces and the check of the market's signed data. It
 * holds no public key, so no signature verifies: an order in the purchased state never passes,
 * and only the other orders (cancelled, refunded) come back, to have their notifications confirmed.
 */
public class ai {
	private static final int PURCHASED = 0;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	/** An order that passed the check; eO is its notification ID. */
	public static class a {
		public final String eO;

		a(String notificationId) {
			eO = notificationId;
		}
	}

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	public static void removeNonce(long nonce) {
		knownNonces.remove(nonce);
	}

	/** The orders of the signed data that pass, or null for no data, bad JSON or an unknown nonce. */
	public static ArrayList<a> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			Log.e("BillingSecurity", "data is null");
			return null;
		}
		ArrayList<a> orders = new ArrayList<a>();
		try {
			JSONObject data = new JSONObject(signedData);
			long nonce = data.optLong("nonce");
			if (!knownNonces.contains(nonce)) {
				Log.w("BillingSecurity", "Nonce not found: " + nonce);
				return null;
			}
			removeNonce(nonce);
			JSONArray list = data.optJSONArray("orders");
			for (int n = 0; list != null && n < list.length(); n++) {
				JSONObject order = list.getJSONObject(n);
				// No key, so nothing is verified: a purchase is never granted here.
				if (order.getInt("purchaseState") == PURCHASED)
					continue;
				orders.add(new a(order.optString("notificationId", null)));
			}
		} catch (JSONException e) {
			Log.e("BillingSecurity", "bad signed data: " + e);
			return null;
		}
		return orders;
	}
}
