/*
 * Runs in-app billing requests against the market's billing service over a bound interface. Each
 * public action builds a BillingRequest subclass and calls schedule, which sends at once when
 * billingInterface is set, or binds and queues the request in pendingRequests. onServiceConnected
 * stores the interface and drains that queue through runPendingRequests. Sent requests with a
 * non-negative returned id wait in sentRequests until handleCommand gets a RESPONSE_CODE intent,
 * whose request_id checkResponseCode matches to call that request's onResult. The interface, queue
 * and map are static, so every instance and every request shares them.
 */
package com.jalvedex.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.jalvedex.si.aa;
import com.jalvedex.si.ae;
import com.jalvedex.si.ah;
import com.jalvedex.si.ai;
import com.jalvedex.si.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection
{
  /**
   * Context used to bind and unbind; it is the service itself when built with no arguments, or the
   * caller's context with the one-argument constructor.
   */
  private final Context mContext;
  /**
   * Set on connection and cleared on disconnect or remote failure; execute sends only while it is
   * non-null, so clearing it makes the next schedule bind again and queue.
   */
  private static i billingInterface;
  /**
   * Requests waiting for a connection, in FIFO order, drained from the head by runPendingRequests.
   */
  private static LinkedList<BillingRequest> pendingRequests;
  /**
   * Sent requests keyed by the id the billing service returned; an entry is removed when the
   * matching RESPONSE_CODE intent arrives.
   */
  private static HashMap<Long, BillingRequest> sentRequests;
  private String packageName;

  static
  {
    pendingRequests = new LinkedList<BillingRequest>();
    sentRequests = new HashMap<Long, BillingService.BillingRequest>();
  }

  public BillingService()
  {
    mContext = this;
  }

  public BillingService(Context baseContext)
  {
    mContext = baseContext;
    // Set here because onCreate, the other place packageName is assigned, runs only when the
    // system creates the service, and every request puts it into its bundle.
    packageName = mContext.getPackageName();
  }

  private boolean bindToMarketBillingService()
  {
    try
    {
      Intent intent = new Intent(
        "com.android.vending.billing.MarketBillingService.BIND");
      // A service intent must be explicit: the billing service is the market's.
      intent.setPackage("com.android.vending");
      // A true result only means binding started; the interface arrives later in
      // onServiceConnected.
      if (!mContext.bindService(intent, this, 
        Context.BIND_AUTO_CREATE)) {
        Log.e("BillingService", "Could not bind to service.");
        return false;
      }
    }
    catch (SecurityException e)
    {
      Log.e("BillingService", "Security exception: " + e);
      return false;
    }
    return true;
  }

  private void checkResponseCode(long requestId, aa.b responseCode)
  {
	  // An unknown id, such as the -1 default handleCommand uses when request_id is missing, finds
	  // nothing and is only removed.
	  BillingRequest request = sentRequests.get(requestId);
	    if (request != null) {
	      request.onResult(responseCode);
	    }
	    // Removal runs even when no request was found, so each id is answered at most once.
	    sentRequests.remove(requestId);
  }

  private boolean getPurchaseInformation(int startId, String[] notifyId)
  {
	  return new GetPurchaseInfoRequest(startId, notifyId).schedule();
  }

  private void purchaseStateChanged(int startId, String signedData, String signature)
  {
	  // Returns without confirming anything when ai.verifyPurchase yields null.
	  ArrayList purchases = ai.verifyPurchase(signedData, signature);
	    if (purchases == null) return;
	    
	    ArrayList notifyList = new ArrayList();
	    Iterator iterator = purchases.iterator();
	    while (true) {
	      if (!iterator.hasNext()) {
	        // Confirms only after the whole list is read, in one request for all collected ids;
	        // with none collected nothing is sent.
	        if (notifyList.isEmpty()) return;
	        
	        confirmNotifications(startId, (String[])notifyList.toArray(new String[notifyList.size()]));
	        return;
	      }
	      ai.a purchase = (ai.a)iterator.next();
	      // Entries whose eO is null are skipped and not confirmed.
	      if (purchase.eO == null) continue;
	      notifyList.add(purchase.eO);
	    }
  }

  private void runPendingRequests()
  {
	  // Highest requestId sent in this run; it stays -1 while only requests with id -1 go out, and
	  // then stopSelf is not called.
	  int max = -1;
	    while (true) {
	      // Peeks rather than polls so a request that fails to send stays at the head for the next
	      // connection.
	      BillingRequest request = pendingRequests.peek();
	      if (request == null) {
	        if (max >= 0) {
	          // Example: queue [A with id 3, B with id -1], both sent, gives max 3 and
	          // stopSelf(3).
	          stopSelf(max);
	        }
	        return;
	      }
	      // A failed send, such as after a RemoteException cleared the interface, stops the drain
	      // and falls through to bind again.
	      if (!request.execute()) break;
	      pendingRequests.remove();
	      if (max >= request.requestId) continue;
	      max = request.requestId;
	    }
	    // Binding again makes onServiceConnected run the remaining queue.
	    bindToMarketBillingService();
  }

  public boolean checkBillingSupported()
  {
      return new CheckBillingSupportedRequest().schedule();
  }

  public boolean confirmNotifications(int startId, String[] notifyId)
  {
	  return new ConfirmNotificationsRequest(startId, notifyId).schedule();
  }

  public ah getObserver()
  {
    // Looked up on each call rather than stored; request code checks the result for null before
    // using it.
    return ae.getBilling().getObserver();
  }

  public void handleCommand(Intent intent, int startId)
  {
	  // Actions other than these four are ignored. startId becomes the requestId of confirmation
	  // and purchase-information requests, which runPendingRequests later hands to stopSelf.
	  String action = intent.getAction();
	    if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
	      confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
	    } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
	      getPurchaseInformation(startId, new String[] { intent.getStringExtra("notification_id") });
	    } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
	      String signedData = intent.getStringExtra("inapp_signed_data");
	      String signature = intent.getStringExtra("inapp_signature");
	      purchaseStateChanged(startId, signedData, signature);
	    } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
	      long requestId = intent.getLongExtra("request_id", -1);
	      // A missing response_code defaults to the ordinal of RESULT_ERROR before aa.b.valueOf is
	      // applied.
	      aa.b responseCode = aa.b.valueOf(intent.getIntExtra("response_code", aa.b.RESULT_ERROR.ordinal()));
	      checkResponseCode(requestId, responseCode);
	    }
  }

  public IBinder onBind(Intent intent)
  {
    // Returning null means clients cannot bind; work arrives only through onStart.
    return null;
  }

  public void onCreate()
  {
    // Needed for the system-created instance, whose no-argument constructor leaves packageName
    // unset.
    packageName = getPackageName();
  }

  public void onServiceConnected(ComponentName name, IBinder service)
  {
    // Stored before draining because execute checks it; draining first would send nothing.
    billingInterface = i.a.asInterface(service);
    runPendingRequests();
  }

  public void onServiceDisconnected(ComponentName name)
  {
    Log.w("BillingService", "Billing service disconnected");
    // Later sends then fail in execute and go through schedule's bind-and-queue path.
    billingInterface = null;
  }

  public void onStart(Intent intent, int startId)
  {
    // With no intent there is no command to run, so the connection is released.
    if (intent == null)
    {
      unbind();
      return;
    }
    handleCommand(intent, startId);
  }

  public boolean requestPurchase(String itemIdentifier)
  {
	  return new RequestPurchaseRequest(itemIdentifier).schedule();
  }

  public boolean restoreTransactions()
  {
	  return new RestoreTransactionsRequest().schedule();
  }

  public void unbind()
  {
    try
    {
      // unbindService throws IllegalArgumentException when this connection is not bound;
      // swallowing it lets unbind be called at any time.
      mContext.unbindService(this);
    }
    catch (IllegalArgumentException e)
    {
    }
  }

  /**
   * Subclasses build the bundle in sendRequest and return the service's request id, and may
   * override onResult and onRemoteException. requestId is a start id for stopSelf, or -1 for the
   * purchase, restore and support-check requests.
   */
  abstract class BillingRequest
  {
    private BillingService service;
    /**
     * Id returned by sendRequest; only non-negative values are recorded in sentRequests.
     */
    private long pendingId;
    final int requestId;

    public BillingRequest(int requestId)
    {
      this.service = BillingService.this;
      this.requestId = requestId;
    }

    protected static Bundle createBundle(String method)
    {
      Bundle request = new Bundle();
      request.putString("BILLING_REQUEST", method);
      request.putInt("API_VERSION", 1);
      return request;
    }

    protected static void validateResponseCode(Bundle response)
    {
      // The looked-up value is discarded, so the call affects the caller only through anything it
      // throws out of sendRequest.
      aa.b.valueOf(response.getInt("RESPONSE_CODE"));
    }

    protected void onRemoteException(RemoteException e)
    {
      Log.w("BillingService", "remote billing service crashed");
      // Clearing the shared interface makes execute report failure, and schedule then binds again
      // and queues the request.
      BillingService.billingInterface = null;
    }

    /**
     * Default ignores the response; purchase and restore requests override it to notify the
     * observer.
     */
    protected void onResult(aa.b responseCode)
    {
    }

    // Sends now if connected, otherwise binds and queues the request
    public final boolean schedule()
    {
      // Returns true both when sent now and when queued; false only when sending and binding both
      // fail, and then the request is not queued.
      if (!execute())
      {
        if (!this.service.bindToMarketBillingService())
          return false;
        BillingService.pendingRequests.add(this);
      }
      return true;
    }

    protected abstract long sendRequest()
      throws RemoteException;

    public final boolean execute()
    {
      if (BillingService.billingInterface != null)
        try
        {
            this.pendingId = sendRequest();
            // A negative id leaves nothing for a later RESPONSE_CODE to match, so the request is
            // not tracked, yet execute still reports success.
            if (this.pendingId >= 0)
                BillingService.sentRequests.put(this.pendingId, this);
            return  true;
        }
        catch (RemoteException e)
        {
          // Any RemoteException, thrown by the call or rewrapped by a subclass, becomes a false
          // return instead of propagating.
          onRemoteException(e);
        }
      return false;
    }
  }

  final class CheckBillingSupportedRequest extends BillingService.BillingRequest
  {
    private BillingService service;

    public CheckBillingSupportedRequest()
    {
      // An id of -1 never raises the max that runPendingRequests passes to stopSelf.
      super(-1);
      this.service = BillingService.this;
    }

    protected final long sendRequest()
      throws RemoteException
    {
      try
      {
        Bundle request = createBundle("CHECK_BILLING_SUPPORTED");
        request.putString("PACKAGE_NAME", this.service.packageName);
        Bundle responseBundle = BillingService.billingInterface.sendBillingRequest(request);
        // Supported only when RESPONSE_CODE equals RESULT_OK's ordinal; a missing key reads as 0.
        boolean supported = responseBundle.getInt("RESPONSE_CODE") == aa.b.RESULT_OK.ordinal();
            
        ah observer = this.service.getObserver();
        if (observer != null)
          observer.onBillingSupported(
            supported);
        // The answer goes straight to the observer, so aa.eg is returned in place of a service
        // request id and is stored in sentRequests only if non-negative.
        return aa.eg;
      }
      catch (Exception e)
      {
        // Any other exception, such as a NullPointerException from a null response bundle, is
        // rethrown as RemoteException so execute treats it as a service failure and clears the
        // interface.
        if (e instanceof RemoteException)
          throw (RemoteException)e;
        throw new RemoteException();
      }
    }
  }

  final class ConfirmNotificationsRequest extends BillingService.BillingRequest
  {
    private BillingService service;
    private String[] notifyIds;

    public ConfirmNotificationsRequest(int startId, String[] notifyIds)
    {
      super(startId);
      this.service = BillingService.this;
      this.notifyIds = notifyIds;
    }

    protected final long sendRequest()
      throws RemoteException
    {
      Bundle request = createBundle("CONFIRM_NOTIFICATIONS");
      request.putString("PACKAGE_NAME", this.service.packageName);
      request.putStringArray("NOTIFY_IDS", this.notifyIds);
      Bundle responseBundle = BillingService.billingInterface.sendBillingRequest(request);
      validateResponseCode(responseBundle);
      // Falls back to aa.eg when the response has no REQUEST_ID.
      return responseBundle.getLong("REQUEST_ID", aa.eg);
    }
  }

  final class GetPurchaseInfoRequest extends BillingService.BillingRequest
  {
    private BillingService service;
    private String[] notificationIds;
    private long nonce;

    public GetPurchaseInfoRequest(int startId, String[] notificationIds)
    {
      super(startId);
      this.service = BillingService.this;
      this.notificationIds = notificationIds;
    }

    protected final long sendRequest()
      throws RemoteException
    {
      // A fresh nonce is made on each send, including a resend after reconnecting.
      this.nonce = ai.generateNonce();
      Bundle request = createBundle("GET_PURCHASE_INFORMATION");
      request.putString("PACKAGE_NAME", this.service.packageName);
      request.putLong("NONCE", this.nonce);
      request.putStringArray("NOTIFY_IDS", this.notificationIds);
      Bundle responseBundle = BillingService.billingInterface.sendBillingRequest(request);
      validateResponseCode(responseBundle);
      return responseBundle.getLong("REQUEST_ID", aa.eg);
    }

    protected final void onRemoteException(RemoteException e)
    {
      super.onRemoteException(e);
      // Drops the nonce of the failed send; a resend creates a new one.
      ai.removeNonce(this.nonce);
    }
  }

  public final class RequestPurchaseRequest extends BillingService.BillingRequest
  {
    private String itemId;
    private BillingService service;

    public RequestPurchaseRequest(String itemId)
    {
      super(-1);
      this.service = BillingService.this;
      this.itemId = itemId;
    }

    protected final void onResult(aa.b responseCode)
    {
      ah observer = this.service.getObserver();
      if (observer != null)
        observer.onRequestPurchaseResponse(this, responseCode);
    }

    protected final long sendRequest()
      throws RemoteException
    {
		long purchaseRequestId;
		
      Bundle request = createBundle("REQUEST_PURCHASE");
      request.putString("PACKAGE_NAME", this.service.packageName);
      request.putString("ITEM_ID", this.itemId);
      Bundle resultBundle = BillingService.billingInterface.sendBillingRequest(request);
      PendingIntent purchaseIntent = resultBundle.getParcelable("PURCHASE_INTENT");
      // Without a PendingIntent no buy page can be shown, so aa.eg is returned instead of a
      // request id.
      if (purchaseIntent == null){
    	  Log.e("BillingService", "Error with requestPurchase");
    	  purchaseRequestId=aa.eg;
      }
      else 
      {
    	  Intent intent = new Intent();
    	  ah billingObserver = this.service.getObserver();
    	  if (billingObserver != null) {
    		  // The buy page starts only when an observer exists, and the Intent passed to it is
    		  // new and empty.
    		  billingObserver.startBuyPageActivity(purchaseIntent, intent);
    	  }
      
    	  // REQUEST_ID is returned even with no observer, so the request is tracked either way.
    	  purchaseRequestId = resultBundle.getLong("REQUEST_ID", aa.eg);
      } 

      return purchaseRequestId;
    }
  }

  public final class RestoreTransactionsRequest extends
    BillingService.BillingRequest
{
  /**
   * Nonce of the latest send, kept so onRemoteException can remove it.
   */
  private long nonce;
  private BillingService service;

  public RestoreTransactionsRequest()
  {
      super(-1);
    this.service = BillingService.this;
  }

  protected final void onRemoteException(RemoteException e)
  {
    super.onRemoteException(e);
    ai.removeNonce(this.nonce);
  }

  protected final void onResult(aa.b responseCode)
  {
	  ah observer = this.service.getObserver();
	  if (observer != null)
	    observer.onRestoreTransactionsResponse(
	      this, responseCode);
  }

  protected final long sendRequest()
    throws RemoteException
  {
    this.nonce = ai.generateNonce();
    Bundle request = createBundle("RESTORE_TRANSACTIONS");
    request.putString("PACKAGE_NAME", this.service.packageName);
    request.putLong("NONCE", this.nonce);
    Bundle resultBundle = BillingService.billingInterface.sendBillingRequest(request);
    validateResponseCode(resultBundle);
    return resultBundle.getLong("REQUEST_ID", aa.eg);
  }
}
}
