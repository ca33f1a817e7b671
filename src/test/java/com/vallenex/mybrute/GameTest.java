/*
 * Runs the game activity through Host in Robolectric, covering the first-launch asset install,
 * storage and network checks, and input and audio. It also covers the calls the native engine
 * makes into Java, the dialogs, and e-mail sharing. Host stands in for the device and the engine:
 * it sets free storage and network state, launches activities and idles the looper. It also keeps
 * a log in which each native call appears as a "mybrute:" line. Tests that need the running game
 * use Host.startGame(); install tests start from a launcher intent with storage set by
 * Host.device. The media players and the text view are static fields of MainActivity, so tests
 * read them from the class.
 */
package com.vallenex.mybrute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinenor.service.bulkyshop.BulkyShopMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private File file(String name) {
		// Installed files live under resources/ in the app's files directory.
		return new File(app.getFilesDir(), "resources/" + name);
	}

	private String screen() {
		return MainActivity.tv.getText().toString();
	}

	private boolean logged(String line) {
		// The trailing newline makes the check end at a full log line, so a value such as
		// "nativeSetVolume(0.9)" can't match a longer entry.
		return Host.log().contains(line + "\n");
	}

	@Test
	public void firstLaunchInstallsTheAssetsThenRestarts() throws Exception {
		Host.device(64);
		MainActivity activity = Host.launch(Host.launcher(app)).get();
		// After installing, the game leaves with status 2 and schedules its own restart, checked
		// below.
		assertEquals(2, Host.awaitExit().status);
		Host.idle();
		// The screen shows the install text, a space, two newlines and a percentage.
		assertTrue(screen(), screen().matches(app.getString(R.string.install) + " \n\n\\d+%"));
		assertEquals("title=MyBrute\n", new String(Files.readAllBytes(file("text/strings.txt").toPath())));
		for (String copied : new String[] { "models/arena.bin", "textures/artwork_labrute03_iphone.jpg",
				"font/default.fnt", "win32_audio/menu.mp3" })
			assertTrue(copied, file(copied).isFile());
		// Files with the .mp2 extension are not copied.
		assertFalse(file("models/arena.mp2").exists());
		// The version file is written only after a full copy; the failed-copy test checks that
		// none is left.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 }, Files.readAllBytes(file("version.txt").toPath()));
		assertEquals(MainActivity.class.getName(), Host.restartAlarm(app).getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(logged("mybrute: nativeQuit()"));
	}

	@Test
	public void aVersionCodeOver255InstallsOnce() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 300;
		MainActivity game = Host.startGame().get();
		// The GL surface is the content and no exit was recorded, so the game ran without an
		// install restart.
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof DemoGLSurfaceView);
		assertNull(Host.exit);
	}

	@Test
	public void aFailedCopyShowsTheErrorAndWritesNoVersion() throws Exception {
		Host.device(64);
		// A directory stands where strings.txt must be written, so opening that path for writing
		// throws FileNotFoundException.
		assertTrue(file("text/strings.txt").mkdirs());
		Host.launch(Host.launcher(app));
		// The install runs off the main thread; this polls up to 200 times, 20 ms apart, for the
		// failure text.
		for (int wait = 0; !screen().startsWith(app.getString(R.string.installfailed)) && wait < 200; wait++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertTrue(screen(), screen().startsWith(app.getString(R.string.installfailed) + "\n\n(java.io.FileNotFoundException"));
		assertFalse(file("version.txt").exists());
		assertNull(Host.exit);
	}

	@Test
	public void lowStorageInstallsNothing() {
		Host.device(19);
		Host.launch(Host.launcher(app));
		// With 19 MB free against 20 MB needed, nothing is written and the resources directory is
		// never made.
		assertEquals("Error: not enough memory in internal storage\nPlease free 20 MB to install.\n(You have 19 MB free)",
				screen());
		assertFalse(file("").exists());
	}

	@Test
	public void deviceFacts() {
		Host.device(5);
		MainActivity activity = Host.launch(Host.launcher(app)).get();
		// Host.device(n) shows up as n MB from spaceAvailable.
		assertEquals(5.0, activity.spaceAvailable(), 0.001);
		assertTrue(activity.isConnected());
		// Only a connected network counts; a connecting state and missing info both give false.
		Host.network(app, NetworkInfo.State.CONNECTING);
		assertFalse(activity.isConnected());
		Host.network(app, null);
		assertFalse(activity.isConnected());

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertNull(activity.getGPSPosition());
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// With only a network location, that one is returned; once a GPS location exists, it takes
		// precedence.
		assertEquals(network, activity.getGPSPosition());
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		assertEquals(gps, activity.getGPSPosition());

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setLine1Number("5551234");
		assertEquals("5551234", activity.getLineNumber());
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAccount(new Account("Bob@Mail.COM", "com.google"));
		// An address with capitals isn't used, so the device id comes back instead.
		assertEquals("356938035643809", activity.getAccounts());
		shadowOf(accounts).addAccount(new Account("bob@mail.com", "com.google"));
		// A lower-case address is returned as it is.
		assertEquals("bob@mail.com", activity.getAccounts());
		shadowOf(accounts).removeAllAccounts();
		shadowOf(accounts).addAccount(new Account("Phone", "com.google"));
		shadowOf(accounts).addAccount(new Account("bob", "com.amazon.account"));
		// Without an address, the account of the second type is returned with a prefix before an
		// at sign.
		assertEquals("amazon@bob", activity.getAccounts());
	}

	@Test
	public void touchesReachTheEngine() throws Exception {
		MainActivity game = Host.startGame().get();
		ViewGroup content = game.findViewById(android.R.id.content);
		DemoGLSurfaceView view = (DemoGLSurfaceView) content.getChildAt(0);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL };
		for (int action : actions)
			assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, 12, 34, 0)));
		// Cancel reaches no native call, so the log ends with the up event.
		assertTrue(Host.log().endsWith("mybrute: nativeTouchEventDown(12.0, 34.0)\nmybrute: nativeTouchEventDragged(12.0, 34.0)\n"
				+ "mybrute: nativeTouchEventUp(12.0, 34.0)\n"));
	}

	@Test
	public void keysSetTheVolumeQuitOrGoToTheEngine() throws Exception {
		MainActivity game = Host.startGame().get();
		assertTrue(game.onKeyDown(24, new KeyEvent(KeyEvent.ACTION_DOWN, 24)));
		// Key 24 raises the volume, which here is already at the top value of 1.0.
		assertEquals(1.0f, shadowOf(MainActivity.mpMenu).getLeftVolume(), 0.001f);
		for (int press = 0; press < 11; press++)
			game.onKeyDown(25, new KeyEvent(KeyEvent.ACTION_DOWN, 25));
		assertEquals(0.0f, shadowOf(MainActivity.mpArene).getRightVolume(), 0.001f);
		assertTrue(logged("mybrute: nativeSetVolume(0.9)") && logged("mybrute: nativeSetVolume(0.0)"));
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(logged("mybrute: nativeKeyDown(4)"));
		// Key 3 leaves the game through Host.Exit and releases the music.
		assertThrows(Host.Exit.class, () -> game.onKeyDown(3, new KeyEvent(KeyEvent.ACTION_DOWN, 3)));
		assertNull(MainActivity.mpMenu);

		ShadowLog.clear();
		Host.device(5);
		assertTrue(file("version.txt").delete());
		// With the version file deleted and 5 MB free, the launch doesn't reach the game, and key
		// presses are consumed without any native call.
		MainActivity installing = Host.launch(Host.launcher(app)).get();
		assertTrue(installing.onKeyDown(24, new KeyEvent(KeyEvent.ACTION_DOWN, 24)));
		assertTrue(installing.onKeyDown(3, new KeyEvent(KeyEvent.ACTION_DOWN, 3)));
		assertFalse(Host.log().contains("mybrute: "));
	}

	@Test
	public void pauseAndResumeTheTrackAndTheEngine() throws Exception {
		ActivityController<MainActivity> game = Host.startGame();
		// Starting the game under Robolectric shows this toast.
		assertTrue(ShadowToast.showedToast("Can't DetectOrientation"));
		JNICall.moi.JavaStartMusic("menu");
		game.pause();
		assertFalse(MainActivity.mpMenu.isPlaying());
		assertTrue(logged("mybrute: nativePause()"));
		game.resume();
		assertTrue(MainActivity.mpMenu.isPlaying());
		// The resume must come after the last pause in the log.
		assertTrue(Host.log().lastIndexOf("nativeResume()") > Host.log().lastIndexOf("nativePause()"));
		game.pause().stop().destroy();
		// Destroying the activity shuts the engine down.
		assertTrue(logged("mybrute: nativeExit()"));

		ShadowLog.clear();
		Host.device(5);
		assertTrue(file("version.txt").delete());
		// A launch that stops before the game pauses and resumes without any engine calls.
		Host.launch(Host.launcher(app)).pause().resume();
		assertFalse(Host.log().contains("mybrute: "));
	}

	@Test
	public void engineCallbacksMusicFilesScreens() throws Exception {
		MainActivity game = Host.startGame().get();
		JNICall.moi.JavaStartMusic("menu");
		JNICall.moi.JavaStartMusic("arene");
		JNICall.moi.JavaStopMusic("menu");
		assertTrue(MainActivity.mpArene.isPlaying() && !MainActivity.mpMenu.isPlaying());
		// Stopping "fight" also stops the arena track.
		JNICall.moi.JavaStopMusic("fight");
		assertFalse(MainActivity.mpArene.isPlaying());

		// The name gets ".mp3" appended, as the missing-file log shows, and the engine receives a
		// descriptor, an offset and a length.
		JNICall.moi.JavaFopen("win32_audio/menu");
		assertTrue(Host.log(), Host.log().matches("(?s).*mybrute: nativeSetFile\\(fd=open, offset=\\d+, length=1668\\)\n"));
		JNICall.moi.JavaFopen("win32_audio/none");
		// A missing file is logged, not thrown.
		assertTrue(Host.log().endsWith("java.io.FileNotFoundException: resources/win32_audio/none.mp3\n"));

		JNICall.moi.JavaOpenShop();
		assertEquals(BulkyShopMainActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		JNICall.moi.JavaOpenPpySNS();
		assertTrue(logged("PPYSocial: showSocial(0)"));
		JNICall.moi.JavaQuit();
		assertTrue(game.isFinishing());
	}

	@Test
	public void keyboardAndMessageBoxDialogs() throws Exception {
		Host.startGame();
		JNICall.moi.JavaShowKeyboard("Your name?");
		AlertDialog keyboard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your name?", shadowOf(keyboard).getTitle());
		((EditText) shadowOf(keyboard).getView()).setText("Jo Bé.X-1!");
		keyboard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The entered text is lowered, and the space, the accented letter and '!' become
		// underscores, while '.', '-' and digits stay.
		assertTrue(logged("mybrute: nativeSendTextValue(jo_b_.x-1_)"));
		JNICall.moi.JavaShowKeyboard("Again?");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Host.idle();
		// Cancelling the keyboard sends an empty value.
		assertTrue(logged("mybrute: nativeSendTextValue()"));

		JNICall.moi.JavaMessageBox("Leave the arena?", "Yes", "No");
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("MyBrute", shadowOf(box).getTitle());
		assertEquals("Leave the arena?", shadowOf(box).getMessage());
		// The negative button only closes the box.
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(box.isShowing());
		JNICall.moi.JavaMessageBox("Leave the arena?", "Yes", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button quits through Host.Exit once the looper runs.
		assertThrows(Host.Exit.class, Host::idle);
		assertTrue(logged("mybrute: nativeQuit()"));
	}

	@Test
	public void sendEmailAttachesThePromoImage() throws Exception {
		MainActivity game = Host.startGame().get();
		JNICall.moi.AndroidSendEmail("My brute", "<b>Fight me</b>");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My brute", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// HTML tags are stripped from the body.
		assertEquals("Fight me", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		File image = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("imgpromo.jpg", image.getName());
		// The attachment is a copy of the installed texture, named imgpromo.jpg.
		assertArrayEquals(Files.readAllBytes(file("textures/artwork_labrute03_iphone.jpg").toPath()),
				Files.readAllBytes(image.toPath()));
	}

	@Test
	public void readAssetAndDisplayFiles() {
		Host.device(5);
		MainActivity activity = Host.launch(Host.launcher(app)).get();
		assertEquals("title=MyBrute\n", activity.readAsset("resources/text/strings.txt"));
		// A missing asset reads as an empty string.
		assertEquals("", activity.readAsset("resources/text/none.txt"));
		activity.displayFiles(activity.getAssets(), "resources");
		assertFalse(Host.log().contains("List error"));
	}

	@Test
	public void broadcastStartsTheGame() {
		// The screen-on broadcast starts the game activity.
		new BroadcastVeille().onReceive(app, new Intent("android.intent.action.SCREEN_ON"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void gameStartsAndTheSurfaceInitsTheEngine() throws InterruptedException {
		MainActivity game = Host.startGame().get();
		assertTrue(MainActivity.mpArene.isLooping() && MainActivity.mpMenu.isLooping());
		DemoRenderer renderer = Host.surface(game);
		String log = Host.log();
		assertTrue(log, log.contains("PPYSocial: initWithConfig(region=GLOBAL"));
		assertTrue(log, log.contains("CrossPromotion: CrossPromotion("));
		assertTrue(log, log.contains("mybrute: nativeSetVolume(1.0)"));
		// The engine is initialized with the connection state, surface size and device facts, with
		// 999 coordinates when no location is known.
		assertTrue(log, log.contains("mybrute: nativeInit(connected=1, width=" + renderer.width + ", height="
				+ renderer.height + ", imei=null, model=robolectric, lang=english (united states), os=15, "
				+ "longitude=999.0000, latitude=999.0000, checksum=0)"));
		// The resize must be followed directly by the first render.
		assertTrue(log, log.contains("nativeResize(" + renderer.width + ", " + renderer.height + ")\nmybrute: nativeRender()"));
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, renderer.width);
	}
}
