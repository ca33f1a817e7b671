package com.jalvedex.purchase;

/** Stand-in for the SDK's payment callbacks. */
public interface PPYPaymentDelegate {
	void onPaymentFinished(PPYPayment payment);

	void onPaymentFailed(PPYPayment payment, int reason, String message);

	void onPaymentClosed(PPYPayment payment);
}
