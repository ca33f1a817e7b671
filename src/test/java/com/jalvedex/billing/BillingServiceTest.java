package com.jalvedex.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.MarketBillingService;
import com.vallenex.mybrute.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What reaches the market, in order. */
	private final List<Bundle> requests = new ArrayList<Bundle>();
	/**
	 * When false, replies reach the service without their PURCHASE_INTENT entry, which makes
	 * requestPurchase fail and log an error.
	 */
	private boolean purchaseIntent = true;
	/**
	 * Number of calls still to fail; a failing call is recorded in requests before it throws, so
	 * its nonce stays readable.
	 */
	private int failures = 0;
	private ServiceController<BillingService> controller;
	private BillingService service;

	@Before
	public void market() {
		// The request is recorded before any failure or delegation, so requests also holds the
		// calls that threw.
		MarketBillingService market = new MarketBillingService(app) {
			@Override
			public Bundle sendBillingRequest(Bundle request) throws RemoteException {
				requests.add(request);
				if (failures > 0) {
					failures--;
					throw new RemoteException();
				}
				Bundle response = super.sendBillingRequest(request);
				if (!purchaseIntent)
					response.remove("PURCHASE_INTENT");
				return response;
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		controller = Robolectric.buildService(BillingService.class).create();
		service = controller.get();
		// Every test starts disconnected; the first test shows that a request then waits, unsent,
		// until Host.idle() lets the bind complete.
		service.onServiceDisconnected(null);
	}

	private Bundle last(String kind) {
		// Throws IndexOutOfBoundsException when nothing has been recorded, since the index is then
		// -1.
		Bundle request = requests.get(requests.size() - 1);
		assertEquals(kind, request.getString("BILLING_REQUEST"));
		assertEquals(1, request.getInt("API_VERSION"));
		assertEquals("com.vallenex.mybrute", request.getString("PACKAGE_NAME"));
		return request;
	}

	private void deliver(Intent intent, int startId) {
		controller.withIntent(intent).startCommand(0, startId);
		Host.idle();
	}

	/**
	 * Sent with start id 9; the tests take request ids to match the count of recorded requests, so
	 * requests.size() names the latest one.
	 */
	private void respond(long requestId, int code) {
		deliver(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", code), 9);
	}

	private void purchaseStateChanged(String signedData) {
		deliver(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", "sig"), 5);
	}

	@Test
	public void checkBillingSupportedWaitsForTheConnection() {
		assertTrue(service.checkBillingSupported());
		assertEquals(0, requests.size());
		Host.idle();
		last("CHECK_BILLING_SUPPORTED");
		assertTrue(Host.log().contains("PurchaseObserver: onBillingSupported(true)"));
		service.checkBillingSupported();
		assertEquals(2, requests.size());
		service.onServiceDisconnected(null);
		assertTrue(Host.log().contains("BillingService: Billing service disconnected"));
	}

	@Test
	public void requestPurchaseOpensTheBuyPageAndWaitsForItsResponse() {
		service.requestPurchase("sword");
		Host.idle();
		assertEquals("sword", last("REQUEST_PURCHASE").getString("ITEM_ID"));
		assertEquals("market://details?id=sword", shadowOf(app).getNextStartedActivity().getDataString());
		// An id 1000 past the latest matches no pending request, so no response callback may be
		// logged.
		respond(requests.size() + 1000, 0);
		assertTrue(!Host.log().contains("onRequestPurchaseResponse"));
		respond(requests.size(), 0);
		assertTrue(Host.log().contains("PurchaseObserver: onRequestPurchaseResponse(RESULT_OK)"));

		purchaseIntent = false;
		service.requestPurchase("shield");
		// Without the purchase intent the request fails at once and logs an error.
		assertTrue(Host.log().contains("BillingService: Error with requestPurchase"));
		respond(requests.size(), 0);
		// The response to the failed request isn't reported: splitting on the callback name gives
		// two pieces, so there is one occurrence, the one from the sword.
		assertEquals(1, Host.log().split("onRequestPurchaseResponse").length - 1);
	}

	@Test
	public void restoreTransactionsSendsANonceAndGetsItsResponse() {
		service.restoreTransactions();
		Host.idle();
		long nonce = last("RESTORE_TRANSACTIONS").getLong("NONCE");
		service.restoreTransactions();
		// Each restore carries a new nonce.
		assertTrue(nonce != last("RESTORE_TRANSACTIONS").getLong("NONCE"));
		// An unknown code such as 99 is reported as RESULT_ERROR.
		respond(requests.size(), 99);
		assertTrue(Host.log().contains("PurchaseObserver: onRestoreTransactionsResponse(RESULT_ERROR)"));
	}

	@Test
	public void notificationsAreConfirmedByCallAndByIntent() {
		service.confirmNotifications(3, new String[] { "n1", "n2" });
		Host.idle();
		assertArrayEquals(new String[] { "n1", "n2" }, last("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));
		// Confirmation by intent sends its ids the same way as a direct call.
		deliver(new Intent("com.example.dungeons.CONFIRM_NOTIFICATION").putExtra("notification_id", new String[] { "n3" }), 4);
		assertArrayEquals(new String[] { "n3" }, last("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));
	}

	@Test
	public void purchaseInformationThenStateChangedConfirmsOnlyWhatPasses() {
		deliver(new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION").putExtra("notification_id", "n1"), 2);
		Bundle info = last("GET_PURCHASE_INFORMATION");
		assertArrayEquals(new String[] { "n1" }, info.getStringArray("NOTIFY_IDS"));
		long nonce = info.getLong("NONCE");

		int sent = requests.size();
		// A nonce off by one, and then missing signed data, must both send nothing.
		purchaseStateChanged("{\"nonce\":" + (nonce + 1) + ",\"orders\":[{\"notificationId\":\"n1\",\"purchaseState\":1}]}");
		purchaseStateChanged(null);
		assertEquals(sent, requests.size());
		// With the right nonce, n1 (state 1) and n3 (state 2) are confirmed, while n2 (state 0) is
		// left out.
		purchaseStateChanged("{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"purchaseState\":1},"
				+ "{\"notificationId\":\"n2\",\"purchaseState\":0},{\"notificationId\":\"n3\",\"purchaseState\":2}]}");
		assertArrayEquals(new String[] { "n1", "n3" }, last("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));

		deliver(new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION").putExtra("notification_id", "n2"), 6);
		sent = requests.size();
		// An order in state 0 alone leads to no confirmation request.
		purchaseStateChanged("{\"nonce\":" + last("GET_PURCHASE_INFORMATION").getLong("NONCE")
				+ ",\"orders\":[{\"notificationId\":\"n2\",\"purchaseState\":0}]}");
		assertEquals(sent, requests.size());
	}

	@Test
	public void aRemoteFailureDropsTheConnectionAndTheNonce() {
		service.checkBillingSupported();
		Host.idle();
		// Only the next call fails: it logs the crash, and the retry after idling goes out with a
		// fresh nonce.
		failures = 1;
		service.restoreTransactions();
		assertTrue(Host.log().contains("BillingService: remote billing service crashed"));
		long dropped = last("RESTORE_TRANSACTIONS").getLong("NONCE");
		Host.idle();
		assertTrue(dropped != last("RESTORE_TRANSACTIONS").getLong("NONCE"));

		deliver(new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION").putExtra("notification_id", "n1"), 2);
		int sent = requests.size();
		// The nonce of the failed call was discarded, so a reply carrying it confirms nothing.
		purchaseStateChanged("{\"nonce\":" + dropped + ",\"orders\":[{\"notificationId\":\"n1\",\"purchaseState\":1}]}");
		assertEquals(sent, requests.size());

		// A null start intent makes the service unbind itself, the service being its own
		// connection.
		service.onStartCommand(null, 0, 7);
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(service));
	}
}
