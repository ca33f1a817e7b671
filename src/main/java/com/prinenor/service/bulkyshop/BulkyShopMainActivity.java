package com.prinenor.service.bulkyshop;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenex.mybrute.JNICall;
import com.vallenex.mybrute.R;
import com.jalvedex.social.PPYSocial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Store list screen. Items come from an XML file in the assets, parsed on a worker thread and
 * marked bought from native state. The list and adapter are static so that BulkyShopItemActivity
 * can empty them through clearEntries.
 */
public class BulkyShopMainActivity extends ListActivity 
{
	/**
	 * After loading, this is the list returned by the parser and no longer the adapter's backing
	 * list. The handler copies it into the adapter.
	 */
	protected static ArrayList entries;							// Array containing items displayed in the list of the store
	protected Thread connectionThread;							// Thread which task is to parse the XML file containing store items data
	protected static EntriesAdapter entriesAdapter;				// Instance or the class in change of building the list items
	protected ImageButton getPapayaButton;						// Button used to start the buy of papayas process. Display a list of amount of papaya a user can buy 
	protected Button papayaButton;
	protected ImageButton backButton;							// Button used to return to previous activity
	protected ImageButton infoButton;							// Button used to display information about the store
	protected AlertDialog alertDialog;							// dialog box displaying alert information
	
	static final String channelURL = "http://news.example/web/servlet/NewsRssServlet";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
// Set the view to fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	// Must follow requestWindowFeature, as above.
       	setContentView(R.layout.bulkyshop_activity);
		
	// Instantiating list adapter
		entries = new ArrayList();
		entriesAdapter = new EntriesAdapter(this, R.layout.bulkyshop_item, entries);
		setListAdapter(entriesAdapter);
	// Setting the AlertDialog behavior at startup
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.CONNECTION_REQUIRED))
    	       .setTitle(getString(R.string.TITLE_ERROR))
    	       .setIcon(android.R.drawable.ic_dialog_alert)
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
        
    // Initializing display
        
	    // Getting screen height information
        Display display = getWindowManager().getDefaultDisplay(); 
        int displayHeight = display.getHeight();
        
        // Modifying the list display area according to the screen height
        ListView list = getListView(); 
        // Integer percentages of the screen height. For example, an 800 px tall screen gives 160
        // px of top padding and 120 px of bottom padding.
        list.setPadding(list.getPaddingLeft(), displayHeight * 20 / 100, list.getPaddingRight(), displayHeight * 15 / 100);
    // Linking the UI items to actions
        getPapayaButton = (ImageButton) findViewById(R.id.getmorepapayasbutton);
        /*
         * GetPapaya bouton behavior. Opens the buy papaya page
         * @see com.jalvedex.social.PPYSocial#showBillingChannel(Context context, int papayas, boolean cancelable)
         */
	    getPapayaButton.setOnClickListener(new View.OnClickListener() 
		{ 
	    	public void onClick(View v) 
	    	{ 
	    		PPYSocial.showBillingChannel(getBaseContext(), 400, false);  
	    	} 
		}); 
	    
	    backButton = (ImageButton) findViewById(R.id.backbutton_shopmain);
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
	    
	    infoButton = (ImageButton) findViewById(R.id.infobutton_shopmain);
	    /*
	     * Info button behavior. Opens the info page of the shop
	     */
	    infoButton.setOnClickListener(new View.OnClickListener() 
		{ 
	    	public void onClick(View v) 
	    	{ 
				Intent intent = new Intent(getApplicationContext(),
								  BulkyShopItemActivity.class);
				// Open the item activity as the store information page
				intent.putExtra("infoPage", true);
				
				startActivity(intent);
	    	} 
		}); 
	    
	} 
	
	/**
	 * Runs on every start. The items load only when a network is connected and the list is still
	 * empty. Otherwise the connection alert is shown, and its OK button finishes the activity.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();

		// The following request a thread to parse the XML file of the store items bundled in the assets
		// This thread is responsible to display the list of items as fast as possible. The browsing won't be available before this step is completed.
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		if(networkinfo != null)
		{   
			// Only the exact CONNECTED state passes; CONNECTING and the other states show the
			// alert.
			if (networkinfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0)		
			{

				connectionThread = new Thread(new Runnable() 
				{
					public void run() 
					{
					// Gathering the XML file containing items info
    				    StringBuilder total = null;
    				    try
    				    {
				    		InputStream input = getResources().getAssets().open("BulkyItems.bundle/BulkyShopItems.xml");
    						BufferedReader r = new BufferedReader(new InputStreamReader(input));
    						total = new StringBuilder();
    						String line;
    						while ((line = r.readLine()) != null) 
    						{
    							// readLine drops the line breaks, so the XML reaches the parser as
    							// one joined line.
    							total.append(line);
    						}
    						r.close();
    					}
    				    catch(Exception e)
    				    {
    				    	runOnUiThread(new Runnable() 
    				    	{
    							public void run() 
    							{ Toast.makeText(getApplicationContext(), "Error parsing XML data", Toast.LENGTH_SHORT).show();
    							}
    				    	});
    				    	finish();
    				    	return;
    				    }
    				    
    					// If the content list is not empty, clears its previous data
    					if(entries != null  &	entries.size() > 0)
    						entries.clear();
    					
    					Log.d("BulkyShop", "Fetching items...");
    					
    					entries = ContainerData.getFeeds(total.toString());
    					
    					for(int i = 0; i < entries.size(); i++)
    					{
    						Item item = (Item)entries.get(i);
    						int itemid = item.getItemid();

    						// Items that the native side reports as disabled are marked bought.
    						// This shades their row and hides the buy layout on their detail page.
    						boolean disable = JNICall.moi.nativeIsContentDisabled(itemid);
    						if(disable == true)
    						{
           						item.setbBought(true);
    							
    						}
    					}
    					
    					// Tells the UI to update
    					handler.sendMessage(handler.obtainMessage());
       				}
				});
				// Starts the thread only if the list has not been loaded yet. The thread is interrupted by the handler once the list is updated
				if(entries == null || entries.size() == 0)
				{
					connectionThread.start();
				}
			}
			else
			{ 
				// A network exists but is not connected.
				alertDialog.show(); 
			}
		}
		else
		{
			alertDialog.show();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

 	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Removing data
		entries.clear();
		entriesAdapter.clear();
		entriesAdapter.notifyDataSetChanged();
	}

	/**
	 * Created in a field initializer, so it is bound to the UI thread. Adapter changes are made
	 * here rather than on the worker thread.
	 */
	final Handler handler = new Handler() 
	{
		// Reload the list 
		@Override
		public void handleMessage(Message msg) 
		{
			// A null or empty result leaves the adapter contents as they were.
			if(entries != null && entries.size() > 0)
			{
				// Put the new  Items data in the items feed
				entriesAdapter.clear();
				entriesAdapter.notifyDataSetChanged();
				for(int i = 0; i < entries.size(); i ++)
				{
						entriesAdapter.add((Item)entries.get(i));
				}
			}
			
			// - New data to display
			entriesAdapter.notifyDataSetChanged();
			// - Interrupt the loading thread
			connectionThread.interrupt();
		}
	};


	/**
	 * Builds one row per item, reusing convertView when given. items is the list passed to super,
	 * so get(position) matches what the adapter holds.
	 */
	protected class EntriesAdapter extends ArrayAdapter<Item> 
	{
		protected ArrayList<Item> items;
		
		public EntriesAdapter(Context context, int textViewResourceId, ArrayList<Item> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.bulkyshop_item, null);
			}
	
			Item e = items.get(position);
			if (e != null) 
			{
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView pt = (TextView) v.findViewById(R.id.pricetext_shopmain);
				ImageView iv = (ImageView) v.findViewById(R.id.icon);
				RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.pricebuttonlayout);

				if (tt != null  && e.getTitle() != null) 
					tt.setText(e.getTitle());                            
				if(pt != null)
				{
					pt.setText(e.getPrice());
				}
				if (iv != null && e.getUrl_img() != null) 
				{
					String urlstr = e.getUrl_img().toString();
					try 
					{
						InputStream icon = getResources().getAssets().open("BulkyItems.bundle/"+urlstr);
						Bitmap b = BitmapFactory.decodeStream(icon);
						icon.close();
						
						Display display = getWindowManager().getDefaultDisplay(); 
						int displayWidth = display.getWidth();
						
						// The icon width is 20% of the screen width, and the height keeps the
						// aspect ratio. For example, on a 480 px wide screen a 128x96 image
						// becomes 96x72.
						int size = displayWidth * 20 / 100;
						int scaledHeight = b.getHeight() * size / b.getWidth();
						
						Bitmap bmp = Bitmap.createScaledBitmap(b, size, scaledHeight, true);
						if(e.isFree())
							bmp = overlay(bmp, BitmapFactory.decodeResource(getResources(), R.drawable.bandeau_free));
						
						// Both branches set a color because a recycled row keeps the background of
						// the item it showed before.
						if(e.isBought() == true)
							v.setBackgroundColor(Color.argb(255, 214, 189, 215));
						else
							v.setBackgroundColor(Color.argb(255, 255, 255, 255));
						
						iv.setImageBitmap(bmp);
					} 
					catch (MalformedURLException ex) 
					{
						ex.printStackTrace();
					} 
					catch (IOException ex) 
					{
						ex.printStackTrace();
					}
				}
				
				// Set for every row, since rows are reused.
				rl.setVisibility(e.isFree() ? View.INVISIBLE : View.VISIBLE);
				
			}
			return v;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		
	      super.onListItemClick(l, v, position, id);
	      Item e = (Item) l.getItemAtPosition(position);
	      String detail = e.getUrl_detail();
	      // Items without a detail page path do nothing when clicked.
	      if(detail != null && detail.equals("") == false)
	      {
				Intent intent = new Intent(BulkyShopMainActivity.this,
											  BulkyShopItemActivity.class);
				// These keys must match the ones read in BulkyShopItemActivity.onCreate.
				intent.putExtra("detail", detail);
				String actualPrice = e.getPrice();
				intent.putExtra("itemPrice", actualPrice);
				intent.putExtra("itemId", e.getItemid());
				intent.putExtra("isFree", e.isFree());
				intent.putExtra("confirmMessage", e.getMessageok());
				intent.putExtra("isBought", e.isBought());
				intent.putExtra("title", e.getTitle());
				
				startActivity(intent);
	      }
	}
	
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) 
	{
	    // The result has the size and config of bmp1. bmp2 is drawn unscaled at the top-left, and
	    // anything beyond bmp1's bounds is cut off.
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bmp1, new Matrix(), null);
	    canvas.drawBitmap(bmp2, new Matrix(), null);
	    return bmOverlay;
	}
	
	/**
	 * Clear the feed
	 */
	public static void clearEntries()
	{
		// Requires onCreate to have run at least once, so that both static fields are set.
		entries.clear();
		entriesAdapter.clear();
		entriesAdapter.notifyDataSetChanged();
	}
}
