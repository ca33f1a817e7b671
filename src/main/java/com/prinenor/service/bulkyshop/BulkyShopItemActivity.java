package com.prinenor.service.bulkyshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.mybrute.JNICall;
import com.vallenex.mybrute.R;

import java.util.Locale;

/**
 * This activity handles specific items of the shop (infoPage false).
 * The activity shows the detail page of the item selected in the store and 
 * buttons to buy the item through Papaya.
 * 
 * This activity also handles the store app information (infoPage true).
 * The activity shows general ingo about the store.
 */
public class BulkyShopItemActivity extends Activity 
{
	protected ImageButton buyButton;				// The Buy button 
	protected ImageButton backButton;				// The Back button to main activity
	protected RelativeLayout priceButtonLayout;		// A RelativeLayout containing the price text and the buy bgk button image 
	protected RelativeLayout buyButtonLayout;		// A RelativeLayout containing the buy text and the buy bgk button image 
	protected TextView itemPriceView;				// The TextView displaying the price of the item
	protected TextView buyText;						// The TextView containing a BUY or DOWNLOAD text depending on the item price
	protected AlertDialog alertDialog;				// A dialog warning the users of important event
	protected ProgressDialog buyDialog;				// A dialog warnings the user of the progress of the buy process
	protected String url;							// The url of the detail page
	protected String itemPrice;						// The price of the item selected
	protected String messageok;						// The confirmation message displayed after a successfull buy
	protected String itemTitle = "";				// The title of the itemselected
	protected int itemId = 0;						// The ID of the item selected
	protected boolean isFree = false;				// Tell if this item is free 
	protected boolean isBought = false;				// Tell if this item is already bought
	protected boolean infoPage = false;				// Tell if this activity is acting as an information page (shop page) or a item detail page
	protected boolean isTimeout = false;			// Tell if the unlock process has timed out
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
// Set the view to fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// setContentView must come after requestWindowFeature, because Android rejects window
		// features requested once the content is set.
		setContentView(R.layout.bulkyshop_item_activity);

// Get parameters from the BulkyShopMainActivity activity
		Bundle extras = getIntent().getExtras();

		if(extras != null)
		{
			url = extras.getString("detail");
			itemPrice = extras.getString("itemPrice");
			itemId = extras.getInt("itemId");
			isFree = extras.getBoolean("isFree");
			messageok = extras.getString("confirmMessage");
			isBought = extras.getBoolean("isBought");
			itemTitle = extras.getString("title");
			
		}
		else
		{
			Log.e(getString(R.string.TITLE_INFO), "No data for this activity ! Activity will now exit.");
			// finish() does not end this method; the return keeps the code below from reading the
			// missing extras.
			finish();
			return;
		}
			

// If this activity is acting as an information page
		if(extras.getBoolean("infoPage") == true)
		{
			initWithInfoPage(); 
		}
// Else initializing ui items and linking them to actions
		else 
		{
			// Message initializing
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// This confirmation is shown only after a successful unlock. It is not cancelable, so
			// OK, which finishes this activity, is the only way out.
			builder.setMessage(messageok)
			.setTitle(getString(R.string.TITLE_INFO))
			.setCancelable(false)
			.setNeutralButton("OK",
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							finish();
						}
					}).
					setOnKeyListener(									// Disabling search bouton behavior to avoid opening search engine while displaying alert dialog box
							new DialogInterface.OnKeyListener() 
							{
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
								{
									if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) 
									{
										return true; // Pretend we processed it
									}
									return false; // Any other keys are still processed as normal
								}
							}
					);

			alertDialog = builder.create();

			buyButton = (ImageButton) findViewById(R.id.buybutton);
			backButton = (ImageButton) findViewById(R.id.backbutton_item);
			itemPriceView =  (TextView) findViewById(R.id.pricetext);
			buyText = (TextView) findViewById(R.id.buytext);
			priceButtonLayout = (RelativeLayout) findViewById(R.id.pricebuttonlayout);
			buyButtonLayout = (RelativeLayout) findViewById(R.id.buylayout);

			// Loading html detail page
			WebView myWebView = (WebView) findViewById(R.id.webview);
			// The detail extra is a path relative to the BulkyItems.bundle assets folder.
			myWebView.loadUrl("file:///android_asset/BulkyItems.bundle/"+url);
			myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			// Updating information according to the selected item 
			if(itemPrice != null)
				itemPriceView.setText(itemPrice);

			// Setting the visibility of the price button and the buy button depending of the purchase state of the item selected
			priceButtonLayout.setVisibility(isFree ? View.INVISIBLE : View.VISIBLE);
			// Free items hide the price and bought items hide the buy layout, so the two flags act
			// independently.
			buyButtonLayout.setVisibility(isBought ? View.INVISIBLE : View.VISIBLE);

			if(isFree)
				buyText.setText(R.string.DOWNLOAD);

			/* 
			 * Back button behavior: returning to BulkyShopMainActivity
			 */
			backButton.setOnClickListener(new View.OnClickListener() 
			{ 
				public void onClick(View v) 
				{
					finish(); 
				}
			}); 

			/* 
			 * Buy button behavior: Opens the buy process 
			 */
			buyButton.setOnClickListener(new View.OnClickListener() 
			{ 
				public void onClick(View v) 
				{
					buyDialog = ProgressDialog.show(BulkyShopItemActivity.this, "", getString(R.string.BUY_IN_PROGRESS), true, true); 
					// Reset so that a timeout from an earlier attempt does not carry into this
					// one.
					isTimeout = false;
					PapayaInterface.buyItem(itemPrice, itemTitle, isFree, BulkyShopItemActivity.this);
				} 
			});
		}
	}
	/**
	 * Initializing call to run this activity as an information page about the shop 
	 */
	private void initWithInfoPage()
	{
		backButton = (ImageButton) findViewById(R.id.backbutton_item);

		/* 
		 * Back button behavior: returning to previous activity
		 */
		backButton.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View v) 
			{ 
				finish(); 
			} 
		}); 

		priceButtonLayout = (RelativeLayout) findViewById(R.id.pricebuttonlayout);
		buyButtonLayout = (RelativeLayout) findViewById(R.id.buylayout);
		priceButtonLayout.setVisibility(View.INVISIBLE);
		buyButtonLayout.setVisibility(View.INVISIBLE);

		// loading help html
		WebView myWebView = (WebView) findViewById(R.id.webview);

		// The language code of the default locale picks the help file. For example, "fr" loads
		// Shop_aide_fr_norestore.html, and an empty code falls back to "en".
		String language = Locale.getDefault().getLanguage();
		if(language.equalsIgnoreCase("") || language == null)
			language = "en";

		myWebView.loadUrl("file:///android_asset/BulkyShop.bundle/Shop_aide_" + language +  "_norestore.html");
	}
	/**
	 * Method called when the buy process has ended successfully 
	 */
	public void onBuyOK()
	{
		// Closing the buy in progress message after a successfull buy
		buyDialog.dismiss();
		
		// If the content has not been unlocked successfully displays an error otherwise display the confirmation message
		if(!provideContent(itemId, 1, isFree ? "free" : PapayaInterface.getTransactionId(), PapayaInterface.getReceipt()))
		{
			Log.d("BulkyShop","provideContent = false");
			// Dialog work is posted with runOnUiThread, so this method works whichever thread
			// calls it. Free items send "free" in place of a transaction ID.
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// isTimeout was set by provideContent just before, so it tells whether the 40
					// s limit ended the unlock.
					onBuyError(isTimeout, "time out");
				}
			});
		}
		else
		{
			Log.d("BulkyShop","provideContent = true");
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// Emptying the shared list makes BulkyShopMainActivity reload it on its next
					// onStart, picking up the new bought state.
					BulkyShopMainActivity.clearEntries();
					alertDialog.show();
				}
			});

		}
	}
	/**
	 * Calls the native code to unlock an item and to valid the buy process 
	 * @param itemid the ID of the item bought
	 * @param quantity the quantity of the item bought
	 * @param transactionid the transaction ID of the buy process
	 * @param receipt the receipt of the buy process
	 * @return true if the content was unlocked correctly, false otherwise
	 */
	public boolean provideContent(int itemid, int quantity, String transactionid, String receipt)
	{
		// Blocks the calling thread. It starts the native unlock once, then polls about every 200
		// ms until the unlock stops running or 40 s pass.
		long starttime = System.currentTimeMillis();
		JNICall.moi.nativeUnlockItem(itemid, quantity, transactionid, receipt);
		Log.d("BulkyShop","nativeUnlockItem("+itemid+", "+quantity+", "+transactionid+", "+receipt+")");
		do
		{
			JNICall.moi.nativeUpdateHttpConnections(20);
			try 
			{
				Thread.sleep(200);
			} 
			catch (InterruptedException e) 
			{
				// An interrupt only cuts this sleep short; the loop goes on.
				e.printStackTrace();
			}
			JNICall.moi.nativeUpdateUnlock(20);
			long now = System.currentTimeMillis();
			// The limit is 40 * 1000 = 40000 ms, counted from before nativeUnlockItem. It is
			// checked before the loop condition, so a pass that ends past the limit reports a
			// timeout even if the unlock has just finished.
			if((now - starttime) > (40 * 1000)) 
			{
				isTimeout = true; // Timeout has been reached
				Log.d("BulkyShop","provideContent = false (timeout)");
				return false;
			}
		}
		while(JNICall.moi.nativeIsUnlockRunning() == true);	// Loop while the connexion process in not finished

		// Read only once the native unlock reports it is no longer running.
		return JNICall.moi.nativeGetUnlockItem();				// Get the result of the unlock process
	}
	/**
	 * Method called when the buy processus goes wrong
	 * @param timeout true if the buy process was end because of a time out
	 * @param message the error message
	 */
	public void onBuyError(boolean timeout, String message)
	{
		buyDialog.dismiss();
		if(timeout)
			getString(R.string.TIMEOUT);

	}

}
