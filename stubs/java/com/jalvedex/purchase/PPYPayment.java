package com.jalvedex.purchase;

/** Stand-in for the SDK's payment: what is sold, for how many papayas, and what it ended with. */
public class PPYPayment {
	private final CharSequence name;
	private final int papayas;
	private final PPYPaymentDelegate delegate;
	private String transactionID;
	private String receipt;

	public PPYPayment(CharSequence name, CharSequence description, int papayas, Object payload,
			PPYPaymentDelegate delegate) {
		this.name = name;
		this.papayas = papayas;
		this.delegate = delegate;
	}

	public CharSequence getName() {
		return name;
	}

	public int getPapayas() {
		return papayas;
	}

	public PPYPaymentDelegate getDelegate() {
		return delegate;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getReceipt() {
		return receipt;
	}

	/** Called by the SDK when the payment went through. */
	public void finish(String transactionID, String receipt) {
		this.transactionID = transactionID;
		this.receipt = receipt;
	}
}
