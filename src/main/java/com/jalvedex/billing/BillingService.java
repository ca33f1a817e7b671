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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection
{
  private final Context mContext;
  private static i billingInterface;
  private static LinkedList<BillingRequest> pendingRequests;
  private static HashMap<Long, BillingRequest> sentRequests;
  private String packageName;

  static
  {
    new SecureRandom();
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
    packageName = mContext.getPackageName();
  }

  private boolean bindToMarketBillingService()
  {
    try
    {
      Intent localIntent = new Intent(
        "com.android.vending.billing.MarketBillingService.BIND");
      // A service intent must be explicit: the billing service is the market's.
      localIntent.setPackage("com.android.vending");
      Context localContext = mContext;
      if (!localContext.bindService(localIntent, this, 
        Context.BIND_AUTO_CREATE)) {
        String tag = "BillingService";
        Object localObject = "Could not bind to service.";
        Log.e(tag, (String) localObject);
        return false;
      }
    }
    catch (SecurityException localSecurityException)
    {
      String tag = "BillingService";
      String msg= "Security exception: " + localSecurityException;
      Log.e(tag, msg);
      return false;
    }
    return true;
  }

  private void checkResponseCode(long requestId, aa.b responseCode)
  {
	  BillingRequest request = sentRequests.get(requestId);
	    if (request != null) {
	      request.onResult(responseCode);
	    }
	    sentRequests.remove(requestId);
  }

  private boolean getPurchaseInformation(int startId, String[] notifyId)
  {
	  return new GetPurchaseInfoRequest(startId, notifyId).schedule();
  }

  private void purchaseStateChanged(int startId, String signedData, String signature)
  {
	  ArrayList localArrayList = ai.verifyPurchase(signedData, signature);
	    if (localArrayList == null) return;
	    
	    ArrayList notifyList = new ArrayList();
	    Object iterator = localArrayList.iterator();
	    while (true) {
	      if (!((Iterator)iterator).hasNext()) {
	        if (notifyList.isEmpty()) return;
	        
	        confirmNotifications(startId, (String[])notifyList.toArray(new String[notifyList.size()]));
	        return;
	      }
	      ai.a a1 = (ai.a)((Iterator)iterator).next();
	      if (a1.eO == null) continue;
	      notifyList.add(a1.eO);
	    }
  }

  private void runPendingRequests()
  {
	  int max = -1;
	    while (true) {
	      BillingRequest localBillingRequest = (BillingRequest)pendingRequests.peek();
	      if (localBillingRequest == null) {
	        if (max >= 0) {
	          stopSelf(max);
	        }
	        return;
	      }
	      if (!localBillingRequest.execute()) break;
	      pendingRequests.remove();
	      if (max >= localBillingRequest.requestId) continue;
	      max = localBillingRequest.requestId;
	    }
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
    return ae.getBilling().getObserver();
  }

  public void handleCommand(Intent intent, int startId)
  {
	  String action = intent.getAction();
	    if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
	      confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
	    } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
	      String[] arrayOfString = new String[1];
	      String str = intent.getStringExtra("notification_id");
	      arrayOfString[0] = str;
	      getPurchaseInformation(startId, arrayOfString);
	    } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
	      String  localObject1 = intent.getStringExtra("inapp_signed_data");
	      String localObject2 = intent.getStringExtra("inapp_signature");
	      purchaseStateChanged(startId, (String)localObject1, (String)localObject2);
	    } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
	      long l = intent.getLongExtra("request_id", -1);
	      aa.b localb = aa.b.valueOf(intent.getIntExtra("response_code", aa.b.RESULT_ERROR.ordinal()));
	      checkResponseCode(l, localb);
	    }
  }

  public IBinder onBind(Intent paramIntent)
  {
    return null;
  }

  public void onCreate()
  {
    packageName = getPackageName();
  }

  public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    billingInterface = i.a.asInterface(paramIBinder);
    runPendingRequests();
  }

  public void onServiceDisconnected(ComponentName paramComponentName)
  {
    Log.w("BillingService", "Billing service disconnected");
    billingInterface = null;
  }

  public void onStart(Intent paramIntent, int paramInt)
  {
    if (paramIntent == null)
    {
      unbind();
      return;
    }
    handleCommand(paramIntent, paramInt);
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
      mContext.unbindService(this);
      return;
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
    }
  }

  abstract class BillingRequest
  {
    private BillingService service;
    private long pendingId;
    final int requestId;

    public BillingRequest(int paramInt)
    {
      this.service = BillingService.this;
      this.requestId = paramInt;
    }

    protected static Bundle createBundle(String paramString)
    {
      Bundle localBundle = new Bundle();
      localBundle.putString("BILLING_REQUEST", paramString);
      localBundle.putInt("API_VERSION", 1);
      return localBundle;
    }

    protected static void validateResponseCode(Bundle paramBundle)
    {
      aa.b.valueOf(paramBundle.getInt("RESPONSE_CODE"));
    }

    protected void onRemoteException(RemoteException paramRemoteException)
    {
      Log.w("BillingService", "remote billing service crashed");
      BillingService.billingInterface = null;
    }

    protected void onResult(aa.b responseCode)
    {
    }

    // Sends now if connected, otherwise binds and queues the request
    public final boolean schedule()
    {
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
            if (this.pendingId >= (long)0)
                BillingService.sentRequests.put(Long.valueOf(this.pendingId), this);
            return  true;
        }
        catch (RemoteException localRemoteException)
        {
          onRemoteException(localRemoteException);
        }
      return false;
    }
  }

  final class CheckBillingSupportedRequest extends BillingService.BillingRequest
  {
    private BillingService service;

    public CheckBillingSupportedRequest()
    {
      super(-1);
      this.service = BillingService.this;
    }

    protected final long sendRequest()
      throws RemoteException
    {
      try
      {
        Bundle localBundle1 = createBundle("CHECK_BILLING_SUPPORTED");
        String str = "PACKAGE_NAME";
        String packageName = this.service.packageName;
        localBundle1.putString(str, packageName);
        Bundle responseBundle = BillingService.billingInterface.sendBillingRequest(localBundle1);
        boolean bool1 = responseBundle.getInt("RESPONSE_CODE") == aa.b.RESULT_OK.ordinal();
            
        ah localBillingObserverLocal = this.service.getObserver();
        if (localBillingObserverLocal != null)
          localBillingObserverLocal.onBillingSupported(
            bool1);
        return aa.eg;
      }
      catch (Exception localException1)
      {
        if ((localException1 instanceof RemoteException))
          throw ((RemoteException)localException1);
        throw new RemoteException();
      }
    }
  }

  final class ConfirmNotificationsRequest extends BillingService.BillingRequest
  {
    private BillingService service;
    private String[] notifyIds;

    public ConfirmNotificationsRequest(int i, String[] paramArrayOfString)
    {
      super(i);
      this.service = BillingService.this;
      this.notifyIds = paramArrayOfString;
    }

    protected final long sendRequest()
      throws RemoteException
    {
      Bundle localBundle = createBundle("CONFIRM_NOTIFICATIONS");
      localBundle.putString("PACKAGE_NAME", this.service.packageName);
      localBundle.putStringArray("NOTIFY_IDS", this.notifyIds);
      Bundle responseBundle = BillingService.billingInterface.sendBillingRequest(localBundle);
      validateResponseCode(responseBundle);
      return responseBundle.getLong("REQUEST_ID", aa.eg);
    }
  }

  final class GetPurchaseInfoRequest extends BillingService.BillingRequest
  {
    private BillingService service;
    private String[] notificationIds;
    private long nonce;

    public GetPurchaseInfoRequest(int paramInt, String[] arrayOfString)
    {
      super(paramInt);
      this.service = BillingService.this;
      this.notificationIds = arrayOfString;
    }

    protected final long sendRequest()
      throws RemoteException
    {
      this.nonce = ai.generateNonce();
      Bundle localBundle = createBundle("GET_PURCHASE_INFORMATION");
      localBundle.putString("PACKAGE_NAME", this.service.packageName);
      localBundle.putLong("NONCE", this.nonce);
      localBundle.putStringArray("NOTIFY_IDS", this.notificationIds);
      Bundle locale = BillingService.billingInterface.sendBillingRequest(localBundle);
      validateResponseCode(locale);
      return locale.getLong("REQUEST_ID", aa.eg);
    }

    protected final void onRemoteException(RemoteException paramRemoteException)
    {
      super.onRemoteException(paramRemoteException);
      ai.removeNonce(this.nonce);
    }
  }

  public final class RequestPurchaseRequest extends BillingService.BillingRequest
  {
    private String itemId;
    private BillingService service;

    public RequestPurchaseRequest(String paramString)
    {
      super(-1);
      this.service = BillingService.this;
      this.itemId = paramString;
    }

    protected final void onResult(aa.b responseCode)
    {
      ah localBillingObserverLocal = this.service.getObserver();
      if (localBillingObserverLocal != null)
        localBillingObserverLocal.onRequestPurchaseResponse(this, responseCode);
    }

    protected final long sendRequest()
      throws RemoteException
    {
		long RequestCode;
		
		String packageName="PACKAGE_NAME";
		String purchaseIntent="PURCHASE_INTENT";
		String requestPurchase = "REQUEST_PURCHASE";
		String requestID = "REQUEST_ID";
		String item_id="ITEM_ID";
		
      Bundle localBundle = createBundle(requestPurchase);
      localBundle.putString(packageName, this.service.packageName);
      localBundle.putString(item_id, this.itemId);
      Bundle resultBundle = BillingService.billingInterface.sendBillingRequest(localBundle);
      PendingIntent localPendingIntent = (PendingIntent)resultBundle.getParcelable(purchaseIntent);
      if (localPendingIntent == null){
    	  Log.e("BillingService", "Error with requestPurchase");
    	  RequestCode=aa.eg;
      }
      else 
      {
    	  Intent localIntent = new Intent();
    	  ah billingObserver = this.service.getObserver();
    	  if (billingObserver != null) {
    		  this.service.getObserver().startBuyPageActivity(localPendingIntent, localIntent);
    	  }
      
    	  RequestCode = resultBundle.getLong(requestID, aa.eg);
      } 

      return RequestCode;
    }
  }

  public final class RestoreTransactionsRequest extends
    BillingService.BillingRequest
{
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
	  ah localBillingObserverLocal = this.service.getObserver();
	  if (localBillingObserverLocal != null)
	    localBillingObserverLocal.onRestoreTransactionsResponse(
	      this, responseCode);
  }

  protected final long sendRequest()
    throws RemoteException
  {
    this.nonce = ai.generateNonce();
    Bundle localBundle = createBundle("RESTORE_TRANSACTIONS");
    localBundle.putString("PACKAGE_NAME", this.service.packageName);
    localBundle.putLong("NONCE", this.nonce);
    Bundle resultBundle = BillingService.billingInterface.sendBillingRequest(localBundle);
    validateResponseCode(resultBundle);
    return resultBundle.getLong("REQUEST_ID", aa.eg);
  }
}
}
