package com.jalvedex.social;

import android.content.Context;
import android.util.Log;

import com.jalvedex.purchase.PPYPayment;

/**
 * Stand-in for the social / billing SDK's entry point. It keeps the config, logs what would open
 * and sells nothing: a payment is answered unpaid (onPaymentClosed), unless a test's own call to
 * payPayments(true) lets it pay.
 */
public class PPYSocial {
	private static final String TAG = "PPYSocial";

	/** What the app tells the SDK at start. */
	public interface Config {
		PPYSNSRegion getSNSRegion();

		String getChinaApiKey();

		String getApiKey();

		String getPreferredLanguage();

		int getBillingChannels();
	}

	private static Config config;
	private static boolean paying = false;
	private static int transactions = 0;

	public static void initWithConfig(Context context, Config newConfig) {
		config = newConfig;
		Log.i(TAG, "initWithConfig(region=" + config.getSNSRegion() + ", apiKey="
				+ config.getApiKey() + ", language=" + config.getPreferredLanguage() + ")");
	}

	public static void showSocial(Context context, int tab) {
		Log.i(TAG, "showSocial(" + tab + ")");
	}

	public static void showBillingChannel(Context context, int papayas, boolean cancelable) {
		Log.i(TAG, "showBillingChannel(" + papayas + ", " + cancelable + ")");
	}

	/** Only a test calls this: from then on addPayment pays, or again answers unpaid. */
	public static void payPayments(boolean pay) {
		paying = pay;
	}

	public static void addPayment(Context context, PPYPayment payment, boolean cancelable) {
		Log.i(TAG, "addPayment(" + payment.getName() + ", " + payment.getPapayas() + " papayas)");
		if (!paying) {
			payment.getDelegate().onPaymentClosed(payment);
			return;
		}
		String transactionID = "PPY-" + (++transactions);
		payment.finish(transactionID, transactionID + ":" + payment.getName() + ":" + payment.getPapayas());
		payment.getDelegate().onPaymentFinished(payment);
	}
}
