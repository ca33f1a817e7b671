/*
 * Exercises the shop screens: the list activity the engine opens, the item activity it launches,
 * the item XML parser, and the item and payment rules. Most tests start the game with Host and
 * pick a network state. They then ask the engine to open the shop, rebuild the started activity
 * from its intent, and poll until the worker thread has filled the list. Taps and item clicks
 * start further activities; Robolectric only records those launches, so the helpers rebuild each
 * activity from the recorded intent. The default locale and payment acceptance are process-wide,
 * so the teardown puts both back.
 */
package com.prinenor.service.bulkyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvedex.social.PPYSocial;
import com.vallenex.mybrute.Host;
import com.vallenex.mybrute.JNICall;
import com.vallenex.mybrute.MainActivity;
import com.vallenex.mybrute.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Row positions in the loaded list, also used as indexes into the parsed item list.
	 */
	private static final int POTION = 0, SWORD = 1, SHIELD = 2;

	@After
	public void unpaid() {
		// Both are global, and later tests expect payments refused and US formatting.
		PPYSocial.payPayments(false);
		Locale.setDefault(Locale.US);
	}

	/** The engine opens the store from the game; the list loads on its worker thread. */
	private ActivityController<BulkyShopMainActivity> openStore(NetworkInfo.State network) throws Exception {
		return openStore(Host.startGame().get(), network);
	}

	private ActivityController<BulkyShopMainActivity> openStore(MainActivity game, NetworkInfo.State network) throws Exception {
		// The network state is set before the shop opens, because the store checks it while
		// starting.
		Host.network(game, network);
		JNICall.moi.JavaOpenShop();
		Intent intent = shadowOf(game).getNextStartedActivity();
		ActivityController<BulkyShopMainActivity> store = Robolectric.buildActivity(BulkyShopMainActivity.class, intent).setup();
		awaitList(store.get());
		return store;
	}

	private static void awaitList(BulkyShopMainActivity store) throws InterruptedException {
		// Polls up to 250 times, 20 ms apart (about five seconds), idling the main looper each
		// time so results posted from the worker thread are applied. It stops as soon as the list
		// has rows or the thread field is null.
		for (int wait = 0; store.getListAdapter().getCount() == 0 && store.connectionThread != null && wait < 250; wait++) {
			Thread.sleep(20);
			Host.idle();
		}
	}

	private static View row(BulkyShopMainActivity store, int position) {
		return store.getListAdapter().getView(position, null, store.getListView());
	}

	/** A finger's tap at the centre of a view, delivered through the window. */
	private static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the view's centre; for example, a 100×40 view at (10, 200) gives
		// (60, 220).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point make a click; the looper is then idled for a second
		// so posted click handling runs.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Clicks a row, or a button, and opens the item activity as Android would. */
	private static BulkyShopItemActivity open(Activity from) {
		// Takes the next started intent off the queue, so each call consumes one launch.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(BulkyShopItemActivity.class, intent).setup().get();
	}

	private static BulkyShopItemActivity openItem(BulkyShopMainActivity store, int position) {
		// The row view is built fresh from the adapter, and the position doubles as the row id.
		store.getListView().performItemClick(row(store, position), position, position);
		return open(store);
	}

	@Test
	public void storeListsTheItems() throws Exception {
		BulkyShopMainActivity store = openStore(NetworkInfo.State.CONNECTED).get();
		assertEquals(3, store.getListAdapter().getCount());
		View sword = row(store, SWORD);
		assertEquals("Steel sword", ((TextView) sword.findViewById(R.id.toptext)).getText().toString());
		assertEquals("25", ((TextView) sword.findViewById(R.id.pricetext_shopmain)).getText().toString());
		assertEquals(View.VISIBLE, sword.findViewById(R.id.pricebuttonlayout).getVisibility());
		// Unbought rows are white; bought ones take another colour, checked in the free-item test.
		assertEquals(Color.WHITE, ((ColorDrawable) sword.getBackground()).getColor());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) sword.findViewById(R.id.icon)).getDrawable();
		// Icons are scaled to a fifth of the display width, using integer division.
		assertEquals(store.getWindowManager().getDefaultDisplay().getWidth() / 5, icon.getBitmap().getWidth());
		// The free shield shows no price button.
		assertEquals(View.INVISIBLE, row(store, SHIELD).findViewById(R.id.pricebuttonlayout).getVisibility());
		assertTrue(Host.log().contains("mybrute: nativeIsContentDisabled(2) = 0"));

		tap(store, R.id.getmorepapayasbutton);
		assertTrue(Host.log().contains("PPYSocial: showBillingChannel(400, false)"));
		tap(store, R.id.backbutton_shopmain);
		assertTrue(store.isFinishing());
	}

	@Test
	public void withoutConnectionTheStoreAsksForOne() throws Exception {
		MainActivity game = Host.startGame().get();
		// Both missing network info and a connection still in progress count as offline; the same
		// game serves both rounds.
		for (NetworkInfo.State network : new NetworkInfo.State[] { null, NetworkInfo.State.CONNECTING }) {
			BulkyShopMainActivity store = openStore(game, network).get();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(store.getString(R.string.CONNECTION_REQUIRED), shadowOf(alert).getMessage());
			assertEquals(0, store.getListAdapter().getCount());
			// The neutral button of the alert closes the store.
			alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Host.idle();
			assertTrue(store.isFinishing());
		}
	}

	/** A store whose items file can't be read: its worker thread finds only the system's assets. */
	public static class UnreadableStore extends BulkyShopMainActivity {
		@Override
		public Resources getResources() {
			// The worker thread has no Looper, so only its lookups get the system resources, where
			// the items file is absent; the main thread keeps the app's own.
			return Looper.myLooper() == null ? Resources.getSystem() : super.getResources();
		}
	}

	@Test
	public void anUnreadableItemsFileClosesTheStore() throws Exception {
		Host.device(64);
		BulkyShopMainActivity store = Robolectric.buildActivity(UnreadableStore.class).setup().get();
		// Waits up to five seconds for the worker thread to give up before checking the toast.
		store.connectionThread.join(5000);
		Host.idle();
		assertEquals("Error parsing XML data", ShadowToast.getTextOfLatestToast());
		assertTrue(store.isFinishing());
		// The failure must end in a toast and a finish, not in a crash recorded by Host.
		assertNull(Host.crash);
	}

	@Test
	public void infoPageShowsTheHelpOfTheLanguage() throws Exception {
		BulkyShopMainActivity store = openStore(NetworkInfo.State.CONNECTED).get();
		for (Locale locale : new Locale[] { Locale.FRANCE, Locale.ROOT }) {
			Locale.setDefault(locale);
			tap(store, R.id.infobutton_shopmain);
			BulkyShopItemActivity info = open(store);
			// The root locale gets the English help page; French gets its own.
			String language = locale == Locale.ROOT ? "en" : "fr";
			assertEquals("file:///android_asset/BulkyShop.bundle/Shop_aide_" + language + "_norestore.html",
					shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals(View.INVISIBLE, info.findViewById(R.id.buylayout).getVisibility());
			assertEquals(View.INVISIBLE, info.findViewById(R.id.pricebuttonlayout).getVisibility());
			info.findViewById(R.id.backbutton_item).performClick();
			assertTrue(info.isFinishing());
		}
	}

	@Test
	public void itemPageShowsTheItem() throws Exception {
		BulkyShopMainActivity store = openStore(NetworkInfo.State.CONNECTED).get();
		BulkyShopItemActivity sword = openItem(store, SWORD);
		assertEquals("file:///android_asset/BulkyItems.bundle/sword_en.html",
				shadowOf((WebView) sword.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("25", ((TextView) sword.findViewById(R.id.pricetext)).getText().toString());
		assertEquals(View.VISIBLE, sword.findViewById(R.id.buylayout).getVisibility());
		sword.findViewById(R.id.backbutton_item).performClick();
		assertTrue(sword.isFinishing());

		BulkyShopItemActivity shield = openItem(store, SHIELD);
		// A free item's buy button reads DOWNLOAD instead of showing a price.
		assertEquals("DOWNLOAD", ((TextView) shield.findViewById(R.id.buytext)).getText().toString());
		assertEquals(View.INVISIBLE, shield.findViewById(R.id.pricebuttonlayout).getVisibility());

		// Started without an intent, the item activity finishes at once.
		BulkyShopItemActivity empty = Robolectric.buildActivity(BulkyShopItemActivity.class).setup().get();
		assertTrue(empty.isFinishing());
		assertTrue(Host.log().contains("Information: No data for this activity"));
	}

	/** Buys the item of the row, returns the store shown again, or null if no confirmation came. */
	private BulkyShopMainActivity buy(ActivityController<BulkyShopMainActivity> store, int position) throws Exception {
		BulkyShopItemActivity item = openItem(store.get(), position);
		item.findViewById(R.id.buybutton).performClick();
		Host.idle();
		// The click has already closed the buy dialog; only the alert shows whether the purchase
		// went through.
		assertFalse(item.buyDialog.isShowing());
		if (!item.alertDialog.isShowing())
			return null;
		assertEquals(item.messageok, shadowOf(item.alertDialog).getMessage());
		// While the purchase is confirmed, the store's list is empty; the restart below reloads
		// it.
		assertEquals(0, store.get().getListAdapter().getCount());
		item.alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(item.isFinishing());
		// Taking the store through stop and restart makes it load its list again.
		store.pause().stop().restart().start().resume();
		awaitList(store.get());
		return store.get();
	}

	@Test
	public void aFreeItemIsUnlockedAtOnce() throws Exception {
		ActivityController<BulkyShopMainActivity> store = openStore(NetworkInfo.State.CONNECTED);
		BulkyShopMainActivity shown = buy(store, SHIELD);
		// A free item is unlocked with "free" in place of a transaction id and receipt.
		assertTrue(Host.log().contains("mybrute: nativeUnlockItem(3, 1, free, free Item)"));
		assertEquals("Your brute now carries a wooden shield.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		View row = row(shown, SHIELD);
		// Bought rows turn this lilac colour instead of white.
		assertEquals(Color.argb(255, 214, 189, 215), ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(View.INVISIBLE, openItem(shown, SHIELD).findViewById(R.id.buylayout).getVisibility());
	}

	@Test
	public void aPaidItemIsUnlockedOnlyWhenPaid() throws Exception {
		ActivityController<BulkyShopMainActivity> store = openStore(NetworkInfo.State.CONNECTED);
		// With payments refused, the payment is requested, but nothing is unlocked and no
		// confirmation shows.
		assertNull(buy(store, POTION));
		assertTrue(Host.log().contains("PPYSocial: addPayment(Healing potion, 10 papayas)"));
		assertFalse(Host.log().contains("nativeUnlockItem"));

		PPYSocial.payPayments(true);
		BulkyShopMainActivity shown = buy(store, POTION);
		String transaction = PapayaInterface.getTransactionId();
		// Once paid, the unlock carries the transaction id and receipt kept by PapayaInterface.
		assertTrue(Host.log().contains("mybrute: nativeUnlockItem(1, 1, " + transaction + ", " + PapayaInterface.getReceipt() + ")"));
		assertTrue(((Item) shown.getListAdapter().getItem(POTION)).isBought());
	}

	@Test
	public void aFailedUnlockEndsInTheBuyError() throws Exception {
		BulkyShopItemActivity sword = openItem(openStore(NetworkInfo.State.CONNECTED).get(), SWORD);
		sword.findViewById(R.id.buybutton).performClick();
		// Payments stay refused, so no transaction id exists when the OK handler is forced below.
		assertNull(PapayaInterface.getTransactionId());
		sword.buyDialog.show();
		// Calling the OK handler directly skips the payment; the engine's unlock query returns 0
		// and both dialogs end closed.
		sword.onBuyOK();
		Host.idle();
		assertFalse(sword.buyDialog.isShowing() || sword.alertDialog.isShowing());
		assertTrue(Host.log().contains("mybrute: nativeGetUnlockItem() = 0"));
	}

	@Test
	public void theItemsXmlGivesEachItemItsLanguage() throws Exception {
		String xml = new String(RuntimeEnvironment.getApplication().getAssets().open("BulkyItems.bundle/BulkyShopItems.xml").readAllBytes());
		// A French default picks the French page and message; German has neither, so the English
		// ones are used.
		Locale.setDefault(Locale.FRANCE);
		Item potion = (Item) ContainerData.getFeeds(xml).get(POTION);
		assertEquals("potion_fr.html", potion.getUrl_detail());
		assertEquals("Votre potion de soin est dans votre sac.", potion.getMessageok());
		Locale.setDefault(Locale.GERMANY);
		ArrayList items = ContainerData.getFeeds(xml);
		potion = (Item) items.get(POTION);
		assertEquals("potion_en.html", potion.getUrl_detail());
		assertEquals("Your healing potion is in your bag.", potion.getMessageok());
		assertEquals("icon_potion.png", potion.getUrl_img());
		assertTrue(potion.isConsummable() && ((Item) items.get(SWORD)).isNonConsummable());
		Item shield = (Item) items.get(SHIELD);
		assertTrue(shield.isFree() && !((Item) items.get(SWORD)).isFree());
		assertEquals(3, shield.getItemid());
		assertEquals("com.vallenex.mybrute.shield", shield.getProductid());
		// Truncated XML yields null rather than a partial list.
		assertNull(ContainerData.getFeeds("<items><item>"));
	}

	@Test
	public void itemRules() {
		Item item = new Item();
		// A new item has no product id, title or price, so it is invalid.
		assertFalse(item.isValid());
		item.setProductid("p");
		item.setTitle("t");
		item.setPrice("12", "fr", 12f);
		assertTrue(item.isValid() && !item.isFree());
		assertEquals("fr", item.getPriceLocale());
		item.setPrice("0", "en", 0f);
		assertTrue(item.isValid() && item.isFree());
		// Changing only the number while the price text is still "0" makes the item invalid.
		item.setPricenumber(3f);
		assertFalse(item.isValid());
		item.setPrice("3", "en", 3f);
		// A hidden item is invalid even with a matching price.
		item.setbHidden(true);
		assertFalse(item.isValid());
		// A subscription is neither consumable nor non-consumable.
		item.setType(Item.BULKYSHOP_ITEM_TYPE_SUBSCRIPTION);
		assertFalse(item.isConsummable() || item.isNonConsummable());
		assertEquals("Item 7", PapayaInterface.getItemName(7));
		// Item 7 costs 0.75, written with a trailing dollar sign.
		assertEquals("0.75 $", PapayaInterface.getPrice(7));
	}
}
