/*
 * Runs item purchases through PPYPayment and reports each outcome to a BulkyShopItemActivity
 * through onBuyOK or onBuyError. Details from the latest payment callback are kept in static
 * fields, so getTransactionId and getReceipt return whichever purchase reported most recently.
 */
package com.prinenor.service.bulkyshop;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSocial;

public class PapayaInterface  {
	private static String transactionID="";
	private static String transactionName;
	private static int transactionPapayas;
	private static String transactionReceipt;
	
	public PapayaInterface() {
	}
	
	public static String getItemName(int itemid)
	{
		// Example: 7 gives "Item 7".
		return "Item "+String.valueOf(itemid);
	}

	public static String getPrice(int itemid)
	{
		// Same text for every id.
		return "0.75 $";
	}
	
	public static String getTransactionId() {
		return transactionID;
	}
	
	public static String getReceipt() {
		return transactionReceipt;
	}
	
	
	public static void buyItem(String itemPrice, String title,  boolean free, final BulkyShopItemActivity activity )
				{	
						// Free items skip payment: the receipt is set to a fixed text and onBuyOK
						// runs at once, leaving transactionID as it was.
						if (free==true)
						{	transactionReceipt="free Item";
							activity.onBuyOK();
						}
						else
						{	final PPYPaymentDelegate paymentDelegate = new PPYPaymentDelegate() {
							      @Override
							      public void onPaymentFinished(PPYPayment payment) {
							        // Payment is finished, you can update UI now
							    	  transactionID = payment.getTransactionID();
								      transactionName = (String) payment.getName();
								      transactionPapayas = payment.getPapayas();
								      transactionReceipt = payment.getReceipt();
								 	
								      activity.onBuyOK();
							      }
							      @Override
							      public void onPaymentFailed(PPYPayment payment, int reason,
							          String message) {
							        // Reason -1 is reported with false as the first argument, and
							        // any other reason with true.
							        if (reason == -1) {
							        	activity.onBuyError(false, message);
							        } else {
							          // Show error message, tell user to try again.
							        	activity.onBuyError(true, message);
							        }
							      }
							
							      @Override
							      public void onPaymentClosed(PPYPayment payment) {
							        // Payment panel is closed.
							          transactionID = payment.getTransactionID();
								      transactionName = (String) payment.getName();
								      transactionPapayas = payment.getPapayas();
								      transactionReceipt = payment.getReceipt();
								      
								      activity.onBuyError(false,"closed");
							      }
							    };
							    
							    // itemPrice must be an integer string such as "5"; otherwise
							    // Integer.parseInt throws NumberFormatException and no payment is
							    // added.
							    PPYPayment payment = new PPYPayment(title, "Buy "+title+"?",
							                    Integer.parseInt(itemPrice), null, paymentDelegate );
							    
							    PPYSocial.addPayment(activity, payment, false);
						}
				}

}
